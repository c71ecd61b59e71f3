/*
 * Turns each LOCATION broadcast into the component's LocationChanged event, with the fix values
 * the listener put in.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyreza.TaifunLocationService.TaifunLocationService;

/**
 * The form's receiver of the service's "LOCATION" broadcast: raises LocationChanged with the
 * values of the fix that LocationUpdateListener put in.
 */
public class LocationReceiver extends BroadcastReceiver {

    private final TaifunLocationService component;

    public LocationReceiver(TaifunLocationService component) {
        this.component = component;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing number extra becomes 0, so an event with nothing else chosen reads
        // LocationChanged[48.1, 11.5, 0.0, 0.0, 0.0, , gps], with the empty address before the
        // provider.
        component.LocationChanged(intent.getDoubleExtra("latitude", 0),
                intent.getDoubleExtra("longitude", 0), intent.getDoubleExtra("altitude", 0),
                intent.getFloatExtra("accuracy", 0), intent.getFloatExtra("speed", 0),
                intent.getStringExtra("currentAddress"), intent.getStringExtra("provider"));
    }
}
