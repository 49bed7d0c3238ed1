/*
 * Builds the payload for control word 0010, MID 0x2F from a '|'-separated string. The first two
 * decimal fields become one byte each. An optional third field holds '&'-separated "key,hex"
 * pairs, which are appended in order. Keys F0 to F9 get a two-byte length before their hex value,
 * and any other key is followed directly by its hex bytes. GetReturnData maps the first response
 * byte to a status text.
 */
package com.lorlanex.pda.rfid.cl06x.protocol;

import com.util.Helper.Helper_Protocol;
import com.util.Helper.Helper_String;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Frame_0010_2F extends BaseFrame {
    /**
     * 协议层帧，构造方法
     */
    public Frame_0010_2F() {
        super();
    }

    /**
     * 协议层帧，构造方法
     */
    public Frame_0010_2F(String inputstring) {
        super();
        try {
            _CW = new ControlWord();
            _CW._CW_8_11 = "0010";
            _CW._CW_MID = 0x2F;

            List<Byte> lst_data = new ArrayList<>();
            String[] str_ReadParam = inputstring.split("\\|");
            // Fewer than two fields throw an index error, which the catch below prints; _Data then
            // stays unset.
            lst_data.add((byte) Integer.parseInt(str_ReadParam[0]));
            lst_data.add((byte) Integer.parseInt(str_ReadParam[1]));

            //选取可选参数
            if (str_ReadParam.length == 3) {
                String optionalContent = str_ReadParam[2];
                String[] str_optionalContent = optionalContent.split("\\&");
                for (int i = 0; i < str_optionalContent.length; i++) {
                    String[] str_optional_param = str_optionalContent[i].split(",");
                    switch (str_optional_param[0].toUpperCase()) {
                        case "F0":
                        case "F1":
                        case "F2":
                        case "F3":
                        case "F4":
                        case "F5":
                        case "F6":
                        case "F7":
                        case "F8":
                        case "F9": {
                            lst_data.add(hexToByte(str_optional_param[0]));
                            // Odd-length hex is padded with a trailing 0, so "ABC" becomes "ABC0",
                            // which is two bytes.
                            if (str_optional_param[1].length() % 2 != 0)
                                str_optional_param[1] += "0";
                            // The length bytes are rendered as hex and prefixed, so one decode
                            // yields the length and then the value; for "ABC0" the count is 2.
                            str_optional_param[1] = Helper_String.PrintHexString(Helper_Protocol.ReverseIntToU16Bytes(str_optional_param[1].length() / 2)) + str_optional_param[1];
                            lst_data.addAll(Helper_String.BytesToArraylist(Helper_String.hexStringToBytes(str_optional_param[1])));
                            break;
                        }
                        default: {
                            // This branch does no padding, and a pair without a comma throws on
                            // index 1.
                            lst_data.add(hexToByte(str_optional_param[0]));
                            lst_data.addAll(Helper_String.BytesToArraylist(Helper_String.hexStringToBytes(str_optional_param[1])));
                            break;
                        }
                    }
                }
            }

            _Data_Len = lst_data.size();
            _Data = new byte[_Data_Len];
            System.arraycopy(Helper_String.ArraylisttoBytes(lst_data), 0, _Data, 0, _Data.length);
        } catch (Exception e) {
            System.out.println("Debug : Frame_0010_2F()," + "Error!" + e.getMessage());
        }
    }

    /**
     * Converts a hex string to a signed byte. Example: "F1" is 241, which is above 0x7F, so
     * 241-256 gives -15, the same bit pattern as 0xF1.
     */
    public Byte hexToByte(String num) {
        Integer oct = Integer.valueOf(num, 16);
        if (oct > 0x7F) {
            return (byte) (oct - 256);
        } else {
            return Byte.parseByte(oct.toString());
        }
    }

    public static HashMap<Integer, String> DIC_RESPONSE_CODE = new HashMap<Integer, String>() {
        {
            put(0x00, "0|OK");
            put(0x01, "1|Ant Port Parameter Error");
            put(0x02, "2|Select Read Parameter Error");
            put(0x03, "3|TID Read Parameter Error");
            put(0x04, "4|Userdata Read Parameter Error");
            put(0x05, "5|Reserve Read Parameter Error");
            put(0x06, "6|Other Parameter Error");
        }

        ;
    };

    @Override
    public String GetReturnData() {
        // Negative status bytes find no entry and give null.
        return DIC_RESPONSE_CODE.get((int) _Data[0]);
    }
}
