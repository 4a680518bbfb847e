package com.taldalin.hybrid.pos.reader;

import com.szzt.sdk.device.card.InsertedCard;
import com.taldalin.hybrid.Pages;
import com.taldalin.hybrid.activity.MainActivity;
import com.taldalin.hybrid.application.AFApplication;
import com.taldalin.hybrid.pos.device.LDDevice;
import com.taldalin.hybrid.pos.printer.LDPrinter;
import com.landicorp.android.eptapi.utils.SystemInfomation;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.taldalin.hybrid.pos.reader.CardBed.NO;
import static com.taldalin.hybrid.pos.reader.CardBed.call;
import static com.taldalin.hybrid.pos.reader.CardBed.image;
import static com.taldalin.hybrid.pos.reader.CardBed.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The card jobs from their bridge calls on an SZZT terminal (ZTDevice, ZTNativeReader) with the stand-in cloud. */
@RunWith(RobolectricTestRunner.class)
public class CardJobsTest {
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

    /** A 4442 gas card: record at byte 32, PSC = last 6 digits of the number. */
    static InsertedCard card4442(String record, String psc) {
        InsertedCard c = new InsertedCard(InsertedCard.SLE4442, image(256, 32, record));
        for (int i = 0; i < 3; i++) c.security[1 + i] = (byte) Integer.parseInt(psc.substring(2 * i, 2 * i + 2), 16);
        InsertedCard.insert(0, c);
        return c;
    }

    @Test
    public void posSetUpBuildsTheConfiguredClassesAndKeepsTheSerialNumber() throws Exception {
        assertTrue(AFApplication.card.getReader() instanceof ZTNativeReader);
        SystemInfomation.serialNo = "LD-42";
        AFApplication.device = null;
        page = bed.open("LDDevice", "LDNativeReader", "LDPrinter");
        assertTrue(AFApplication.device instanceof LDDevice);
        assertTrue(AFApplication.card.getReader() instanceof LDNativeReader);
        assertEquals("LD-42", AFApplication.SN);
        assertEquals("http://127.0.0.1:" + bed.cloud.port() + "/", AFApplication.card.getCloudUrl());
    }

    @Test
    public void sellThenReadShowsThePurchase() throws Exception {
        InsertedCard c = card4442(record(NO, 1, 10, 0), "FFFFFF");
        JSONObject before = call(page, "read", "");
        assertEquals(before.toString(), 200, before.getInt("code"));
        assertEquals(NO, before.getJSONObject("msg").getString("CardID"));
        assertEquals(10, before.getJSONObject("msg").getInt("Gas"));

        JSONObject sold = call(page, "sell", CardBed.purchase(NO, 25).toString());
        assertEquals(sold.toString(), 200, sold.getInt("code"));
        assertEquals(NO + "0002", sold.getJSONObject("msg").getString("Kmm"));
        assertEquals("345678", String.format("%02X%02X%02X", c.security[1], c.security[2], c.security[3]));
        assertTrue(bed.cloud.requests.toString(), bed.cloud.requests.get(1).startsWith("/WriteGasCard/STANDIN/0/" + NO + "/0/25/"));

        JSONObject after = call(page, "read", "07");
        JSONObject msg = after.getJSONObject("msg");
        assertEquals(after.toString(), 2, msg.getInt("Times"));
        assertEquals(35, msg.getInt("Gas"));
        assertEquals("07", msg.getString("AREA"));
    }
}
