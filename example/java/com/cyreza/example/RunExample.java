/*
 * Runs one whole trip of the example screen in a single test and prints what the app would show.
 * The component is started once before the permission grant and once after it. The recorded start
 * intent is turned into a live service by hand, and the running-services list is set by hand. Each
 * fix line becomes a Location pushed through the location manager, and the stored trip text is
 * printed before shutdown.
 */
package com.cyreza.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.cyreza.TaifunLocationService.TaifunLocationService;
import com.cyreza.TaifunLocationService.TaifunLocationService.LocationService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs the example app under Robolectric, which plays Android: the user allows the permissions,
 * the system starts the service and the device delivers the fixes of -Dfixes (one
 * "latitude,longitude,altitude,speed,accuracy" a line). Started by mvn -q test -Pexample.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Screen1 screen1 = Robolectric.buildActivity(Screen1.class).setup().get();
        TaifunLocationService component = screen1.taifunLocationService1;

        // With no permissions held this call starts nothing; ServiceTest shows it asks for fine
        // and coarse location instead, as an app's first press would.
        component.StartService();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // Now location and notification permissions are held, so this call records a start intent
        // for LocationService.
        component.StartService();

        // Robolectric only records started services, so the recorded intent is used to create the
        // service and deliver its first start command, with flags 0 and start id 1; that is why
        // this follows the second StartService.
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, LocationService.class);
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // IsRunning reads the activity manager's list of running services, which Robolectric
        // leaves empty until it is set.
        shadowOf(activityManager).setServices(Collections.singletonList(running));
        System.out.println("IsRunning " + component.IsRunning());

        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        List<String> fixes = Files.readAllLines(Paths.get(System.getProperty("fixes", "example/fixes.txt")));
        for (String fix : fixes) {
            // A line such as 48.1,11.5,500,3,2.5 gives latitude 48.1, longitude 11.5, altitude
            // 500, speed 3 and accuracy 2.5; a line with fewer than five values fails with an
            // index error.
            String[] values = fix.split(",");
            // Advancing the main looper by TimeInterval spaces the fixes at the requested
            // interval, and the time stamps below are read after the advance.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(component.TimeInterval()));
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(Double.parseDouble(values[0]));
            location.setLongitude(Double.parseDouble(values[1]));
            location.setAltitude(Double.parseDouble(values[2]));
            location.setSpeed(Float.parseFloat(values[3]));
            location.setAccuracy(Float.parseFloat(values[4]));
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(location);
            // Runs what the fix posted to the main thread, such as the LOCATION broadcast that
            // raises LocationChanged.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The web replies come from other threads; wait up to ten seconds for them.
        for (int i = 0; i < 100 && component.BackgroundWeb() && screen1.gotTexts < fixes.size(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("Trip " + component.Tag() + ": " + app.getSharedPreferences(
                "TaifunLocationService", Context.MODE_PRIVATE).getString(component.Tag(), ""));

        component.ShutdownService();
        // The service is destroyed and taken off the running list only if ShutdownService asked to
        // stop it, so that the last line prints false.
        if (shadowOf(app).getNextStoppedService() != null) {
            service.destroy();
            shadowOf(activityManager).setServices(Collections.emptyList());
        }
        System.out.println("IsRunning " + component.IsRunning());
    }
}
