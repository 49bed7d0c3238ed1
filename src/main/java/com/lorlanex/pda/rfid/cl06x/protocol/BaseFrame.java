/*
 * Builds frames to send and parses frames that were received. The byte-array constructor splits a
 * frame into control word parts, an optional serial address, the length and the data, and it keeps
 * the CRC it read. CheckCRC then rebuilds the frame from those fields with GetByteData and
 * compares the fresh CRC with the kept one. Command frames set _CW and _Data and call GetByteData
 * to get their bytes, and GetOptionalParam turns option text into type-to-bytes pairs.
 */
package com.lorlanex.pda.rfid.cl06x.protocol;

import android.util.Log;

import com.util.Helper.Helper_Protocol;
import com.util.Helper.Helper_String;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

/**
 * One frame of the reader's protocol: head 0xAA, the control word in two bytes (bits 15..8, then
 * the MID), the serial address when bit 13 is set, the data length in two bytes, the data, then a
 * CRC-16 over every byte after the head, high byte first.
 */
public class BaseFrame {

    public ControlWord _CW = new ControlWord();
    public byte _Serial_Mac = 0;
    public int _Data_Len = 0;
    public byte[] _Data = null;
    /**
     * The value -1 can never equal a 16-bit CRC. So CheckCRC fails on any frame whose CRC bytes
     * were never reached.
     */
    public int _CRC = -1;

    /**
     * Whether the frame read carried a serial address (control word bit 13).
     */
    private boolean useMac = false;

    public BaseFrame() {
    }

    /**
     * Reads a whole frame. A frame that is cut short keeps what was read, and CheckCRC() is false.
     */
    public BaseFrame(byte[] frame) {
        try {
            // This is the control word's high byte. Word bit 12 is bit 4 here, bits 11..8 are bits
            // 3..0, and bit 13 is 0x20.
            int cw = frame[1] & 0xff;
            _CW._CW_12 = String.valueOf(cw >> 4 & 1);
            // Pads the binary digits to four so that leading zeros are kept: a low nibble of 2
            // gives "0010".
            _CW._CW_8_11 = String.format("%4s", Integer.toBinaryString(cw & 0x0f)).replace(' ', '0');
            _CW._CW_MID = frame[2];
            useMac = (cw & 0x20) != 0;
            int index = 3;
            if (useMac)
                _Serial_Mac = frame[index++];
            // The length field follows the address when there is one, so it starts at index 4
            // instead of 3.
            _Data_Len = Helper_Protocol.U16BytesToInt(frame, index);
            // If the length is larger than the bytes received, the copy below throws. _Data then
            // stays allocated but unfilled, and _CRC stays -1.
            _Data = new byte[_Data_Len];
            System.arraycopy(frame, index + 2, _Data, 0, _Data_Len);
            _CRC = Helper_Protocol.U16BytesToInt(frame, index + 2 + _Data_Len);
        } catch (Exception e) {
            // A read error, such as an index past the end of a frame that was cut short, is only
            // logged. The fields keep whatever was parsed before the error.
            Log.d("Debug", "BaseFrame()," + "Error！" + e.getMessage());
        }
    }

    /**
     * Whether the CRC read matches the bytes read.
     */
    public boolean CheckCRC() {
        // Rebuilds the frame with the address only if one was read. Its last two bytes are then
        // the CRC recomputed over the parsed fields.
        byte[] bytes = GetByteData(useMac);
        return bytes != null && Helper_Protocol.U16BytesToInt(bytes, bytes.length - 2) == _CRC;
    }

    /**
     * The whole frame to send, with the serial address and bit 13 when useMac is true; null for a
     * frame with no data.
     */
    public byte[] GetByteData(boolean useMac) {
        if (_Data == null)
            return null;
        // Eight bytes cover the head, the two control word bytes, the optional address, the two
        // length bytes and the two CRC bytes. Without an address one byte is left spare.
        ByteBuffer frame = ByteBuffer.allocate(_Data.length + 8);
        frame.put((byte) 0xAA);
        // Joins bit 12 and bits 11..8 into a five-bit number: "0" with "0010" gives 0x02, and "1"
        // with "0010" gives 0x12.
        int cw = Integer.parseInt(_CW._CW_12 + _CW._CW_8_11, 2);
        frame.put((byte) (useMac ? cw | 0x20 : cw));
        frame.put(_CW._CW_MID);
        if (useMac)
            frame.put(_Serial_Mac);
        // The length is taken from _Data itself, not from _Data_Len. So a frame built by assigning
        // fields still gets the right length.
        frame.put(Helper_Protocol.ReverseIntToU16Bytes(_Data.length));
        frame.put(_Data);
        // The CRC runs from index 1 up to the current position: the control word, address, length
        // and data, but not the head.
        frame.put(Helper_Protocol.ReverseIntToU16Bytes(CRC16(frame.array(), 1, frame.position() - 1)));
        // Returns only the bytes that were written, which drops the spare byte left when there is
        // no address.
        return Arrays.copyOf(frame.array(), frame.position());
    }

    /**
     * CRC-16 with polynomial 0x1021 and initial value 0.
     */
    private static int CRC16(byte[] bytes, int offset, int count) {
        int crc = 0;
        for (int i = offset; i < offset + count; i++) {
            // Each byte is fed into the register's high half and then shifted out one bit at a
            // time, most significant bit first.
            crc ^= (bytes[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                // Shifting can set bits above 15, but those bits never feed back into the low 16.
                // So masking once at the end gives the same result.
                crc = (crc & 0x8000) != 0 ? crc << 1 ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xffff;
    }

    /**
     * The answer as text; the base gives the data as hex.
     */
    public String GetReturnData() {
        // Gives "" when _Data is null, because Bytes2String maps null to "".
        return Helper_String.PrintHexString(_Data);
    }

    /**
     * Reads options separated by '&', each "type,hexValue" with the type in hex: "1,0A0B" gives
     * 0x01 to 0A 0B.
     */
    public HashMap<Byte, byte[]> GetOptionalParam(String param) {
        HashMap<Byte, byte[]> options = new HashMap<>();
        // An option without a comma makes typeValue[1] throw. When a type repeats, only its last
        // value is kept in the map.
        for (String option : param.split("&")) {
            String[] typeValue = option.split(",");
            // The type is parsed as hex and then cast, so "F1" becomes the negative Java byte
            // (byte) 0xF1.
            options.put((byte) Integer.parseInt(typeValue[0], 16), Helper_String.hexStringToBytes(typeValue[1]));
        }
        return options;
    }
}
