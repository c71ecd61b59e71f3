/*
 * Sets up the example's screen and its one component from system properties, and prints every
 * event the component raises. It also counts GotText replies for RunExample's wait loop.
 */
package com.cyreza.example;

import android.os.Bundle;

import com.cyreza.TaifunLocationService.TaifunLocationService;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.Form;

import java.util.Arrays;

import org.json.JSONException;

/**
 * An App Inventor app's screen that uses the component: it creates it, sets what the designer
 * would set (Url and RequestText from -Durl and -DrequestText, Tag from -Dtag), and its event
 * handlers print each event.
 */
public class Screen1 extends Form {

    TaifunLocationService taifunLocationService1;
    /**
     * Only dispatchEvent raises this count; RunExample compares it with the number of fixes to
     * know when every web reply has arrived.
     */
    int gotTexts = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            taifunLocationService1 = new TaifunLocationService(this);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String url = System.getProperty("url", "");
        taifunLocationService1.Url(url);
        // Web sending is on only when a Url was given, so with the empty default no request is
        // made and RunExample does not wait for replies.
        taifunLocationService1.BackgroundWeb(!url.isEmpty());
        taifunLocationService1.RequestText(System.getProperty("requestText",
                "lat=LATITUDE&lon=LONGITUDE&time=URIENCODEDATETIME"));
        taifunLocationService1.Tag(System.getProperty("tag", "Trip1"));
        taifunLocationService1.DateTime(true);
        taifunLocationService1.Coordinates(true);
        taifunLocationService1.Speed(true);
        taifunLocationService1.SmallIcon("icon.png");
    }

    @Override
    public boolean dispatchEvent(Component component, String eventName, Object... args) {
        System.out.println(eventName + " " + Arrays.toString(args));
        if (eventName.equals("GotText")) {
            gotTexts++;
        }
        return true;
    }
}
