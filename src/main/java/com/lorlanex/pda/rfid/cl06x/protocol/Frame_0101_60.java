/*
 * Builds the payload for control word 0101, MID 0x60 by turning each '|'-separated decimal field
 * into one byte. The first response byte maps to "OK" or "Failed". Parse errors are rethrown to
 * the caller instead of being logged.
 */
package com.lorlanex.pda.rfid.cl06x.protocol;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class Frame_0101_60 extends BaseFrame {

    public Frame_0101_60() {
        super();
    }

    /**
     * Frame_0101_60 构造函数
     */
    public Frame_0101_60(String InputString) {
        super();
        try {
            _CW = new ControlWord();
            _CW._CW_8_11 = "0101";
            _CW._CW_MID = 0x60;

            _Data_Len = 0;
            ByteBuffer tmp = ByteBuffer.allocate(256);
            String[] str_FreqParam = InputString.split("\\|");
            for (int i = 0; i < str_FreqParam.length; i++) {
                // Only the low eight bits are kept, so "300" becomes 0x2C; more than 256 fields
                // overflow the buffer and the error is rethrown.
                tmp.put((byte) (Integer.parseInt(str_FreqParam[i]) & 0xFF));
                _Data_Len++;
            }

            _Data = new byte[_Data_Len];
            System.arraycopy(tmp.array(), 0, _Data, 0, _Data.length);
            _Data_Len = _Data.length;

        } catch (RuntimeException e) {
            throw new RuntimeException("Frame_0101_60()," + "Error！" + e.getMessage());
        }
    }

    public static HashMap<Byte, String> DIC_RESPONSE_CODE = new HashMap<Byte, String>();

    static {
        DIC_RESPONSE_CODE.put((byte) 0x00, "0|OK");
        DIC_RESPONSE_CODE.put((byte) 0x01, "1|Failed");
    }

    ;

    @Override
    public String GetReturnData() {
        // The map is keyed by Byte, so any value other than 0 or 1 gives null.
        return DIC_RESPONSE_CODE.get(_Data[0]);
    }
}
