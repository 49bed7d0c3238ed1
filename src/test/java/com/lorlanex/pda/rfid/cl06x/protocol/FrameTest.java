/*
 * Checks the frame classes byte for byte. It covers command frames built from "|"-separated text,
 * their CRC, reading frames back with BaseFrame, and the text each class makes of an answer's
 * result code.
 */
package com.lorlanex.pda.rfid.cl06x.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.util.Helper.Helper_String;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameTest {

    static byte[] hex(String text) {
        return Helper_String.hexStringToBytes(text);
    }

    /** An answer frame of the command's type carrying one result byte. */
    static BaseFrame answer(String type, int mid, int code) {
        // Builds the frame and then parses its bytes, so the answer takes the same path as a frame
        // that was received.
        BaseFrame frame = new BaseFrame();
        frame._CW._CW_8_11 = type;
        frame._CW._CW_MID = (byte) mid;
        frame._Data = new byte[]{(byte) code};
        return new BaseFrame(frame.GetByteData(false));
    }

    @Test
    public void inactivationFrameCarriesAntennaDataAndOption() {
        // The text gives data 01, then 0A0B, then option type 01 with length 0004 and value
        // 11223344. That makes ten bytes, which is why the length field reads 000A.
        Frame_0010_13 frame = new Frame_0010_13("1|0A0B|1,11223344");
        // AA, control word 02 13, length 00 0A, data, CRC-16 (0x1021, initial 0) of the bytes after AA
        byte[] bytes = frame.GetByteData(false);
        assertEquals("AA0213000A010A0B0100041122334497C8", Helper_String.PrintHexString(bytes));
        assertArrayEquals(hex("010A0B"), new Frame_0010_13("1|0A0B")._Data);

        BaseFrame read = new BaseFrame(bytes);
        assertTrue(read.CheckCRC());
        assertEquals("0010", read._CW._CW_8_11);
        assertEquals("0", read._CW._CW_12);
        assertEquals(0x13, read._CW._CW_MID);
        assertArrayEquals(frame._Data, read._Data);

        // Byte 6 lies in the data, after the head, the two control word bytes and the two length
        // bytes. Changing it means the stored CRC no longer matches.
        bytes[6] ^= 1;
        assertFalse(new BaseFrame(bytes).CheckCRC());

        Frame_0010_13 reply = new Frame_0010_13();
        reply._Data = answer("0010", 0x13, 0)._Data;
        assertEquals("0|Inactivated operation is successful", reply.GetReturnData());
    }

    @Test
    public void crcAndSerialAddress() {
        BaseFrame frame = new BaseFrame();
        frame._Data = "123456789".getBytes();
        byte[] bytes = frame.GetByteData(false);
        // CRC-16/XMODEM of 00 00 00 09 "123456789"
        assertEquals("AA0000000931323334353637383914CD", Helper_String.PrintHexString(bytes));

        frame._CW._CW_12 = "1";
        frame._Serial_Mac = 0x42;
        // Bit 12 and the address survive the round trip. Because bit 13 was read, CheckCRC
        // recomputes the CRC with the address included.
        BaseFrame read = new BaseFrame(frame.GetByteData(true));
        assertTrue(read.CheckCRC());
        assertEquals("1", read._CW._CW_12);
        assertEquals(0x42, read._Serial_Mac);
        assertEquals("313233343536373839", read.GetReturnData());

        // This frame is cut after its first data byte. Copying the ten data bytes throws, so no
        // CRC is read and the check fails.
        assertFalse(new BaseFrame(hex("AA0213000A01")).CheckCRC());
    }

    @Test
    public void readParameterFrame() {
        Frame_0010_2F frame = new Frame_0010_2F("1|2|F1,ABC&5,0102");
        byte[] bytes = frame.GetByteData(false);
        // The data shows each option laid out as its type, a two-byte length and the value.
        assertArrayEquals(hex("0102F10002ABC0050102"), frame._Data);
        assertTrue(new BaseFrame(bytes).CheckCRC());

        Frame_0010_2F reply = new Frame_0010_2F();
        reply._Data = answer("0010", 0x2F, 0)._Data;
        assertEquals("0|OK", reply.GetReturnData());

        // Text with too few fields leaves _Data null, so GetByteData gives null.
        assertNull(new Frame_0010_2F("5").GetByteData(false));
    }

    @Test
    public void frequencyFrame() {
        Frame_0101_60 frame = new Frame_0101_60("1|300");
        BaseFrame read = new BaseFrame(frame.GetByteData(false));
        assertTrue(read.CheckCRC());
        assertEquals("0101", read._CW._CW_8_11);
        // The data is 300 as two big-endian bytes, 01 2C. The leading 1 in the text adds no byte
        // here.
        assertArrayEquals(hex("012C"), read._Data);

        Frame_0101_60 reply = new Frame_0101_60();
        reply._Data = answer("0101", 0x60, 1)._Data;
        // Result 1 reads as a failure and 0 as OK, each text led by its code.
        assertEquals("1|Failed", reply.GetReturnData());
        reply._Data = answer("0101", 0x60, 0)._Data;
        assertEquals("0|OK", reply.GetReturnData());

        // Text that is not a number makes the constructor throw a RuntimeException instead of
        // building a frame.
        try {
            new Frame_0101_60("x");
            fail();
        } catch (RuntimeException expected) {
        }
    }
}
