/*
 * Lets the maximum-time alarm stop tracking through the foreground screen's component: each
 * SHUTDOWN broadcast calls ShutdownService.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyreza.TaifunLocationService.TaifunLocationService;

/**
 * The form's receiver of AlarmReceiver's "SHUTDOWN" broadcast: stops the service through the
 * component.
 */
public class ShutdownReceiver extends BroadcastReceiver {

    private final TaifunLocationService component;

    public ShutdownReceiver(TaifunLocationService component) {
        this.component = component;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // ServiceTest expects a stop request for the service here while the screen is resumed; a
        // paused screen hears nothing.
        component.ShutdownService();
    }
}
