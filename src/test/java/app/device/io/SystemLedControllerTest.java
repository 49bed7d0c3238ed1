/*
 * Checks how SystemLedController shows a colour on two device families chosen by Build.SERIAL.
 * With an "8200" serial it posts a notification with a light and cancels it for black. With other
 * serials it sends LED control broadcasts.
 */
package app.device.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SystemLedControllerTest {

    Application context = RuntimeEnvironment.getApplication();

    @Test
    public void notificationLight() {
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "82001234");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        SystemLedController led = new SystemLedController();
        led.init(context);

        led.show(255, 0, 0);
        // The light is posted as notification id 1. Its ledARGB is full alpha plus the red that
        // was requested.
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals(0xFFFF0000, notification.ledARGB);
        assertTrue((notification.flags & Notification.FLAG_SHOW_LIGHTS) != 0);

        led.show(0, 0, 0);
        // Black cancels that notification, and this device family sends no broadcasts at all.
        assertNull(shadowOf(manager).getNotification(1));
        assertTrue(shadowOf(context).getBroadcastIntents().isEmpty());
    }

    @Test
    public void ledBroadcasts() {
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "75001234");
        SystemLedController led = new SystemLedController();
        led.init(context);
        led.show(0, 255, 255);

        List<Intent> intents = shadowOf(context).getBroadcastIntents();
        // One show sends four broadcasts: both LEDs are first switched off and then set again. For
        // 0, 255, 255, red stays off and blue comes on.
        assertEquals(4, intents.size());
        String[] expected = {"red false", "blue false", "red false", "blue true"};
        for (int i = 0; i < 4; i++) {
            assertEquals("com.ygf.android.SCAN_LED_CONTROL", intents.get(i).getAction());
            // getBooleanExtra defaults to true here. So a missing state extra would read as true
            // and fail the checks that expect off.
            assertEquals(expected[i], intents.get(i).getStringExtra("led") + " " + intents.get(i).getBooleanExtra("state", true));
        }
    }
}
