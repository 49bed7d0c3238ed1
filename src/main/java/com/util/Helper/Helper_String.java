/*
 * Converts between bytes and upper-case hex text, and between byte arrays and Byte lists.
 * PrintHexString and the one-argument Bytes2String both lead to the ranged Bytes2String.
 * hexStringToBytes reverses it for text of even length.
 */
package com.util.Helper;

import java.util.ArrayList;
import java.util.List;

/**
 * Hex text and byte list conversions used by the frames and the tag records.
 */
public class Helper_String {

    /**
     * Upper-case hex with no separators: 0A 0B gives "0A0B".
     */
    public static String PrintHexString(byte[] bytes) {
        return Bytes2String(bytes);
    }

    /**
     * Reads hex text back, two digits a byte: "0A0B" gives 0A 0B.
     */
    public static byte[] hexStringToBytes(String hex) {
        // Odd-length text loses its last digit: "ABC" gives the single byte AB. A digit that is
        // not hex makes parseInt throw NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * The same hex text as PrintHexString; null gives "".
     */
    public static String Bytes2String(byte[] bytes) {
        if (bytes == null) return "";
        return Bytes2String(bytes, 0, bytes.length);
    }

    public static String Bytes2String(byte[] bytes, int offset, int count) {
        StringBuilder text = new StringBuilder();
        for (int i = offset; i < offset + count; i++) {
            // %02X prints a byte as its unsigned value in two digits, so -1 gives "FF".
            text.append(String.format("%02X", bytes[i]));
        }
        return text.toString();
    }

    public static ArrayList<Byte> BytesToArraylist(byte[] bytes) {
        ArrayList<Byte> list = new ArrayList<>();
        for (byte b : bytes) {
            list.add(b);
        }
        return list;
    }

    public static byte[] ArraylisttoBytes(List<Byte> list) {
        byte[] bytes = new byte[list.size()];
        for (int i = 0; i < bytes.length; i++) {
            // Unboxing throws NullPointerException if the list holds a null element.
            bytes[i] = list.get(i);
        }
        return bytes;
    }
}
