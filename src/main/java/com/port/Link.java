/*
 * Contract for a byte link to a module. It is opened with line settings and then used to write,
 * read, clear its buffers or xfer. The one-argument write sends the whole array through the
 * three-argument form.
 */
package com.port;

/**
 * A byte link to a module, such as a serial port.
 */
public abstract class Link {

    /**
     * @param param the line settings, e.g. "115200:N:8:1"
     */
    public abstract boolean open(String param);

    public abstract void close();

    public abstract int write(byte[] data, int offset, int length);

    public abstract int read(byte[] data, int offset, int count);

    public abstract void clear_input();

    public abstract void clear_output();

    public abstract byte[] xfer(byte[] data, int offset, int length);

    public int write(byte[] data) {
        return write(data, 0, data.length);
    }
}
