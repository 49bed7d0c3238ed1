/*
 * Contract for a barcode scanner: open it, with or without a Context, and then call decode once
 * for each scan. cancel makes a waiting decode return null, and close releases the scanner.
 */
package com.lanletix.scanner;

import android.content.Context;

/**
 * A barcode scanner.
 */
public abstract class Scanner {

    public abstract boolean open(Context context);

    public abstract boolean open();

    public abstract void close();

    public abstract boolean support(String attr);

    public abstract boolean setSupport(String attr, boolean value);

    public abstract void setIllumination(int value);

    /**
     * Scans once and waits for the code.
     *
     * @return the code's bytes, or null after the timeout or on cancel
     */
    public abstract byte[] decode(int timeout);

    public abstract void cancel();
}
