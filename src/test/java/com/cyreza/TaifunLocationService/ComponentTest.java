package com.cyreza.TaifunLocationService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import com.google.appinventor.components.runtime.util.JsonUtil;
import com.google.appinventor.components.runtime.util.YailList;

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
        assertTrue(TaifunLocationService.listening);
        screen.pause();
        assertFalse(TaifunLocationService.listening);

        TaifunLocationService created = Robolectric.buildActivity(Screen.class).setup().get().component;
        assertEquals("Walk", created.Tag());
        assertEquals(5000, created.TimeInterval());
        assertTrue(created.Speed());
        assertEquals("http://localhost/fix", created.Url());
        assertEquals("[[\"X-Trip\",\"1\"]]", ((YailList) created.RequestHeaders()).toJSONString());
        NotificationManager notifications =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel(TaifunLocationService.CHANNEL_ID));
    }
}
