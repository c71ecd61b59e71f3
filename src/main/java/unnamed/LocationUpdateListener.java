/*
 * Handles each location fix and each provider change for the running service. A fix is first
 * copied into the service's shared fields, because saveTrip and checkDistance are handed only the
 * service. The web request, the broadcast to the form and the distance check then follow. Provider
 * events stop the current listening and let the service choose a provider again.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyreza.TaifunLocationService.TaifunLocationService.LocationService;
import com.cyreza.TaifunLocationService.TaifunLocationService.WebBackground;
import com.google.appinventor.components.runtime.util.Dates;

import java.util.Calendar;
import java.util.List;

/**
 * The service's LocationListener. Each fix fills the service's fields, is stored as a trip line,
 * is sent to the Url when BackgroundWeb is on, goes to the form as a "LOCATION" broadcast, and
 * is checked against the maximum distance. Provider changes move the service to a working
 * provider.
 */
public class LocationUpdateListener implements LocationListener {

    private final LocationService service;

    public LocationUpdateListener(LocationService service) {
        this.service = service;
    }

    @Override
    public void onLocationChanged(final Location location) {
        // The setup preferences are read on every fix, so switching currentAddress or
        // backgroundWeb on or off takes effect from the next fix.
        SharedPreferences setup = service.getSharedPreferences("TaifunLocationServiceSetup",
                Context.MODE_PRIVATE);

        service.latitude = location.getLatitude();
        service.longitude = location.getLongitude();
        service.altitude = location.getAltitude();
        service.speed = location.getSpeed();
        service.accuracy = location.getAccuracy();
        service.provider = location.getProvider();
        // The stamp is the device clock at delivery, not the fix's own time, formatted as
        // year-month-day hours:minutes:seconds.
        service.dateTime = Dates.FormatDateTime(Calendar.getInstance(), "yyyy-MM-dd HH:mm:ss");
        service.currentAddress = setup.getBoolean("currentAddress", false)
                ? service.currentAddress(service.latitude, service.longitude) : "";

        LocationService.saveTrip(service);

        if (setup.getBoolean("backgroundWeb", false)) {
            final Context context = service.getApplicationContext();
            // The date and address are copied now because the next fix overwrites the service's
            // fields while this request may still be running.
            final String dateTime = service.dateTime;
            final String currentAddress = service.currentAddress;
            // The request is network I/O, which must not run on the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    WebBackground.send(new WebBackground(), context, location, dateTime, currentAddress);
                }
            }).start();
        }

        Intent intent = new Intent("LOCATION");
        intent.putExtra("latitude", service.latitude);
        intent.putExtra("longitude", service.longitude);
        intent.putExtra("altitude", service.altitude);
        intent.putExtra("accuracy", service.accuracy);
        intent.putExtra("speed", service.speed);
        intent.putExtra("currentAddress", service.currentAddress);
        intent.putExtra("provider", service.provider);
        // Only receivers registered with LocalBroadcastManager in this process get this broadcast;
        // a paused screen has none, so the fix is stored but no LocationChanged is raised.
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);

        // This check comes last because it may stop the service, and by then the fix has already
        // been stored and reported.
        LocationService.checkDistance(service);
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Disabling a provider the service is not using changes nothing.
        if (provider.equals(service.currentProvider)) {
            LocationService.stopListeningFor(service);
            LocationService.refreshProviderFor(service, "onProviderDisabled");
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        List providers = LocationService.getProviders(service);
        // Listening restarts when nothing is being listened to, or when the enabled provider is
        // not among those getProviders returns.
        if (!LocationService.isListening(service) || !providers.contains(provider)) {
            LocationService.stopListeningFor(service);
            LocationService.refreshProviderFor(service, "onProviderEnabled");
        }
    }
}
