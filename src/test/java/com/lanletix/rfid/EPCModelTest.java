/*
 * Parses tag records into EPCModel fields for the three tag kinds, chosen by the constructor's
 * second argument: 0 for 6C, 1 for 6B and 2 for GB. It also checks the text and numbers of
 * eMatchCode.
 */
package com.lanletix.rfid;

import static org.junit.Assert.assertEquals;

import com.util.Helper.Helper_String;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class EPCModelTest {

    static byte[] hex(String text) {
        return Helper_String.hexStringToBytes(text);
    }

    @Test
    public void record6CWithTaggedFields() {
        TimeZone zone = TimeZone.getDefault();
        // The read time is formatted in the default time zone. So the test pins UTC and restores
        // the previous zone even if parsing throws.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        EPCModel model;
        try {
            // EPC, PC, antenna; RSSI, TID, UTC (10 s, 500000 us), frequency, phase, result 0, RSSI in dB
            model = new EPCModel(hex("0004E2001234300001" + "0148" + "030002ABCD"
                    + "070000000A0007A120" + "09000DBBA0" + "0A40" + "0200" + "11C4"), 0);
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals("6C", model._TagType);
        assertEquals("E2001234", model._EPC);
        assertEquals("3000", model._PC);
        assertEquals(1, model._ANT_NUM);
        assertEquals(0x48, model._RSSI);
        assertEquals("ABCD", model._TID);
        // This is ten seconds after the epoch in UTC. The microseconds do not show at one-second
        // resolution.
        assertEquals("1970-01-01 00:00:10", model._ReadTime);
        assertEquals(900000, model._Frequency);
        assertEquals(Math.PI, model._Phase, 1e-9);
        assertEquals(-60.0, model.RSSI(), 0);

        model._RSSI_dB = 0;
        // With _RSSI_dB cleared to 0, RSSI() falls back to a value derived from _RSSI, which is
        // -55.8 for 0x48.
        assertEquals(-55.8, model.RSSI(), 0);

        // A nonzero result code ends the record: the TID after it is not read.
        model = new EPCModel(hex("0000300002" + "0203" + "030002ABCD"), 0);
        assertEquals("", model._EPC);
        assertEquals(3, model._Result);
        assertEquals("", model._TID);
    }

    @Test
    public void records6BAndGB() {
        // Kind 1 reads a 6B record. The checks show that its ID lands in _TID and its tagged data
        // in _UserData.
        EPCModel model = new EPCModel(hex("E00401000000ABCD03" + "0150" + "030002BEEF"), 1);
        assertEquals("6B", model._TagType);
        assertEquals("E00401000000ABCD", model._TID);
        assertEquals(3, model._ANT_NUM);
        assertEquals(0x50, model._RSSI);
        assertEquals("BEEF", model._UserData);

        model = new EPCModel(hex("00021234300002" + "06C8" + "0400011F" + "030001AA" + "0A20"), 2);
        assertEquals("GB", model._TagType);
        assertEquals("1234", model._EPC);
        assertEquals(2, model._ANT_NUM);
        assertEquals("200", model._Bag);
        assertEquals("1F", model._UserData);
        assertEquals("AA", model._TID);
        // The phase is in radians: Math.PI / 2 here, against Math.PI in the 6C record.
        assertEquals(Math.PI / 2, model._Phase, 1e-9);
    }

    @Test
    public void matchCodes() {
        // toString gives the number as text, and None's number is -1.
        assertEquals("3", eMatchCode.TID.toString());
        assertEquals(2, eMatchCode.UserData.GetNum());
        assertEquals(-1, eMatchCode.None.GetNum());
    }
}
