package com.taldalin.hybrid.pos.reader;

import com.szzt.sdk.device.card.InsertedCard;
import com.taldalin.hybrid.activity.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.taldalin.hybrid.pos.reader.CardBed.NO;
import static com.taldalin.hybrid.pos.reader.CardBed.call;
import static com.taldalin.hybrid.pos.reader.CardBed.image;
import static com.taldalin.hybrid.pos.reader.CardBed.purchase;
import static com.taldalin.hybrid.pos.reader.CardBed.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules the card jobs rest on, on an SZZT terminal: each card type's branch, passwords, the error answers. */
@RunWith(RobolectricTestRunner.class)
public class CardRulesTest {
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

    private static String err(JSONObject answer) throws Exception {
        // Every failure answer must carry code 500; the whole answer serves as the assertion
        // message, so a wrong code shows what came back.
        assertEquals(answer.toString(), 500, answer.getInt("code"));
        return answer.getJSONObject("msg").getString("Err");
    }

    @Test
    public void a102CardIsReadAndSoldWithTheFirstCandidateThatVerifies() throws Exception {
        // image builds the card memory around the record; read later reports Gas 23 and Times 3
        // after a purchase of 3, so the record's 20 and 2 advance to 23 and 3.
        byte[] mem = image(178, 22, record(NO, 2, 20, 0));
        mem[10] = 0x56;
        mem[11] = 0x78;
        mem[12] = (byte) 0xF0;
        InsertedCard.insert(0, new InsertedCard(InsertedCard.AT88SC102, mem));
        JSONObject sold = call(page, "sell", purchase(NO, 3).toString());
        // Kmm is the card number followed by the new times count in four digits: times 2 becomes
        // 3, giving NO + "0003".
        assertEquals(sold.toString(), NO + "0003", sold.getJSONObject("msg").getString("Kmm"));
        // The first cloud request must carry opid "0".
        assertTrue(bed.cloud.requests.get(0), bed.cloud.requests.get(0).contains("\"opid\":\"0\""));
        // The byte set at offset 12 must survive the sale unchanged.
        assertEquals((byte) 0xF0, mem[12]);
        JSONObject msg = call(page, "read", "").getJSONObject("msg");
        assertEquals(msg.toString(), 23, msg.getInt("Gas"));
        assertEquals(3, msg.getInt("Times"));
    }

    @Test
    public void a24C02CardIsIssuedAndSoldWithTheWholeImageWithoutPassword() throws Exception {
        // Keeps c so its data can be inspected after issue and sell.
        InsertedCard c = new InsertedCard(InsertedCard.AT24C02, image(256, 32, null));
        InsertedCard.insert(0, c);
        // Issue with ql 5 and cs 1 yields Kmm NO + "0001"; a later sell of 6 leaves Gas 11 (5 +
        // 6).
        JSONObject issued = call(page, "issue", new JSONObject().put("ulen", 0).put("kh", NO).put("ql", 5).put("cs", 1).toString());
        assertEquals(issued.toString(), NO + "0001", issued.getJSONObject("msg").getString("Kmm"));
        assertEquals(200, call(page, "sell", purchase(NO, 6).toString()).getInt("code"));
        assertEquals(11, call(page, "read", "").getJSONObject("msg").getInt("Gas"));
        // Afterwards the card's first byte must be 0xA2, as the written image sets it.
        assertEquals((byte) 0xA2, c.data[0]);
    }

    @Test
    public void a1608ZoneWhoseCounterIsAtOrAbove0x80IsWrittenWithItsKey() throws Exception {
        // The card holds 8 zones of 256 bytes each, so zone 2's data starts at 2 * 256 = 512.
        InsertedCard c = new InsertedCard(InsertedCard.AT88SC1608, new byte[8 * 256]);
        byte[] key = {0x12, 0x34, 0x56};
        // Config holds 8 bytes per zone from offset 64, so zone 2's counter sits at 80 and its
        // 3-byte key at 81 to 83.
        c.config[2 * 8 + 64] = (byte) 0xFF; // zone 2's counter, as on a fresh card
        System.arraycopy(key, 0, c.config, 2 * 8 + 65, 3);
        InsertedCard.insert(0, c);
        // Writes the single byte 0x42 at offset 0 of zone 2 with the matching key; the call must
        // report success and the byte must land at data[512].
        assertTrue(new ZTChangAnReader().write(new Chip(Chip.CHIP_1608), 2, 0, 1, new byte[]{0x42}, key));
        assertEquals(0x42, c.data[2 * 256]);
    }

    @Test
    public void sellAnswersWrongPasswordCardNumberAndNoCard() throws Exception {
        // With no card inserted, sell answers the read error.
        assertEquals("读卡错！", err(call(page, "sell", purchase(NO, 1).toString())));
        InsertedCard c = CardJobsTest.card4442(record(NO, 1, 10, 0), "ABCDEF");
        // A purchase for number "99", which the card does not carry, answers the cloud service
        // error.
        assertEquals("卡云服务出错！", err(call(page, "sell", purchase("99", 1).toString())));
        // The card's password is "ABCDEF", so the check fails; security[0] must then be 4, and the
        // gas byte at 32 + 13 must keep its 10.
        assertEquals("密码校验错！", err(call(page, "sell", purchase(NO, 1).toString())));
        assertEquals(4, c.security[0]);
        assertEquals(10, c.data[32 + 13]);
    }

    @Test
    public void sellWithoutCloudWritesThePagesImageAndTheNextSellUsesTheCloud() throws Exception {
        // With hasCloud false, sell checks FFFFFF and writes the page's hex image (9 times, 99
        // gas) without any cloud request. It then answers the page's own password as Kmm.
        InsertedCard c = CardJobsTest.card4442(record(NO, 1, 10, 0), "FFFFFF");
        StringBuilder hex = new StringBuilder();
        for (byte b : image(256, 32, record(NO, 9, 99, 0))) hex.append(String.format("%02X", b));
        JSONObject p = new JSONObject().put("hasCloud", false).put("checkPassword", "FFFFFF").put("cardWriting", hex)
                .put("updatePassword", "000000").put("password", "PAGE1");
        assertEquals("PAGE1", call(page, "sell", p.toString()).getJSONObject("msg").getString("Kmm"));
        assertEquals(99, c.data[32 + 13]);
        assertEquals(0, bed.cloud.requests.size());
        // The next cloud sell starts from that written record: times 9 becomes 10 (NO + "0010")
        // and gas 99 plus 1 gives 100.
        assertEquals(NO + "0010", call(page, "sell", purchase(NO, 1).toString()).getJSONObject("msg").getString("Kmm"));
        assertEquals(100, c.data[32 + 13]);
    }
}
