/*
 * Packs and unpacks the unsigned 16- and 32-bit fields of frames. The 32-bit readers are built
 * from two 16-bit reads, high half first.
 */
package com.util.Helper;

/**
 * Integer conversions of the reader's protocol. Every value is big-endian, the reader's byte order.
 */
public class Helper_Protocol {

    /**
     * Two bytes at offset as an unsigned value: 01 02 gives 258.
     */
    public static int U16BytesToInt(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) << 8 | (bytes[offset + 1] & 0xff);
    }

    /**
     * The low 16 bits as two bytes: 2 gives 00 02.
     */
    public static byte[] ReverseIntToU16Bytes(int value) {
        // Bits above 15 are dropped: 65538 gives 00 02.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * Four bytes at offset as an unsigned value.
     */
    public static long ReverseU32BytesToLong(byte[] bytes, int offset) {
        // The mask undoes sign extension: FF FF FF FF gives 4294967295 here, but -1 from
        // ReverseU32BytesToInt.
        return ReverseU32BytesToInt(bytes, offset) & 0xffffffffL;
    }

    public static int ReverseU32BytesToInt(byte[] bytes, int offset) {
        return U16BytesToInt(bytes, offset) << 16 | U16BytesToInt(bytes, offset + 2);
    }
}
