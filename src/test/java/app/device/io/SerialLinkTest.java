/*
 * Checks SerialLink against a loopback TCP server whose port is passed through the serial.tcp.port
 * system property. Bytes written reach the server and bytes the server sends can be read.
 * clear_input drops what arrived before it, and bad arguments give negative results.
 */
package app.device.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Plays the RFID module on the port of the serial stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialLinkTest {

    @Test
    public void bytesCrossBothWays() throws Exception {
        // Port 0 picks any free port, and the loopback address keeps the server local to the test.
        try (ServerSocket module = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("serial.tcp.port", String.valueOf(module.getLocalPort()));
            SerialLink link = new SerialLink();
            assertTrue(link.open("115200:N:8:1"));
            // open has already connected, so accept only hands over the connection that is waiting
            // in the backlog.
            Socket line = module.accept();
            DataInputStream fromLink = new DataInputStream(line.getInputStream());
            OutputStream toLink = line.getOutputStream();

            assertEquals(3, link.write(new byte[]{1, 2, 3}));
            // Offset 1 and length 2 send bytes 2 and 3, and the return value is the count sent.
            assertEquals(2, link.write(new byte[]{1, 2, 3}, 1, 2));
            byte[] sent = new byte[5];
            fromLink.readFully(sent);
            assertArrayEquals(new byte[]{1, 2, 3, 2, 3}, sent);

            toLink.write(new byte[]{7, 8});
            // The sleep lets 7 and 8 arrive so that clear_input has something to discard. Only 9
            // is read afterwards.
            Thread.sleep(200);
            link.clear_input();
            toLink.write(9);
            byte[] data = new byte[4];
            // read fills from offset 1 and returns how many bytes arrived, here one. The other
            // slots stay 0.
            assertEquals(1, link.read(data, 1, 3));
            assertArrayEquals(new byte[]{0, 9, 0, 0}, data);

            // A null array gives -1. An offset plus count past the end of the array (2 + 3 > 4)
            // gives -2, for both read and write.
            assertEquals(-1, link.read(null, 0, 1));
            assertEquals(-1, link.write(null, 0, 1));
            assertEquals(-2, link.read(data, 2, 3));
            assertEquals(-2, link.write(data, 2, 3));

            link.close();
            // The server sees end of stream, which shows that close shut the socket.
            assertEquals(-1, fromLink.read());
            // The closed line throws on read: no bytes are reported.
            assertEquals(-1, link.read(data, 0, 4));
        }
    }

    @Test
    public void noModuleNoPort() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Closing the server leaves a port where nothing listens, so open cannot connect.
            port = closed.getLocalPort();
        }
        System.setProperty("serial.tcp.port", String.valueOf(port));
        assertFalse(new SerialLink().open("115200:N:8:1"));
        // With no property set, open fails as well.
        System.clearProperty("serial.tcp.port");
        assertFalse(new SerialLink().open("115200:N:8:1"));
    }
}
