/*
 * Drives an external scanner service entirely through broadcasts. open(Context) sends a series of
 * settings intents and registers scanReceiver for the result action. decode then sends a one-shot
 * start command and blocks on scanLock until the receiver stores the barcode bytes and wakes it.
 * The scanning and scanData fields are shared between decode, cancel and the receiver, and are
 * only touched under scanLock. open(Context) must succeed before decode or close, because both use
 * the stored context.
 */
package app.barcode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.lanletix.scanner.Scanner;
import com.port.Adapt;
import com.util.Lock;

public class BroadcastScanner extends Scanner {


    public BroadcastScanner() {
        // The serial number from Adapt picks which of two key-down actions decode broadcasts; any
        // serial not starting with "8200" selects the alternate action.
        useAltKeyAction = !Adapt.getSN().startsWith("8200");
    }

    /**
     * Assigned by open(Context) once the argument is non-null; decode and close dereference it
     * without a check.
     */
    Context context;

    boolean useAltKeyAction = false;


    @Override
    public boolean open(Context context) {
        if (context == null)
            return false;
        this.context = context;
        try {
            // Tells the service which action and extra key to use for results; scanReceiver
            // listens on that same action and reads that same key.
            Intent intent = new Intent("com.android.service_settings");
            intent.putExtra("action_barcode_broadcast", "com.android.server.scannerservice.broadcast");
            intent.putExtra("key_barcode_broadcast", "scannerdata");
            this.context.sendBroadcast(intent);

            // Each remaining setting goes in its own intent to the same settings action.
            intent = new Intent("com.android.scanner.service_settings");
            intent.putExtra("endchar", "NONE");
            this.context.sendBroadcast(intent);

            intent = new Intent("com.android.scanner.service_settings");
            intent.putExtra("barcode_send_mode", "BROADCAST");
            this.context.sendBroadcast(intent);

            intent = new Intent("com.android.scanner.service_settings");
            intent.putExtra("filter_prefix_suffix_blank", false);
            this.context.sendBroadcast(intent);

            intent = new Intent("com.android.scanner.service_settings");
            intent.putExtra("prefix", "");
            this.context.sendBroadcast(intent);

            intent = new Intent("com.android.scanner.service_settings");
            intent.putExtra("suffix", "");
            this.context.sendBroadcast(intent);

            intent = new Intent("com.android.scanner.service_settings");
            intent.putExtra("filter_invisible_chars ", false);
            this.context.sendBroadcast(intent);

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.android.server.scannerservice.broadcast");
            // Registered only after every settings broadcast went out; any exception along the way
            // returns false, possibly with some settings already sent.
            this.context.registerReceiver(scanReceiver, intentFilter);

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public boolean open() {
        return false;
    }

    @Override
    public void close() {
        try {
            // Exceptions, including a receiver that was never registered or a null context, are
            // swallowed so close can be called in any state.
            context.unregisterReceiver(scanReceiver);
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean support(String attr) {
        return false;
    }

    @Override
    public boolean setSupport(String attr, boolean value) {
        return false;
    }

    @Override
    public void setIllumination(int value) {
    }

    private byte[] scanData = null;
    private boolean scanning = false;

    @Override
    public byte[] decode(int timeout) {
        // Only one decode runs at a time: a call made while another is scanning returns null at
        // once. Holding scanLock is fine here because wait releases it, which lets the receiver or
        // cancel enter and notify.
        synchronized (scanLock) {
            if (scanning) return null;
            scanning = true;
            scanData = null;

            try {
                Intent intent = new Intent(
                        useAltKeyAction ? "com.ygf.floatingbutton.KEY_DOWN" : "com.eastaeon.floatingbutton.KEY_DOWN");
                intent.putExtra("command", "startScanOneTimes");
                context.sendBroadcast(intent);


            } catch (Exception ex) {
                scanning = false;
                return null;
            }

            try {
                // Ends on a notify from the receiver or cancel, or after timeout ms; an interrupt
                // is ignored and treated like a timeout.
                scanLock.wait(timeout);
            } catch (InterruptedException e) {
            }

            // The stop command is sent whether or not data arrived; if sending it throws, even
            // received data is dropped and null is returned.
            scanning = false;

            try {
                Intent intent = new Intent(
                        useAltKeyAction ? "com.ygf.floatingbutton.KEY_DOWN" : "com.eastaeon.floatingbutton.KEY_DOWN");
                intent.putExtra("command", "stopScan");
                context.sendBroadcast(intent);

            } catch (Exception ex) {
                scanning = false;
                return null;
            }

            // Null after a timeout or cancel; otherwise the bytes of the string the receiver
            // stored.
            return scanData;
        }
    }

    @Override
    public void cancel() {
        synchronized (scanLock) {
            // Wakes a waiting decode early, which then returns whatever scanData holds, normally
            // still null.
            scanning = false;
            scanLock.notifyAll();
        }
    }

    private Lock scanLock = new Lock();

    BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // A missing scannerdata extra makes getBytes throw; it is only logged, so decode keeps
            // waiting until its timeout.
            if (intent.getAction() == "com.android.server.scannerservice.broadcast") {
                try {
                    String barcode = intent.getStringExtra("scannerdata");
                    synchronized (scanLock) {
                        scanning = false;
                        // Data that arrives with no decode pending is kept only until the next
                        // decode clears scanData at its start.
                        scanData = barcode.getBytes();
                        scanLock.notifyAll();
                    }
                } catch (Exception ex) {
                    Log.d("HYH820", "Scanner data Parse error: " + ex.toString());
                }
            }
        }
    };




}
