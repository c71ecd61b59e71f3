/*
 * Gives every Robolectric test that extends it a resumed screen holding a fresh component, plus a
 * shared log of the events the component raises. Its helpers play the outside world: granting
 * permissions and turning the recorded start intent into a running LocationService. Others advance
 * the clock and deliver a fix, or read the stored setup and trip preferences back.
 */
package com.cyreza.TaifunLocationService;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.cyreza.TaifunLocationService.TaifunLocationService.LocationService;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.Form;
import com.google.appinventor.components.runtime.ReplForm;
import com.google.appinventor.components.runtime.util.JsonUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The app and Android around the component: a screen that creates it and records its events,
 * the user granting permissions, the system starting the service and delivering fixes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * This log is static so that Screen and Repl both write to it; createScreen clears it before
     * each test.
     */
    static final List<String> events = new ArrayList<>();

    /** An app's screen: creates the component as App Inventor does, records each event. */
    public static class Screen extends Form {
        TaifunLocationService component;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            try {
                component = new TaifunLocationService(this);
            } catch (JSONException e) {
                // A failing constructor fails the test at setup rather than leaving component
                // null.
                throw new AssertionError(e);
            }
        }

        @Override
        public boolean dispatchEvent(Component component, String eventName, Object... args) {
            // This returns the result of add, which for an ArrayList is always true, so every
            // event counts as handled.
            return events.add(eventName + Arrays.toString(args));
        }
    }

    /** The companion's screen. */
    public static class Repl extends ReplForm {
        @Override
        public boolean dispatchEvent(Component component, String eventName, Object... args) {
            // Companion screens write to the same log, so tests can check the ErrorOccurred events
            // that calls needing a built app raise there.
            return events.add(eventName + Arrays.toString(args));
        }
    }

    Application app;
    ActivityController<Screen> screen;
    TaifunLocationService component;
    /**
     * This is kept after startService so tests can deliver further start commands, such as the
     * notification's shutdown intent.
     */
    ServiceController<LocationService> service;

    @Before
    public void createScreen() {
        events.clear();
        app = RuntimeEnvironment.getApplication();
        // setup() takes the screen through create, start and resume, so the component is listening
        // from the start.
        screen = Robolectric.buildActivity(Screen.class).setup();
        component = screen.get().component;
    }

    /** LocalBroadcastManager outlives the test: leave no receiver of this screen in it. */
    @After
    public void leaveScreen() {
        if (TaifunLocationService.listening) {
            component.onPause();
        }
    }

    void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /** StartService with both permissions granted, then the system creates the service. */
    LocationService startService() {
        // StartService needs these two permissions; with either one missing it raises
        // ErrorOccurred and records no start.
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        component.StartService();
        Intent intent = shadowOf(app).getNextStartedService();
        // Robolectric only records the start, so the recorded intent is used to create the service
        // and deliver start command 1.
        service = Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1);
        return service.get();
    }

    LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    static Location location(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /** The device delivers a fix once TimeInterval has passed. */
    void fix(Location location) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(component.TimeInterval()));
        // The stamps are taken after the clock has moved, so each fix carries the advanced time.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void fix(String provider, double latitude, double longitude) {
        fix(location(provider, latitude, longitude));
    }

    SharedPreferences setup() {
        return app.getSharedPreferences("TaifunLocationServiceSetup", Context.MODE_PRIVATE);
    }

    /** The trip text stored under tag, as TinyDB reads it. */
    Object trip(String tag) throws JSONException {
        String json = app.getSharedPreferences("TaifunLocationService", Context.MODE_PRIVATE)
                .getString(tag, "");
        // A stored JSON string comes back as plain text, such as 48.1, 11.5 and 48.2, 11.6 on two
        // lines.
        return JsonUtil.getObjectFromJson(json, true);
    }
}
