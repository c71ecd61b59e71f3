/*
 * Runs LocationService as StartService starts it and feeds it fixes, provider changes, alarms and
 * shutdowns. It then checks the stored trip text, the raised events, the notification and when the
 * service stops. Geocoder lookups are answered from a static list that answerGeocoder fills. The
 * web test runs a local HTTP server on a free port to see what is sent.
 */
package com.cyreza.TaifunLocationService;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;

import com.cyreza.TaifunLocationService.TaifunLocationService.LocationService;
import com.google.appinventor.components.runtime.util.JsonUtil;
import com.google.appinventor.components.runtime.util.YailList;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

/** The service as StartService starts it and Android runs it. */
@Config(shadows = ServiceTest.Geocoding.class)
public class ServiceTest extends AppTest {

    /**
     * This pattern matches the trip's date-time: a four-digit year, then two-digit month, day,
     * hours, minutes and seconds, with a space between date and time.
     */
    static final String DATE_TIME = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";

    /** The geocoding service: every Geocoder answers with the same addresses. */
    @Implements(Geocoder.class)
    public static class Geocoding {
        /**
         * This list is static and shared by every Geocoder, and answerGeocoder resets it, so each
         * test sets its own answer before a lookup.
         */
        static final List<Address> addresses = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    static void answerGeocoder(String... lines) {
        Geocoding.addresses.clear();
        // With no lines the list stays empty, which currentAddress turns into No address
        // available; otherwise one Address carries the lines in order from index 0.
        if (lines.length > 0) {
            Address address = new Address(Locale.US);
            for (int i = 0; i < lines.length; i++) {
                address.setAddressLine(i, lines[i]);
            }
            Geocoding.addresses.add(address);
        }
    }

    @Test
    public void startServiceRefusesWithoutPermissionsElseStartsTheForegroundService() throws Exception {
        // Without permissions StartService asks for fine and coarse location; this is the first of
        // three refusals checked below.
        component.StartService();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions);
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        component.StartService();
        grant(Manifest.permission.POST_NOTIFICATIONS);
        // Even with both permissions, a companion screen cannot start the service.
        new TaifunLocationService(Robolectric.buildActivity(Repl.class).setup().get()).StartService();
        assertNull(shadowOf(app).getNextStartedService());
        // Three calls give three ErrorOccurred events and no recorded start.
        assertEquals(3, events.size());
        for (String event : events) {
            assertTrue(event, event.startsWith("ErrorOccurred["));
        }

        component.NotificationTitle("Trip");
        component.NotificationText("Tracking");
        component.SmallIcon("icon.png");
        component.ShutdownButtonText("Stop");
        Notification notification = shadowOf(startService()).getLastForegroundNotification();
        assertEquals("Trip", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tracking", notification.extras.getString(Notification.EXTRA_TEXT));
        // The image named by SmallIcon ends up as a bitmap icon.
        assertEquals(Icon.TYPE_BITMAP, notification.getSmallIcon().getType());
        // The first action is the shutdown button, titled by ShutdownButtonText.
        assertEquals("Stop", notification.actions[0].title.toString());
        assertEquals("Started[]", events.get(3));
    }

    @Test
    public void eachFixIsStoredAsATripLineAndRaisesLocationChanged() throws Exception {
        startService();
        fix("gps", 48.1, 11.5);
        fix("gps", 48.2, 11.6);
        // Each fix adds one line of latitude, comma and space, then longitude, and lines are
        // joined by a newline.
        assertEquals("48.1, 11.5\n48.2, 11.6", trip("Trip1"));
        // With nothing else chosen, each event carries zeros for altitude, accuracy and speed and
        // an empty address.
        assertEquals(asList("Started[]", "LocationChanged[48.1, 11.5, 0.0, 0.0, 0.0, , gps]",
                "LocationChanged[48.2, 11.6, 0.0, 0.0, 0.0, , gps]"), events);
    }

    @Test
    public void tripLinesGoUnderTheTag() throws Exception {
        startService();
        fix("gps", 48.1, 11.5);
        component.Tag("Walk");
        fix("gps", 48.2, 11.6);
        // Lines follow the Tag current at each fix: the first stays under Trip1 and the second
        // goes under Walk.
        assertEquals("48.1, 11.5", trip("Trip1"));
        assertEquals("48.2, 11.6", trip("Walk"));
    }

    @Test
    public void tripLineHoldsTheChosenValuesInTheirOrder() throws Exception {
        component.DateTime(true);
        component.Altitude(true);
        component.Accuracy(true);
        component.Speed(true);
        component.Provider(true);
        component.CurrentAddress(true);
        answerGeocoder("Main St 1", "Springfield");
        startService();
        Location location = location("gps", 48.1, 11.5);
        location.setAltitude(500);
        location.setAccuracy(2.5f);
        location.setSpeed(3);
        fix(location);
        component.DateTime(false);
        component.Altitude(false);
        component.Accuracy(false);
        component.Speed(false);
        component.Provider(false);
        component.CurrentAddress(false);
        fix("gps", 48.2, 11.6);
        String[] lines = ((String) trip("Trip1")).split("\n");
        // With every option on, the order is date-time, latitude, longitude, altitude, accuracy,
        // speed, provider, then the geocoder's lines joined by a semicolon.
        assertTrue(lines[0], lines[0].matches(
                DATE_TIME + ", 48.1, 11.5, 500.0, 2.5, 3.0, gps, Main St 1;Springfield"));
        // With every option switched off between fixes, the second line holds coordinates only, so
        // the options are read anew for each fix.
        assertEquals("48.2, 11.6", lines[1]);
    }

    @Test
    public void currentAddressJoinsTheGeocodersLines() {
        LocationService service = startService();
        answerGeocoder("Main St 1", "Springfield");
        assertEquals("Main St 1;Springfield", service.currentAddress(48.1, 11.5));
        answerGeocoder();
        // An empty geocoder answer gives this fixed text rather than an empty string.
        assertEquals("No address available", service.currentAddress(48.1, 11.5));
    }

    @Test
    public void updatesAreRequestedWithTheStoredIntervals() {
        component.TimeInterval(500);
        component.DistanceInterval(25);
        component.TimeInterval(1000001);
        component.DistanceInterval(1001);
        // 500 and 1000001 both end as 1000, while 25 stays and 1001 is refused.
        assertEquals(1000, setup().getInt("timeInterval", 0));
        assertEquals(25, setup().getInt("distanceInterval", 0));
        startService();
        // The request made for gps carries the stored interval and distance.
        LocationRequest request = shadowOf(locationManager()).getLocationRequests("gps").get(0);
        assertEquals(1000, request.getIntervalMillis());
        assertEquals(25, request.getMinUpdateDistanceMeters(), 0);
    }

    @Test
    public void backgroundWebSendsEachFixAndRaisesGotText() throws Exception {
        List<String> received = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler records the method, the X-Trip header and the body of each request, then
        // replies 200 with text/plain ok.
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Trip")
                    + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] reply = "ok".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/fix";
            component.BackgroundWeb(true);
            component.Url(url);
            component.CurrentAddress(true);
            component.RequestText("LATITUDE,LONGITUDE|URIENCODEDATETIME|DATETIME|URIENCODECURRENTADDRESS|CURRENTADDRESS");
            component.RequestHeaders((YailList) JsonUtil.getObjectFromJson("[[\"X-Trip\",\"1\"]]", true));
            // A header entry without a value raises ErrorOccurred and leaves the earlier headers
            // in place, as the received X-Trip value of 1 shows.
            component.RequestHeaders((YailList) JsonUtil.getObjectFromJson("[\"X-Trip\"]", true));
            assertTrue(events.get(0).startsWith("ErrorOccurred[Invalid value for RequestHeaders"));
            answerGeocoder("Main St 1", "Springfield");
            startService();
            fix("gps", 48.1, 11.5);
            // The reply arrives from another thread; polling for up to five seconds and draining
            // the looper lets its GOTTEXT broadcast raise GotText.
            for (int i = 0; i < 100 && !events.get(events.size() - 1).startsWith("GotText"); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("GotText[" + url + ", 200, text/plain, ok]", events.get(events.size() - 1));
            // The method defaults to POST. The two URIENCODE placeholders turn spaces into + and a
            // colon or semicolon into %3A or %3B, while DATETIME and CURRENTADDRESS stay plain.
            assertTrue(received.get(0), received.get(0).matches("POST 1 48.1,11.5\\|"
                    + "\\d{4}-\\d\\d-\\d\\d\\+\\d\\d%3A\\d\\d%3A\\d\\d\\|" + DATE_TIME
                    + "\\|Main\\+St\\+1%3BSpringfield\\|Main St 1;Springfield"));
        } finally {
            // The server is stopped in finally, so a failing assertion does not leave it running.
            server.stop(0);
        }
    }

    @Test
    public void shutdownServiceAndTheNotificationButtonStopTheService() {
        LocationService service = startService();
        component.ShutdownService();
        // ShutdownService asks the system to stop the service rather than stopping it from inside.
        assertEquals(LocationService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent shutdown = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        // The notification's button carries a saved intent; delivering it as start command 2 makes
        // the service stop itself.
        this.service.withIntent(shutdown).startCommand(0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Any other action is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> service.onStartCommand(new Intent("unknown"), 0, 3));
    }

    @Test
    public void aRestartByTheSystemStopsTheService() {
        LocationService service = startService();
        // A null intent, as Android passes when it restarts a killed service, makes the service
        // stop itself.
        service.onStartCommand(null, 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void maxTimeAlarmStopsTheServiceThroughTheScreenOrDirectly() throws Exception {
        component.MaxTimeBeforeShutdown(30);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm is due 30 minutes ahead, that is 30 times 60000 ms, within five seconds.
        assertEquals(Calendar.getInstance().getTimeInMillis() + 30 * 60000, alarm.triggerAtTime, 5000);

        fire(alarm);
        // With the screen resumed, the alarm reaches the screen, which stops the service through
        // the component.
        assertNotNull(shadowOf(app).getNextStoppedService());
        screen.pause();
        fire(alarm);
        assertNull(shadowOf(app).getNextStoppedService());
        // With the screen paused, the alarm starts the service with the shutdown action instead.
        assertEquals(TaifunLocationService.ACTION_SHUTDOWN, shadowOf(app).getNextStartedService().getAction());

        component.MaxTimeBeforeShutdown(0);
        assertNull(alarms.peekNextScheduledAlarm());
        // Zero cancels the alarm but is not stored, so the getter keeps 30.
        assertEquals(30, component.MaxTimeBeforeShutdown());
    }

    static void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theServiceStopsPastTheMaxDistanceFromTheStart() {
        LocationService service = startService();
        fix("gps", 48.0, 11.0);
        // The fix at 48.0 is the start; the fix at 48.1, about 11 km away, changes nothing while
        // no maximum is set.
        fix("gps", 48.1, 11.0);
        assertFalse(shadowOf(service).isStoppedBySelf());
        component.MaxDistanceBeforeShutdown(1000);
        fix("gps", 48.005, 11.0);
        assertFalse(shadowOf(service).isStoppedBySelf());
        fix("gps", 48.01, 11.0);
        // One degree of latitude is about 111 km, so 48.005 is about 556 m from the start and
        // 48.01 about 1112 m, past 1000 m. Distance counts from the first fix, not from the 48.1
        // fix, which is over 10 km from 48.005.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aDisabledProviderMovesTheServiceToAnotherOne() throws Exception {
        LocationService service = startService();
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Draining the looper delivers the provider change, and the service moves to the network
        // provider.
        assertEquals(LocationManager.NETWORK_PROVIDER, service.currentProvider);
        fix("network", 48.1, 11.5);
        fix("network", 48.2, 11.6);
        assertEquals("48.1, 11.5\n48.2, 11.6", trip("Trip1"));
    }

    @Test
    public void onlyTheForegroundScreenHearsOfFixes() throws Exception {
        startService();
        screen.pause();
        // While paused, the screen is not listening, so the fix is stored but no LocationChanged
        // is raised.
        fix("gps", 48.1, 11.5);
        assertEquals("48.1, 11.5", trip("Trip1"));
        assertEquals(asList("Started[]"), events);
        screen.resume();
        fix("gps", 48.2, 11.6);
        // After resuming, the screen hears the next fix again.
        assertEquals("LocationChanged[48.2, 11.6, 0.0, 0.0, 0.0, , gps]", events.get(1));
    }
}
