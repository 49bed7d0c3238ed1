/*
 * Parses one raw tag report from a reader into public fields, choosing a 6C, 6B or GB layout from
 * the constructor's type code. Each layout reads a fixed header, then an antenna byte. The header
 * is an EPC with its length and a PC word, or an 8-byte TID for 6B. Parsing then walks
 * tag-byte/payload records until the buffer ends, an unknown tag appears or a nonzero result byte
 * arrives. Parse errors are logged and leave whatever fields were already filled. RSSI() later
 * turns either the dB byte or the packed raw byte into a rounded dB figure.
 */
package com.lanletix.rfid;

import android.util.Log;

import com.util.Helper.Helper_Protocol;
import com.util.Helper.Helper_String;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class EPCModel
{
	//协议类型
	private static final int L6B = 1;
	private static final int L6C = 0;
	private static final int GB = 2;
	
	public String _PC = null;
	public String _EPC = "";
	/**
	 * Stays "6C" for the 6C path and for an unrecognized type code; Init6B and InitGB overwrite
	 * it.
	 */
	public String _TagType = "6C";
	public int _ANT_NUM = 0;
	public long _ANT1_COUNT = 0l;
	public long _ANT2_COUNT = 0l;
	public long _ANT3_COUNT = 0l;
	public long _ANT4_COUNT = 0l;
	public long _TotalCount = 1l;
	public byte _RSSI = 0;
	/**
	 * Set only by record 0x11; while it stays 0, RSSI() decodes _RSSI instead.
	 */
	public double _RSSI_dB = 0;
	public byte _Result = 0;
	public String _TID = "";
	public String _UserData = "";
	public String _TagetData = "";
	public int _IsContinue = 0;
	/**
	 * Null until a 0x08 record is parsed, which also sets _IsContinue to 1.
	 */
	public byte _SerialNo[] = null;
	public String _Bag = "";
	/**
	 * Null until a 0x07 record is parsed; the same record fills _ReadTime.
	 */
	public byte [] _UTC = null;
	public int _Frequency = 0;
	public double _Phase = 0;
	public String _ReadTime = "";
	public String _EpcData = "";
	public String _EMSensorData = "";
	public String _RFSensorData = "";
	public String _RFRSSIData = "";
	public String _RFTemperatureData = "";
	public String _RFCaliberateTemperatureData = "";
	public String _CABSensorData = "";
	public String _G2V2Challenge = "";
	public String _G2V2Data = "";

	public String _LTU32SensorData = "";
	
	/**
	 * Type 0 selects the 6C layout, 1 the 6B layout and 2 the GB layout; any other value parses
	 * nothing and leaves every field at its default.
	 */
	public EPCModel(byte[] bytBuffer, int Type)
	{
		if (Type == L6C)
			Init6C(bytBuffer);
		else if(Type == L6B)
			Init6B(bytBuffer);
		else if(Type == GB)
			InitGB(bytBuffer);
	}
	
	private void Init6C(byte[] bytBuffer)
	{
		try
		{
			byte[] RawEPC;
			
        	// The header starts with a length at offset 0 and the EPC bytes follow from offset 2,
        	// so a zero length skips the copy and leaves _EPC empty.
        	int RawEPClen = Helper_Protocol.U16BytesToInt(bytBuffer, 0);
        	int len = 2;
        	if(RawEPClen > 0)
        	{
        		RawEPC = new byte[RawEPClen];
            	System.arraycopy(bytBuffer, len, RawEPC, 0, RawEPC.length);
            	_EPC = Helper_String.PrintHexString(RawEPC);
            	
            	len = len + RawEPC.length;
        	}
        	
        	// The two PC bytes follow the EPC position whether or not an EPC was present.
        	byte[] RawPC = new byte[2];        	
        	System.arraycopy(bytBuffer, len, RawPC, 0, RawPC.length);
        	_PC = Helper_String.PrintHexString(RawPC);
        	
        	// The compound assignment first moves len past the PC word, then reads the antenna
        	// byte at that new position; the next statement steps over it.
        	_ANT_NUM = bytBuffer[len += RawPC.length];
        	
        	len += 1;
        	byte RawRssi = 0;
        	// Each record is a one-byte tag followed by its payload, and every branch must advance
        	// len past the whole record, or the next pass would read payload as a tag.
        	while (len < bytBuffer.length)
        	{
	        	if(bytBuffer[len] == 0x01)
	        	{
	        		_RSSI = bytBuffer[len += 1];
	        		len += 1;
	        	}
	        	else if(bytBuffer[len] == 0x02)
	        	{
	        		_Result = bytBuffer[len += 1];
	        		// A nonzero result stops parsing, so later records are ignored and only fields
	        		// set so far remain.
	        		if(_Result != 0)
	        			break;
	        		else
	        			len += 1;
	        	}
	        	else if(bytBuffer[len] == 0x03)
	        	{
	        		// Length-prefixed records (0x03, 0x04, 0x05, 0x0C, 0x0E) read the length just
	        		// after the tag, then copy that many bytes starting two bytes further on.
	        		int RawTIDlen = Helper_Protocol.U16BytesToInt(bytBuffer, len += 1);
	        		byte[] RawTID = new byte[RawTIDlen];
		        	System.arraycopy(bytBuffer, len += 2, RawTID, 0, RawTID.length);
		        	_TID = Helper_String.PrintHexString(RawTID);
		        	
		        	len = len + RawTID.length;
	        	}
	        	else if(bytBuffer[len] == 0x04)
	        	{
	        		int RawUserdatalen = Helper_Protocol.U16BytesToInt(bytBuffer, len += 1);
	        		byte[] RawUserdata = new byte[RawUserdatalen];
		        	System.arraycopy(bytBuffer, len += 2, RawUserdata, 0, RawUserdata.length);
		        	_UserData = Helper_String.PrintHexString(RawUserdata);
		        	
		        	len = len + RawUserdata.length;
		        	
		        	// new sensor data
		        	if (RawUserdata.length >= 8) 
		        	{
		        		_RFCaliberateTemperatureData = _UserData.substring(0, 16);
					}
	        	}
	        	else if(bytBuffer[len] == 0x05)
	        	{
	        		int RawTagetDatalen = Helper_Protocol.U16BytesToInt(bytBuffer, len += 1);
	        		byte[] RawTagetData = new byte[RawTagetDatalen];
		        	System.arraycopy(bytBuffer, len += 2, RawTagetData, 0, RawTagetData.length);
		        	_TagetData = Helper_String.PrintHexString(RawTagetData);
		        	
		        	len = len + RawTagetData.length;
		        	
		        	// With at least 6 target bytes, the first 12 characters of the hex string are
		        	// split into three consecutive 4-character fields.
		        	if (RawTagetData.length >= 6) 
					{
						_RFSensorData = _TagetData.substring(0, 4);
						_RFRSSIData = _TagetData.substring(4, 8);
						_RFTemperatureData = _TagetData.substring(8, 12);
					}
	        	}
	        	else if (bytBuffer[len] == 0x08) 
	        	{
	        		byte[] RawserialNo = new byte[4];
		        	System.arraycopy(bytBuffer, len += 1, RawserialNo, 0, RawserialNo.length);
		        	_SerialNo = RawserialNo;
		        	
		        	len = len + RawserialNo.length;
		        	_IsContinue = 1;
	        	}
	        	else if (bytBuffer[len] == 0x06) 
	        	{
	        		// The byte is formatted as two unsigned hex digits and parsed back, giving an
	        		// unsigned decimal string: byte 0xFF (-1) becomes "FF", then "255".
	        		_Bag  = String.format("%02X", bytBuffer[len += 1]);
	        		_Bag = String.valueOf(Integer.parseInt(_Bag, 16));
	        		len = len + 1;
				}
	        	else if (bytBuffer[len] == 0x07) 
	        	{
	        		byte[] RawUTC = new byte[8];
		        	System.arraycopy(bytBuffer, len += 1, RawUTC, 0, RawUTC.length);
		        	_UTC = RawUTC;
		        	
		        	len = len + RawUTC.length;
		        	
		        	// The second word is divided by 1000 and added to the seconds scaled to
		        	// milliseconds: seconds 10 and a second word of 500000 give 10000 + 500 =
		        	// 10500 ms.
		        	long utcSeconds = Helper_Protocol.ReverseU32BytesToLong(RawUTC, 0);
					long utcMicroseconds = Helper_Protocol.ReverseU32BytesToLong(RawUTC, 4) / 1000;
					long timestamp = utcSeconds * 1000 + utcMicroseconds;
					Date time = new Date(timestamp);
					TimeZone timezone = TimeZone.getDefault();
					// The timestamp is rendered in the device's default time zone.
					_ReadTime = getDateFormat(timezone).format(time);
				} 
	        	else if (bytBuffer[len] == 0x09) 
	        	{
	        		byte[] RawFrequency = new byte[4];
		        	System.arraycopy(bytBuffer, len += 1, RawFrequency, 0, RawFrequency.length);
		        	_Frequency = Helper_Protocol.ReverseU32BytesToInt(RawFrequency, 0);
		        	
		        	len = len + RawFrequency.length;
				} 
	        	else if (bytBuffer[len] == 0x0A) 
	        	{
	        		// The signed phase byte is scaled so 128 steps span a full circle: byte 64
	        		// gives 64/128 * 2π = π radians, and byte -64 gives -π.
	        		_Phase = bytBuffer[len += 1];
	        		_Phase = _Phase / 128 * 2 * Math.PI;
	        		len = len + 1;
				} 
	        	else if (bytBuffer[len] == 0x0B) 
	        	{
	        		// Fixed-size records (0x0B with 8 bytes, 0x0F and 0x12 with 4) pass the offset
	        		// just past the tag to Bytes2String, then skip the payload.
	        		_EMSensorData = Helper_String.Bytes2String(bytBuffer, ++len, 8);
	        		len = len + 8;
				} 
	        	else if (bytBuffer[len] == 0x0C) 
	        	{
	        		int RawEpcDataLen = Helper_Protocol.U16BytesToInt(bytBuffer, len += 1);
	        		byte[] RawEpcData = new byte[RawEpcDataLen];
		        	System.arraycopy(bytBuffer, len += 2, RawEpcData, 0, RawEpcData.length);
		        	_EpcData = Helper_String.PrintHexString(RawEpcData);
		        	
		        	len = len + RawEpcData.length;
	        	}else if (bytBuffer[len] == 0x0D) 
	        	{
	        		byte[] G2V2Challenge = new byte[10];
		        	System.arraycopy(bytBuffer, ++len, G2V2Challenge, 0, G2V2Challenge.length);
		        	_G2V2Challenge = Helper_String.PrintHexString(G2V2Challenge);
		        	
		        	len = len + G2V2Challenge.length;
	        	}else if (bytBuffer[len] == 0x0E) 
	        	{
	        		int G2V2Datalen = Helper_Protocol.U16BytesToInt(bytBuffer, len += 1);
	        		byte[] G2V2Data = new byte[G2V2Datalen];
		        	System.arraycopy(bytBuffer, len += 2, G2V2Data, 0, G2V2Data.length);
		        	_G2V2Data = Helper_String.PrintHexString(G2V2Data);
		        	
		        	len = len + G2V2Data.length;
	        	} else if (bytBuffer[len] == 0x0F) 
	        	{
	        		_CABSensorData = Helper_String.Bytes2String(bytBuffer, ++len, 4);
	        		len = len + 4;
				} else if (bytBuffer[len] == 0x10) 
				{					
					// Records 0x10, 0x13 and 0x14 are stepped over without storing anything: the
					// tag plus 4, 2 and 1 payload bytes respectively.
					len = len + 1 + 4;
				} else if (bytBuffer[len] == 0x11) 
				{
					// The pre-increment moves to the payload byte; the statement after the
					// conversion steps past it.
					RawRssi = bytBuffer[++len];
					
					_RSSI_dB = RawRssi > 0x7F ? RawRssi - 0x100 : RawRssi;
					len = len + 1;
				} else if (bytBuffer[len] == 0x12) 
				{
					_LTU32SensorData = Helper_String.Bytes2String(bytBuffer, ++len, 4);
	        		len = len + 4;
				}
				else if (bytBuffer[len] == 0x14) 
				{
					len = len + 1 + 1;
				}
				else if (bytBuffer[len] == 0x13) 
				{
					len = len + 1 + 2;
				}
				else 
				{
	        		// An unknown tag ends parsing, because its payload length cannot be known.
	        		break;
				}
        	}
		}
		catch (Exception ex)
		{
			// Any exception, such as a copy running past the buffer end, is only logged; fields
			// set before it keep their values.
			Log.d("6c", "Analytic 6C tag exception!" + ex.getMessage());
		}
	}

	/**
	 * 6B reports carry no EPC or PC: an 8-byte TID sits at offset 0, the antenna byte at offset 8,
	 * and records start at offset 9.
	 */
	private void Init6B(byte[] bytBuffer)
	{
		try
		{
			int len = 0;

			_TagType = "6B";
			
			byte[] RawTID = new byte[8];
        	System.arraycopy(bytBuffer, 0, RawTID, 0, RawTID.length);
        	_TID = Helper_String.PrintHexString(RawTID);        	
        	
        	len = RawTID.length;
        	
        	_ANT_NUM = bytBuffer[len];
        	
        	len += 1;        	
        	while (len < bytBuffer.length)
        	{
	        	if(bytBuffer[len] == 0x01)
	        	{
	        		_RSSI = bytBuffer[len += 1];
	        		len += 1;
	        	}
	        	else if(bytBuffer[len] == 0x02)
	        	{
	        		_Result = bytBuffer[len += 1];
	        		if(_Result != 0)
	        			break;
	        		else
	        			len += 1;
	        	}
	        	else if(bytBuffer[len] == 0x03)
	        	{
	        		// Here tag 0x03 carries user data, unlike the 6C and GB layouts, where 0x03 is
	        		// the TID.
	        		int RawUserdatalen = Helper_Protocol.U16BytesToInt(bytBuffer, len += 1);
	        		byte[] RawUserdata = new byte[RawUserdatalen];
		        	System.arraycopy(bytBuffer, len += 2, RawUserdata, 0, RawUserdata.length);
		        	_UserData = Helper_String.PrintHexString(RawUserdata);
		        	
		        	len = len + RawUserdata.length;
	        	}
	        	else
	        	{
	        		break;
	        	}
        	}        		        
		}
		catch (Exception ex)
		{
			Log.d("6B", "Analytic 6B tag exception!" + ex.getMessage());
		}
	}

	

	/**
	 * Uses the same header and record framing as Init6C but recognizes only tags 0x01 to 0x04,
	 * 0x06 to 0x0A and 0x11, with no sensor-field splitting; any other tag stops parsing.
	 */
	private void InitGB(byte[]bytBuffer)
	{
		
		Helper_String.PrintHexString(bytBuffer);
		try
		{
			byte[] RawEPC;

			_TagType = "GB";
			
        	int RawEPClen = Helper_Protocol.U16BytesToInt(bytBuffer, 0);
        	int len = 2;
        	if(RawEPClen > 0)
        	{
        		RawEPC = new byte[RawEPClen];
            	System.arraycopy(bytBuffer, len, RawEPC, 0, RawEPC.length);
            	_EPC = Helper_String.PrintHexString(RawEPC);
            	
            	len = len + RawEPC.length;
        	}
        	
        	byte[] RawPC = new byte[2];        	
        	System.arraycopy(bytBuffer, len, RawPC, 0, RawPC.length);
        	_PC = Helper_String.PrintHexString(RawPC);
        	
        	_ANT_NUM = bytBuffer[len += RawPC.length];
        	
        	len += 1;        	
        	while (len < bytBuffer.length)
        	{
	        	if(bytBuffer[len] == 0x01)
	        	{
	        		_RSSI = bytBuffer[len += 1];
	        		len += 1;
	        	}
	        	else if(bytBuffer[len] == 0x02)
	        	{
	        		_Result = bytBuffer[len += 1];
	        		if(_Result != 0)
	        			break;
	        		else
	        			len += 1;
	        	}
	        	else if(bytBuffer[len] == 0x03)
	        	{
	        		int RawTIDlen = Helper_Protocol.U16BytesToInt(bytBuffer, len += 1);
	        		byte[] RawTID = new byte[RawTIDlen];
		        	System.arraycopy(bytBuffer, len += 2, RawTID, 0, RawTID.length);
		        	_TID = Helper_String.PrintHexString(RawTID);
		        	
		        	len = len + RawTID.length;
	        	}
	        	else if(bytBuffer[len] == 0x04)
	        	{
	        		int RawUserdatalen = Helper_Protocol.U16BytesToInt(bytBuffer, len += 1);
	        		byte[] RawUserdata = new byte[RawUserdatalen];
		        	System.arraycopy(bytBuffer, len += 2, RawUserdata, 0, RawUserdata.length);
		        	_UserData = Helper_String.PrintHexString(RawUserdata);
		        	
		        	len = len + RawUserdata.length;
	        	}
	        	else if (bytBuffer[len] == 0x06) 
	        	{
	        		_Bag  = String.format("%02X", bytBuffer[len += 1]);
	        		_Bag = String.valueOf(Integer.parseInt(_Bag, 16));
	        		len = len + 1;
				} 
	        	else if (bytBuffer[len] == 0x07) 
	        	{
	        		byte[] RawUTC = new byte[8];
		        	System.arraycopy(bytBuffer, len += 1, RawUTC, 0, RawUTC.length);
		        	_UTC = RawUTC;
		        	
		        	len = len + RawUTC.length;
		        	
		        	long utcSeconds = Helper_Protocol.ReverseU32BytesToLong(RawUTC, 0);
					long utcMicroseconds = Helper_Protocol.ReverseU32BytesToLong(RawUTC, 4) / 1000;
					long timestamp = utcSeconds * 1000 + utcMicroseconds;
					Date time = new Date(timestamp);
					TimeZone timezone = TimeZone.getDefault();
					_ReadTime = getDateFormat(timezone).format(time);
				} 
	        	else if (bytBuffer[len] == 0x08) 
	        	{
	        		byte[] RawserialNo = new byte[4];
		        	System.arraycopy(bytBuffer, len += 1, RawserialNo, 0, RawserialNo.length);
		        	_SerialNo = RawserialNo;
		        	
		        	len = len + RawserialNo.length;
		        	_IsContinue = 1;
	        	}
	        	else if (bytBuffer[len] == 0x09) 
	        	{
	        		byte[] RawFrequency = new byte[4];
		        	System.arraycopy(bytBuffer, len += 1, RawFrequency, 0, RawFrequency.length);
		        	_Frequency = Helper_Protocol.ReverseU32BytesToInt(RawFrequency, 0);
		        	
		        	len = len + RawFrequency.length;
				} 
	        	else if (bytBuffer[len] == 0x0A) 
	        	{
	        		_Phase = bytBuffer[len += 1];
	        		_Phase = _Phase / 128 * 2 * Math.PI;
	        		len = len + 1;
				} 
	        	else if (bytBuffer[len] == 0x11) 
				{
					byte RawRssi = bytBuffer[++len];
					
					_RSSI_dB = RawRssi > 0x7F ? RawRssi - 0x100 : RawRssi;
					len = len + 1;
				}
				else 
				{
	        		 break;
				}
        	}
		}
		catch (Exception ex)
		{
			Log.d("GB", "Analytic GB tag exception!" + ex.getMessage());
		}
		
	}
	
	/**
	 * Returns a new formatter on each call, with second precision in the given zone.
	 */
	SimpleDateFormat getDateFormat(TimeZone timezone) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(timezone);
		return sdf;
	}

	/**
	 * Returns an empty string regardless of field values.
	 */
	@Override
	public String toString() {
		return "";
	}
	

	/**
	 * 返回以dB为单位的信号强度
	 */
	public double RSSI() {
		
		// A nonzero dB value from record 0x11 takes precedence; otherwise the packed _RSSI byte is
		// decoded.
		double powerDB = _RSSI_dB;
		if (powerDB == 0) {
          // _RSSI packs a 5-bit exponent above a 3-bit mantissa, and the mask drops sign bits
          // carried in by the shift. Example 0x2B: Exp 5, Mant 3, 2^5 * 1.375 = 44, 20*log10(44) ≈
          // 32.87, minus 110 ≈ -77.13.
          int Exp = (_RSSI >> 3) & 0x1f;
          int Mant = _RSSI & 0x07;
          powerDB = 20 * Math.log10(Math.pow(2, Exp) * (1 + Mant / Math.pow(2, 3))) - 110;
		}
		
		// Rounds to one decimal place: -77.13 becomes -771.3, rounds to -771 and returns -77.1.
		return Math.round(powerDB * 10) / 10.0;
	}
}
