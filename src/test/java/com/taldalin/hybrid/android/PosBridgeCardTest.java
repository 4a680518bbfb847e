/*
 * Runs the page's memory-card calls against simulated cards placed in slot 0 with
 * InsertedCard.insert. Each test opens a page on a fresh CardBed and stops the bed afterwards.
 * Replies come back through Pages.call: v hands back the raw value, and data unwraps a code/data
 * reply. The tests check that reads and writes obey each card's key, and that after a key change
 * the old key fails and the new one works.
 */
package com.taldalin.hybrid.android;

import com.szzt.sdk.device.card.InsertedCard;
import com.taldalin.hybrid.Pages;
import com.taldalin.hybrid.activity.MainActivity;
import com.taldalin.hybrid.pos.reader.CardBed;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The raw SZZT memory-card calls of PosBridge, through ZTNativeReader on ZTDevice's reader. */
@RunWith(RobolectricTestRunner.class)
public class PosBridgeCardTest {
    private CardBed bed;
    private MainActivity page;

    @Before
    public void setUp() throws Exception {
        bed = new CardBed();
        page = bed.open("ZTDevice", "ZTNativeReader", "ZTPrinter");
    }

    @After
    public void tearDown() throws Exception {
        bed.stop();
    }

    /**
     * The value is returned as it stands, so booleans and integers compare directly against the
     * literals in the asserts.
     */
    private Object v(String name, Object... args) throws Exception {
        return Pages.call(page, name, args).get("value");
    }

    private String data(String name, Object... args) throws Exception {
        org.json.JSONObject r = Pages.call(page, name, args).getJSONObject("value");
        // A failed reply becomes "code N" instead of throwing on a missing data field, so a
        // refused read can be asserted as a string, such as "code 500".
        return r.getInt("code") == 200 ? r.getString("data") : "code " + r.getInt("code");
    }

    @Test
    public void raw4442CallsReadWriteAndChangeThePassword() throws Exception {
        // checkCardType gives -1 with no card and 1 once an SLE4442 is inserted.
        assertEquals(-1, v("checkCardType"));
        InsertedCard.insert(0, new InsertedCard(InsertedCard.SLE4442, CardBed.image(256, 0, null)));
        assertEquals(1, v("checkCardType"));
        assertEquals(true, v("write4442", 32, 2, "1122", "FFFFFF"));
        assertTrue(data("read4442", 32, 2).contains("11 22"));
        assertEquals(true, v("changePass4442", "FFFFFF", "123456"));
        // After the key has changed to "123456", the old "FFFFFF" is refused and the new key
        // writes. The 3-byte read from 32 then shows both writes side by side as "11 22 33".
        assertEquals(false, v("write4442", 34, 1, "33", "FFFFFF"));
        assertEquals(true, v("write4442", 34, 1, "33", "123456"));
        assertTrue(data("read4442", 32, 3).contains("11 22 33"));
    }

    @Test
    public void raw24C02And102Calls() throws Exception {
        InsertedCard.insert(0, new InsertedCard(InsertedCard.AT24C02, new byte[256]));
        assertEquals(true, v("write24C02", 8, 2, "ABCD"));
        assertTrue(data("read24C02", 8, 2).contains("AB CD"));

        byte[] mem = CardBed.image(178, 0, null);
        // The write below passes "F0F0" as its key, matching these two bytes.
        mem[10] = (byte) 0xF0;
        mem[11] = (byte) 0xF0;
        InsertedCard.insert(0, new InsertedCard(InsertedCard.AT88SC102, mem));
        assertEquals(true, v("write102", 22, 2, "5566", "F0F0"));
        // A read with an empty key still returns the data here. After the key change, the old key
        // yields code 500 and the new key reads again.
        assertTrue(data("read102", 22, 2, "").contains("55 66"));
        assertEquals(true, v("changePass102", "F0F0", "1234"));
        assertEquals("code 500", data("read102", 22, 2, "F0F0"));
        assertTrue(data("read102", 22, 2, "1234").contains("55 66"));
    }

    @Test
    public void raw1608CallsWriteAZoneWithItsKeyAndChangeIt() throws Exception {
        InsertedCard c = new InsertedCard(InsertedCard.AT88SC1608, new byte[2048]);
        // The 0x11 bytes in 73 to 75 match the key "111111" that write1608 accepts below, while
        // "222222" is refused.
        c.config[72] = 0x7F;
        c.config[73] = c.config[74] = c.config[75] = 0x11;
        InsertedCard.insert(0, c);
        // checkCardType gives 6 for the AT88SC1608 card.
        assertEquals(6, v("checkCardType"));
        assertEquals(false, v("write1608", 1, 4, 2, "A1A2", "222222"));
        assertEquals(true, v("write1608", 1, 4, 2, "A1A2", "111111"));
        assertTrue(data("read1608", 9, 4, 2, "").contains("A1 A2"));
        assertEquals(true, v("change1608Pwd", 1, "111111", "333333"));
        // After change1608Pwd, "111111" no longer writes and "333333" does.
        assertEquals(false, v("write1608", 1, 4, 2, "B1B2", "111111"));
        assertEquals(true, v("write1608", 1, 4, 2, "B1B2", "333333"));
    }
}
