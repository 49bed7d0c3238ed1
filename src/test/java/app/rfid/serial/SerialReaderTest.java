/*
 * Runs SerialReader against a loopback server that takes the module's place, using frames that
 * BaseFrame builds. A command goes out byte for byte, and an answer is found after junk bytes and
 * a frame with a bad CRC. Tag reports reach outputListener, waitRawFrame matches by type and MID,
 * and a missing answer times out. receiveBufferWrapsRound traces RingBuffer across its wrap point.
 */
package app.rfid.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanletix.rfid.EPCModel;
import com.lorlanex.pda.rfid.cl06x.protocol.BaseFrame;
import com.lorlanex.pda.rfid.cl06x.protocol.Frame_0010_13;
import com.lorlanex.pda.rfid.cl06x.protocol.Frame_0101_60;
import com.util.Helper.Helper_String;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays the RFID module on the port of the serial stand-in, with frames that BaseFrame builds.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialReaderTest {

    /**
     * Builds a type 0010 frame with no serial address. cw12 "1" marks a report the reader sends on
     * its own, and "0" marks an answer.
     */
    static byte[] frame(String cw12, int mid, String data) {
        BaseFrame frame = new BaseFrame();
        frame._CW._CW_12 = cw12;
        frame._CW._CW_8_11 = "0010";
        frame._CW._CW_MID = (byte) mid;
        frame._Data = Helper_String.hexStringToBytes(data);
        return frame.GetByteData(false);
    }

    @Test
    public void readerSession() throws Exception {
        try (ServerSocket module = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("serial.tcp.port", String.valueOf(module.getLocalPort()));
            // accept comes before open, so the reader must connect while it is being constructed.
            // Otherwise the test would block here.
            SerialReader reader = new SerialReader("/dev/ttyS1");
            Socket line = module.accept();
            DataInputStream fromReader = new DataInputStream(line.getInputStream());
            OutputStream toReader = line.getOutputStream();
            BlockingQueue<EPCModel> tags = new LinkedBlockingQueue<>();
            // A blocking queue lets the test wait, with a time limit, for reports that are
            // delivered asynchronously.
            reader.outputListener = tags::add;
            assertTrue(reader.open());

            Frame_0010_13 command = new Frame_0010_13("1|0A0B");
            assertTrue(reader.send(command));
            // Ten bytes: the head, two control word bytes, two length bytes, the three data bytes
            // 01 0A 0B and two CRC bytes.
            byte[] sent = new byte[10];
            fromReader.readFully(sent);
            assertArrayEquals(command.GetByteData(false), sent);

            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            answer.write(new byte[]{0x01, 0x02});
            byte[] badCrc = frame("0", 0x13, "05");
            // Flipping the last CRC bit makes this frame fail its check. The reader must skip it,
            // and the two junk bytes before it, to reach the valid answer.
            badCrc[badCrc.length - 1] ^= 1;
            answer.write(badCrc);
            answer.write(frame("0", 0x13, "00"));
            toReader.write(answer.toByteArray());
            // Result code 00 comes back as text with its meaning, not as hex.
            assertEquals("0|Inactivated operation is successful",
                    reader.receiveFrame(Frame_0010_13.class).GetReturnData());

            // Report frames with MID 0x00 and 0x30 carry a 6C tag and a GB tag, and they reach the
            // listener in that order.
            toReader.write(frame("1", 0x00, "0002E200300001"));
            toReader.write(frame("1", 0x30, "00021234300002"));
            EPCModel tag = tags.poll(3, TimeUnit.SECONDS);
            assertEquals("6C E200", tag._TagType + " " + tag._EPC);
            tag = tags.poll(3, TimeUnit.SECONDS);
            assertEquals("GB 1234", tag._TagType + " " + tag._EPC);

            assertTrue(reader.send(command));
            toReader.write(frame("0", 0x13, "07"));
            // waitRawFrame returns a plain BaseFrame, so the data comes back as the hex "07"
            // rather than as answer text.
            assertEquals("07", reader.waitRawFrame("0010", (byte) 0x13).GetReturnData());

            assertTrue(reader.send(new Frame_0101_60("1|300")));
            // The server never answers here, so receiveFrame gives null once the 300 ms limit
            // passes.
            assertNull(reader.receiveFrame(Frame_0101_60.class, 300));
            reader.close();
        }
        // Nothing listens on the port now: the port does not open, and neither does the reader.
        assertFalse(new SerialReader("/dev/ttyS1").open());
    }

    @Test
    public void receiveBufferWrapsRound() {
        RingBuffer buffer = new RingBuffer(4);
        buffer.write(new byte[]{1, 2, 3}, 0, 3);
        buffer.remove(2);
        // After writing 1, 2, 3 and removing two bytes, start is 2 and length is 1. The bytes 4,
        // 5, 6 from offset 1 go into slots 3, 0 and 1, so the buffer reads 3, 4, 5, 6 oldest
        // first, and get(2) is slot 0, which holds 5.
        buffer.write(new byte[]{9, 4, 5, 6}, 1, 3);
        byte[] bytes = new byte[4];
        buffer.peek(bytes, 0, 4);
        assertArrayEquals(new byte[]{3, 4, 5, 6}, bytes);
        assertEquals(5, buffer.get(2));
    }
}
