package com.lorlanex.pda.rfid.cl06x.protocol;

/**
 * The parts of a frame's control word that the reader uses.
 */
public class ControlWord {

    /**
     * The message id, the control word's low byte.
     */
    public byte _CW_MID = 0;

    /**
     * The message type, bits 11..8 as four binary digits, bit 11 first, e.g. "0010".
     */
    public String _CW_8_11 = "0000";

    /**
     * Bit 12: "0" for a command and its answer, "1" for what the reader reports by itself.
     */
    public String _CW_12 = "0";
}
