/*
 * Checks the component on its own screen, with no service created. It covers settings persisting
 * across instances, the permission checks and requests, the screens it opens and what it asks the
 * system. It also checks the values its setters refuse. Each test starts from AppTest's fresh
 * screen and a cleared event log.
 */
package com.cyreza.TaifunLocationService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.appinventor.components.runtime.util.JsonUtil;
import com.google.appinventor.components.runtime.util.YailList;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The component in its screen: settings, permissions and the calls that need no service. */
public class ComponentTest extends AppTest {

    @Test
    public void createdComponentLoadsStoredSettingsAndFollowsTheScreen() throws Exception {
        component.Tag("Walk");
        component.TimeInterval(5000);
        component.Speed(true);
        component.Url("http://localhost/fix");
        component.RequestHeaders((YailList) JsonUtil.getObjectFromJson("[[\"X-Trip\",\"1\"]]", true));
        // The resumed screen has the component listening; pausing the screen stops it, and
        // AppTest's cleanup relies on that flag.
        assertTrue(TaifunLocationService.listening);
        screen.pause();
        assertFalse(TaifunLocationService.listening);

        // A second component made on the same screen reads back every value set above, so the
        // settings live in stored preferences rather than in the instance.
        TaifunLocationService created = new TaifunLocationService(screen.get());
        assertEquals("Walk", created.Tag());
        assertEquals(5000, created.TimeInterval());
        assertTrue(created.Speed());
        assertEquals("http://localhost/fix", created.Url());
        assertEquals("[[\"X-Trip\",\"1\"]]", ((YailList) created.RequestHeaders()).toJSONString());
        NotificationManager notifications =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Making a component also creates its notification channel.
        assertNotNull(notifications.getNotificationChannel(TaifunLocationService.CHANNEL_ID));
    }

    @Test
    public void permissionChecksFollowWhatWasGrantedAndRequestsAskForThem() throws Exception {
        // Robolectric grants nothing by default, so all three checks start false.
        assertFalse(component.IsLocationPermissionGranted());
        assertFalse(component.IsLocationBackgroundPermissionGranted());
        assertFalse(component.HasPostNotificationsPermission());
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(component.IsLocationPermissionGranted());
        assertTrue(component.IsLocationBackgroundPermissionGranted());
        assertTrue(component.HasPostNotificationsPermission());

        component.RequestLocationPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions);
        component.RequestLocationBackgroundPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions);

        // On a companion screen neither request can ask for permissions; each raises ErrorOccurred
        // instead, which gives two events, the second telling the user to build the app.
        TaifunLocationService companion = new TaifunLocationService(Robolectric.buildActivity(Repl.class).setup().get());
        companion.RequestLocationPermission();
        companion.RequestLocationBackgroundPermission();
        assertEquals(2, events.size());
        assertTrue(events.get(1).startsWith("ErrorOccurred[You will have to build the app"));
    }

    @Test
    public void notificationSettingsAndMoveTaskToBackOpenTheirScreens() {
        component.OpenNotificationSettings();
        Intent settings = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        // The intent carries the app's own package, so the notification settings of this app open.
        assertEquals("com.cyreza.example", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        component.MoveTaskToBack();
        // MoveTaskToBack shows up as a start of the home screen.
        assertTrue(shadowOf(screen.get()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void isRunningAndIsGpsEnabledAskTheSystem() {
        // The running list starts empty and IsRunning turns true once it holds LocationService's
        // component, so the answer comes from the activity manager, not from the component's own
        // state.
        assertFalse(component.IsRunning());
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, TaifunLocationService.LocationService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        assertTrue(component.IsRunning());

        // Robolectric reports the GPS provider as enabled until told otherwise.
        assertTrue(component.IsGpsEnabled());
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertFalse(component.IsGpsEnabled());
    }

    @Test
    public void requestMethodAndShutdownButtonTextStoreOnlyValidValues() {
        component.RequestMethod("GET");
        assertEquals("GET", setup().getString("requestMethod", null));
        component.RequestMethod("FETCH");
        // A method name that is not accepted is stored as POST rather than keeping the earlier
        // GET.
        assertEquals("POST", setup().getString("requestMethod", null));
        component.ShutdownButtonText("");
        // Empty button text is stored as Shutdown.
        assertEquals("Shutdown", setup().getString("shutdownButtonText", null));
    }
}
