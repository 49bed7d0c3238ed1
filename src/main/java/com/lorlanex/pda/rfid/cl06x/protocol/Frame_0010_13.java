/*
 * Builds the request payload for control word 0010, MID 0x13 from a '|'-separated string, and maps
 * the first response byte to a status text. The payload is one byte from the first number, then
 * the hex-decoded second field. When a third field exists, each optional parameter with key 0x01
 * follows as key, two-byte length and value. Errors are logged, and _Data is then left unset.
 */
package com.lorlanex.pda.rfid.cl06x.protocol;

import android.util.Log;

import com.util.Helper.Helper_Protocol;
import com.util.Helper.Helper_String;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class Frame_0010_13
        extends BaseFrame {

    public Frame_0010_13(String FillData) {
        super();

        try {
            _CW = new ControlWord();
            _CW._CW_8_11 = "0010";
            _CW._CW_MID = 0x13;

            int _Data_Len = 0;
            ByteBuffer tmp = ByteBuffer.allocate(256);

            String[] str_AntennaParam = FillData.split("\\|");
            // With fewer than two fields no bytes are added here.
            if (str_AntennaParam.length >= 2) {
                int value = Integer.parseInt(str_AntennaParam[0]);
                tmp.put((byte) value);
                _Data_Len += 1;

                tmp.put(Helper_String.hexStringToBytes(str_AntennaParam[1]));
                // The length counts two hex characters per byte. Example: "1|A1B2C3" gives 0x01
                // plus three bytes, so _Data_Len is 4.
                _Data_Len += str_AntennaParam[1].length() / 2;
            }
            //可选参数
            if (str_AntennaParam.length == 3) {
                // Entries from GetOptionalParam with any key other than 0x01 are skipped.
                HashMap<Byte, byte[]> dic_optparam = GetOptionalParam(str_AntennaParam[2]);
                for (Map.Entry<Byte, byte[]> item : dic_optparam.entrySet()) {
                    Byte key = item.getKey();
                    int opt = key & 0xff;
                    byte[] value = item.getValue();

                    switch (opt) {
                        case 0x01: {
                            tmp.put((byte) 0x01);
                            // Example: a 4-byte value adds 1+2+4=7 bytes to the payload.
                            tmp.put(Helper_Protocol.ReverseIntToU16Bytes(value.length));
                            tmp.put(value);

                            _Data_Len += 1 + 2 + value.length;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }

            // Only the first _Data_Len bytes of the 256-byte buffer are copied. Writing past 256
            // bytes throws an overflow that the catch below logs.
            _Data = new byte[_Data_Len];
            System.arraycopy(tmp.array(), 0, _Data, 0, _Data.length);
            this._Data_Len = _Data.length;

        } catch (Exception e) {
            Log.d("Debug", "Frame_0010_13()," + "Error！" + e.getMessage());
        }
    }

    /**
     * Frame_0010_13 构造函数
     */
    public Frame_0010_13() {
        super();
    }

    public static HashMap<Integer, String> DIC_RESPONSE_CODE = new HashMap<Integer, String>() {
        {
            put(0x00, "0|Inactivated operation is successful");
            put(0x01, "1|Antenna port parameter error");
            put(0x02, "2|Choose parameter error");
            put(0x03, "3|CRC check error");
            put(0x04, "4|Lack of power");
            put(0x05, "5|Inactivated password mistake");
            put(0x06, "6|Other tags error");
            put(0x07, "7|The tag is missing");
            put(0x08, "8|Device error send instructions");
        }

        ;
    };

    @Override
    public String GetReturnData() {
        // The status byte is sign-extended, so values of 0x80 and above find no entry and give
        // null.
        return DIC_RESPONSE_CODE.get((int) _Data[0]);
    }
}
