/*
 * Turns key broadcasts into key events for the inherited KeyManager handling. registerKeyReceiver
 * subscribes a receiver to six down/up actions, and the receiver maps two of the button pairs to
 * key codes 12 and 11 and passes them through handleKeyDown and handleKeyUp. Those overrides
 * debounce: a down gets through only when no key is held and at least 200 ms have passed since the
 * last up, and an up gets through only if its down did. getKey returns -1, so keys come only from
 * broadcasts.
 */
package app.device.io;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.port.KeyManager;

public class BroadcastKeyManager extends KeyManager {

    Context context;

    public BroadcastKeyManager() {
        running = false;
    }

    /**
     * The context is kept so finalize can unregister the same receiver; a registration failure is
     * swallowed, and then no keys arrive.
     */
    public void registerKeyReceiver(Context context) {
        this.context = context;
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.eastaeon.rfidkey.KEY_DOWN");
            intentFilter.addAction("com.eastaeon.rfidkey.KEY_UP");
            intentFilter.addAction("com.eastaeon.scankey.KEY_DOWN");
            intentFilter.addAction("com.eastaeon.scankey.KEY_UP");
            intentFilter.addAction("com.eastaeon.floatingbutton.KEY_DOWN");
            intentFilter.addAction("com.eastaeon.floatingbutton.KEY_UP");
            this.context.registerReceiver(keyReceiver, intentFilter);
        } catch (Exception e) {

        }
    }

    @Override
    protected void finalize() {
        try {
            this.context.unregisterReceiver(keyReceiver);
        } catch (Exception e) {

        }
        super.finalize();
    }

    @Override
    protected int getKey() {
        return -1;
    }

    /**
     * This starts at construction time, so a down within 200 ms of construction is also dropped.
     */
    long lastKeyTime = System.currentTimeMillis();
    boolean keyPressed = false;

    @Override
    protected boolean handleKeyDown(int key){
        // Example: an up at t=1000 and a down at t=1150 give ms=150, so the down is rejected and
        // keyPressed stays false; the matching up then returns false as well.
        long ms = System.currentTimeMillis() - lastKeyTime;
        if(ms < 200) return false;
        if(keyPressed) {
            return false;
        }else{
            keyPressed = true;
            return super.handleKeyDown(key);
        }
    }

    @Override
    protected boolean handleKeyUp(int key){
        // Every up refreshes the time, even an unmatched one, which pushes the 200 ms window
        // forward.
        lastKeyTime = System.currentTimeMillis();
        if(keyPressed){
            keyPressed = false;
            return super.handleKeyUp(key);
        }
        return false;
    }

    BroadcastReceiver keyReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("HYH820", "Action:" + intent.getAction());
            switch (intent.getAction()) {
                case "com.eastaeon.rfidkey.KEY_DOWN":
                    handleKeyDown(12);
                    break;
                case "com.eastaeon.rfidkey.KEY_UP":
                    handleKeyUp(12);
                    break;
                case "com.eastaeon.scankey.KEY_DOWN":
                    handleKeyDown(11);
                    break;
                case "com.eastaeon.scankey.KEY_UP":
                    handleKeyUp(11);
                    break;
                // The floating-button actions are subscribed but raise no key event.
                case "com.eastaeon.floatingbutton.KEY_DOWN":
                    break;
                case "com.eastaeon.floatingbutton.KEY_UP":
                    break;
                default:
                    break;
            }

        }
    };
}
