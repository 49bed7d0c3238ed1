/*
 * Tests BroadcastScanner under Robolectric. A receiver records each command broadcast the scanner
 * sends. decode runs the blocking scan on a worker thread while the test idles the main looper,
 * and it sends scan data back once the start command shows up. Build.SERIAL is set first because
 * scanner behaviour depends on the device family.
 */
package app.barcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Plays the scanner service: it answers each "startScanOneTimes" broadcast with the code.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadcastScannerTest {

    Application context;
    final List<Intent> keyDowns = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // A serial starting "8200" picks one device family. noAnswerCancelAndOtherDevices switches
        // to a different serial.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "82000001");
    }

    void listen(String action) {
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Collects the commands in the order they are sent, so the tests can check them by
                // index.
                keyDowns.add(intent);
            }
        }, new IntentFilter(action));
    }

    /** Runs decode off the main thread as an app does; answers the scan start with code, if any. */
    byte[] decode(BroadcastScanner scanner, int timeout, String code) throws InterruptedException {
        AtomicReference<byte[]> result = new AtomicReference<>();
        Thread thread = new Thread(() -> result.set(scanner.decode(timeout)));
        // Counts the commands already sent, so the reply goes out only after this decode's own
        // start command arrives.
        int sent = keyDowns.size();
        thread.start();
        while (thread.isAlive()) {
            // Robolectric delivers broadcasts on the main looper, and nothing else runs that
            // looper here. Idling it is what carries the command to the receiver and the reply to
            // the scanner.
            shadowOf(Looper.getMainLooper()).idle();
            if (code != null && keyDowns.size() == sent + 1) {
                Intent data = new Intent("com.android.server.scannerservice.broadcast");
                data.putExtra("scannerdata", code);
                context.sendBroadcast(data);
                // Clearing code makes the reply go out only once, even though the loop keeps
                // running until decode returns.
                code = null;
            }
            // The short join keeps the loop idling the looper without spinning flat out.
            thread.join(10);
        }
        // A last idle delivers any command sent just as decode returned, such as the stop command
        // checked below.
        shadowOf(Looper.getMainLooper()).idle();
        return result.get();
    }

    @Test
    public void scansTwice() throws InterruptedException {
        listen("com.eastaeon.floatingbutton.KEY_DOWN");
        BroadcastScanner scanner = new BroadcastScanner();
        assertTrue(scanner.open(context));
        // Opening the scanner sends seven broadcasts before any scan, and this count pins that
        // number.
        assertEquals(7, shadowOf(context).getBroadcastIntents().size());

        assertArrayEquals("4006381333931".getBytes(), decode(scanner, 3000, "4006381333931"));
        assertEquals("startScanOneTimes", keyDowns.get(0).getStringExtra("command"));
        // A successful scan sends a stop command after its start command.
        assertEquals("stopScan", keyDowns.get(1).getStringExtra("command"));
        assertArrayEquals("ABC-123".getBytes(), decode(scanner, 3000, "ABC-123"));
        scanner.close();
    }

    @Test
    public void noAnswerCancelAndOtherDevices() throws InterruptedException {
        // open fails when the Context is null.
        assertFalse(new BroadcastScanner().open(null));

        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "75000001");
        listen("com.ygf.floatingbutton.KEY_DOWN");
        BroadcastScanner scanner = new BroadcastScanner();
        scanner.open(context);
        long start = System.currentTimeMillis();
        // No reply is sent, so decode must wait out the whole timeout and then return null. The
        // elapsed time shows it did not give up early.
        assertNull(decode(scanner, 300, null));
        assertTrue(System.currentTimeMillis() - start >= 300);
        assertEquals("startScanOneTimes", keyDowns.get(0).getStringExtra("command"));

        // The result starts non-null, so the later null check proves cancel made decode return
        // null. It does not just show that the thread never set a value.
        AtomicReference<byte[]> result = new AtomicReference<>(new byte[0]);
        Thread thread = new Thread(() -> result.set(scanner.decode(10000)));
        thread.start();
        // Waits until the scanner has sent its third command, so cancel arrives after this decode
        // has started.
        while (keyDowns.size() < 3) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        scanner.cancel();
        // The bounded join stops a decode that ignores cancel from hanging the test. isAlive then
        // reports such a decode.
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertNull(result.get());
    }
}
