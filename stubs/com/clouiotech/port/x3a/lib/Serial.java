/*
 * Stand-in for the device's serial-port library, which can't be had off the device. The line is
 * carried over a TCP connection to localhost, on the port that the system property
 * "serial.tcp.port" names; whatever plays the module listens there. Only the members that the
 * library calls are here.
 */
package com.clouiotech.port.x3a.lib;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class Serial {

    private final Socket socket;

    /**
     * Opens the line of the device file; throws as a missing device does when the property is
     * unset or nothing listens on its port.
     */
    public Serial(File device) throws IOException {
        String port = System.getProperty("serial.tcp.port");
        if (port == null)
            throw new IOException("No such device: " + device);
        socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(port));
    }

    /**
     * A TCP line has no baud rate, parity or framing to set.
     */
    public void setOption(int baudRate, int parity, int dataBits, int stopBits) {
    }

    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    /**
     * Drops the bytes received and not yet read.
     */
    public void flushInput() {
        try {
            InputStream in = socket.getInputStream();
            while (in.available() > 0) {
                in.skip(in.available());
            }
        } catch (IOException ignored) {
        }
    }

    public void close() throws IOException {
        socket.close();
    }
}
