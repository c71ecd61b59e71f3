/*
 * Turns each GOTTEXT broadcast into the component's GotText event, handing on the reply's url,
 * status code, content type and body.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyreza.TaifunLocationService.TaifunLocationService;

/**
 * The form's receiver of WebBackground's "GOTTEXT" broadcast: raises GotText with the reply.
 */
public class GotTextReceiver extends BroadcastReceiver {

    private final TaifunLocationService component;

    public GotTextReceiver(TaifunLocationService component) {
        this.component = component;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing responseCode extra becomes 0, and a missing string extra becomes null.
        component.GotText(intent.getStringExtra("urlString"), intent.getIntExtra("responseCode", 0),
                intent.getStringExtra("responseType"), intent.getStringExtra("responseContent"));
    }
}
