/*
 * Tests that BroadcastKeyManager turns key broadcasts into listener calls carrying key codes. The
 * listener records "down" or "up" with the code. The tests show that the floating button is
 * ignored and that repeated or too-quick presses are dropped.
 */
package app.device.io;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.port.KeyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BroadcastKeyManagerTest {

    Application context = RuntimeEnvironment.getApplication();
    final List<String> keys = new ArrayList<>();
    BroadcastKeyManager keyManager = new BroadcastKeyManager();

    @Before
    public void setUp() throws InterruptedException {
        keyManager.keyListener = new KeyManager.KeyListener() {
            @Override
            public boolean onKeyDown(int key) {
                // List.add returns true, so every key is reported as handled.
                return keys.add("down " + key);
            }

            @Override
            public boolean onKeyUp(int key) {
                return keys.add("up " + key);
            }
        };
        keyManager.registerKeyReceiver(context);
        // Leaves 250 ms before the first broadcast, the same gap that pressAndRelease leaves
        // between its two presses.
        Thread.sleep(250);
    }

    void send(String action) {
        context.sendBroadcast(new Intent(action));
        // Idling the main looper delivers the broadcast at once, so each key is handled before the
        // next one is sent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pressAndRelease() throws InterruptedException {
        send("com.eastaeon.rfidkey.KEY_DOWN");
        send("com.eastaeon.rfidkey.KEY_UP");
        // Without this pause the second key would be dropped, as debounceRepeatAndFloatingButton
        // shows for the RFID key.
        Thread.sleep(250);
        send("com.eastaeon.scankey.KEY_DOWN");
        send("com.eastaeon.scankey.KEY_UP");
        assertEquals(List.of("down 12", "up 12", "down 11", "up 11"), keys);
    }

    @Test
    public void debounceRepeatAndFloatingButton() throws InterruptedException {
        send("com.eastaeon.floatingbutton.KEY_DOWN");
        send("com.eastaeon.floatingbutton.KEY_UP");
        send("com.eastaeon.scankey.KEY_DOWN");
        send("com.eastaeon.scankey.KEY_DOWN");
        send("com.eastaeon.scankey.KEY_UP");
        send("com.eastaeon.scankey.KEY_UP");
        send("com.eastaeon.rfidkey.KEY_DOWN");
        send("com.eastaeon.rfidkey.KEY_UP");
        // Only one press survives. The floating-button press yields nothing, the scan key's second
        // down and up are dropped, and the RFID press that follows at once is ignored.
        assertEquals(List.of("down 11", "up 11"), keys);
    }
}
