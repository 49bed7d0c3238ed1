/*
 * Base class for key sources. Subclasses supply getKey and call handleKeyDown and handleKeyUp,
 * which forward each key to whatever keyListener is set at that moment. running starts true, and
 * finalize clears it when the manager is collected.
 */
package com.port;

/**
 * The device's hardware keys. Key codes reach the app's keyListener through handleKeyDown and
 * handleKeyUp.
 */
public abstract class KeyManager {

    public interface KeyListener {
        boolean onKeyDown(int key);

        boolean onKeyUp(int key);
    }

    /**
     * This field is public and unsynchronized, so set it before keys arrive. While it is null,
     * every key counts as unhandled.
     */
    public KeyListener keyListener = null;

    /**
     * Whether the key source is running.
     */
    protected boolean running = true;

    /**
     * The key pressed now, or -1 for none.
     */
    protected abstract int getKey();

    /**
     * @return whether the listener handled the key; false with no listener
     */
    protected boolean handleKeyDown(int key) {
        return keyListener != null && keyListener.onKeyDown(key);
    }

    protected boolean handleKeyUp(int key) {
        return keyListener != null && keyListener.onKeyUp(key);
    }

    @Override
    protected void finalize() {
        running = false;
    }
}
