/*
 * Drives the card jobs through the page's bridge calls on a terminal configured with ZTDevice,
 * ZTNativeReader and ZTPrinter, with cards placed in slot 0 as SLE4442 images. Each test gets a
 * new CardBed and page from setUp and puts a card, or none, in the slot. It then calls read, sell,
 * issue or another bridge method, and checks both the JSON reply and what changed on the card or
 * in CardCloud's list of requests. Tests that wait on background work poll with short sleeps and
 * Pages.idle until a result appears or a bound is reached.
 */
package com.taldalin.hybrid.pos.reader;

import com.szzt.sdk.device.card.InsertedCard;
import com.taldalin.hybrid.Pages;
import com.taldalin.hybrid.activity.MainActivity;
import com.taldalin.hybrid.application.AFApplication;
import com.taldalin.hybrid.pos.device.LDDevice;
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
    /**
     * setUp rebuilds this for every test; some tests replace it with a page for another terminal.
     */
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
        // security[0] is left as it is; bytes 1 to 3 take the PSC, so "FFFFFF" gives FF FF FF.
        for (int i = 0; i < 3; i++) c.security[1 + i] = (byte) Integer.parseInt(psc.substring(2 * i, 2 * i + 2), 16);
        // CardBed emptied slot 0, so this card is the only one the reader sees.
        InsertedCard.insert(0, c);
        return c;
    }

    @Test
    public void posSetUpBuildsTheConfiguredClassesAndKeepsTheSerialNumber() throws Exception {
        // The test expects AFApplication.SN to equal this serial number once the LD device is
        // built.
        SystemInfomation.serialNo = "LD-42";
        // setUp has already built a ZTDevice; clearing it lets the LD configuration opened next
        // take its place.
        AFApplication.device = null;
        page = bed.open("LDDevice", "LDNativeReader", "LDPrinter");
        assertTrue(AFApplication.device instanceof LDDevice);
        assertTrue(AFApplication.card.getReader() instanceof LDNativeReader);
        assertEquals("LD-42", AFApplication.SN);
        assertEquals("http://127.0.0.1:" + bed.cloud.port() + "/", AFApplication.card.getCloudUrl());
    }

    @Test
    public void preludeStartBuildsThePosOfItsConfiguration() throws Exception {
        SystemInfomation.serialNo = "LD-43";
        AFApplication.device = null;
        String base = "http://127.0.0.1:" + bed.server.port();
        CardBed.set("sync_url", base);
        // PreludeActivity reads this configuration from globals.txt; its pos, device, reader and
        // printer entries decide the classes the assertions check.
        String globals = new JSONObject().put("cc_base_url", base).put("REMOTE_WWW_PREFIX", "www/").put("REMOTE_BZ_PREFIX", "")
                .put("startService", "false").put("SCREEN_ORIENTATION", "1").put("ProjectNativeMethod", Pages.BRIDGE).put("pos", "TRUE").put("cloud_url", "http://127.0.0.1:1/")
                .put("device", "com.taldalin.hybrid.pos.device.LDDevice").put("reader", "com.taldalin.hybrid.pos.reader.LDChangAnReader")
                .put("printer", "com.taldalin.hybrid.pos.printer.LDPrinter").put("cardMod", "1").toString();
        java.nio.file.Files.write(new java.io.File(page.getFilesDir(), "globals.txt").toPath(), globals.getBytes());
        org.robolectric.Robolectric.buildActivity(com.taldalin.hybrid.activity.PreludeActivity.class).setup();
        // Start-up finishes in the background, so this polls up to 200 times at 20 ms, about four
        // seconds. Each round lets the main looper run its queued work, until a device exists.
        for (int i = 0; i < 200 && AFApplication.device == null; i++) {
            Thread.sleep(20);
            Pages.idle();
        }
        assertTrue(AFApplication.device instanceof LDDevice);
        assertTrue(AFApplication.card.getReader() instanceof LDChangAnReader);
        assertEquals("LD-43", AFApplication.SN);
    }

    @Test
    public void sellThenReadShowsThePurchase() throws Exception {
        // Count 1, gas 10 and the default PSC, so the sale must unlock the card with FF FF FF.
        InsertedCard c = card4442(record(NO, 1, 10, 0), "FFFFFF");
        JSONObject before = call(page, "read", "");
        assertEquals(before.toString(), 200, before.getInt("code"));
        assertEquals(NO, before.getJSONObject("msg").getString("CardID"));
        assertEquals(10, before.getJSONObject("msg").getInt("Gas"));

        // Sells 25. The reply's Kmm is the number followed by 0002, and the read that follows
        // shows count 2.
        JSONObject sold = call(page, "sell", CardBed.purchase(NO, 25).toString());
        assertEquals(sold.toString(), 200, sold.getInt("code"));
        assertEquals(NO + "0002", sold.getJSONObject("msg").getString("Kmm"));
        assertEquals("345678", String.format("%02X%02X%02X", c.security[1], c.security[2], c.security[3]));
        // Request 0 came from the first read; request 1 is the sale, whose path begins with
        // factory, kmm 0, the number, dqdm 0 and quantity 25 from purchase.
        assertTrue(bed.cloud.requests.toString(), bed.cloud.requests.get(1).startsWith("/WriteGasCard/STANDIN/0/" + NO + "/0/25/"));

        // The argument "07" comes back as AREA, and gas is 10 + 25 = 35.
        JSONObject after = call(page, "read", "07");
        JSONObject msg = after.getJSONObject("msg");
        assertEquals(after.toString(), 2, msg.getInt("Times"));
        assertEquals(35, msg.getInt("Gas"));
        assertEquals("07", msg.getString("AREA"));
    }
    @Test
    public void readAnswersTheCodesOwnMessages() throws Exception {
        // Nothing is in the slot yet; this message is the one the later tests compare against for
        // a failed read.
        assertEquals("读卡错！", call(page, "read", "").getString("msg"));
        // A header with no record: every byte after the first eight is 0xFF.
        card4442(null, "FFFFFF");
        assertEquals("空白卡！", call(page, "read", "").getString("msg"));
        // A record whose card number is all zeros.
        card4442(record("0000000000000000", 0, 0, 0), "FFFFFF");
        assertEquals("请确认是否为燃气卡，或检查网络连接！", call(page, "read", "").getString("msg"));
        // A card type other than SLE4442; only this case also checks the code, 500.
        InsertedCard.insert(0, new InsertedCard(0x09, new byte[256]));
        JSONObject unsupported = call(page, "read", "");
        assertEquals(500, unsupported.getInt("code"));
        assertEquals("卡未插好或不支持的卡型！", unsupported.getString("msg"));
    }

    @Test
    public void readWithoutCloudAnswersTheRegistersAndTheNextReadUsesTheCloudAgain() throws Exception {
        card4442(record(NO, 3, 40, 0), "FFFFFF");
        // The extra argument turns the cloud off. msg then carries carddata as hex, beginning with
        // A213 from the first two header bytes that image writes.
        JSONObject raw = call(page, "read", "", "{\"hasCloud\":false}");
        assertTrue(raw.toString(), raw.getJSONObject("msg").getString("carddata").startsWith("A213"));
        // No request reached CardCloud; the plain read that follows shows the option does not
        // carry over to the next call.
        assertEquals(0, bed.cloud.requests.size());
        assertEquals(3, call(page, "read", "").getJSONObject("msg").getInt("Times"));
    }

    @Test
    public void readWithMdmCodeAsksGetInfoNetAndWithEncryptionTalksAes() throws Exception {
        card4442(record(NO, 4, 50, 0), "FFFFFF");
        // Options with an mdmCode; the first cloud request is expected to name getInfoNet.
        String a10 = "{\"mdmCode\":\"M9\",\"ipAddress\":\"1\",\"macAddress\":\"2\",\"terminalCode\":\"3\",\"orgUnitId\":\"4\",\"machineCode\":\"5\"}";
        JSONObject r0 = call(page, "read", "", a10);
        assertEquals(r0 + " " + bed.cloud.requests, 200, r0.getInt("code"));
        JSONObject msg = r0.getJSONObject("msg");
        assertEquals(msg.toString(), NO, msg.getString("CardID"));
        assertEquals(4, msg.getInt("Times"));
        assertTrue(bed.cloud.requests.get(0).contains("getInfoNet"));

        // CardCloud gets the same key the next read sends, so both sides use AES with it.
        bed.cloud.aesKey = "0123456789abcdef";
        JSONObject secret = call(page, "read", "", "{\"encryType\":\"AES\",\"encryKey\":\"0123456789abcdef\"}");
        assertEquals(secret.toString(), 50, secret.getJSONObject("msg").getInt("Gas"));
    }

    @Test
    public void issueWritesTheNewCardAndAnswersTheKmm() throws Exception {
        InsertedCard c = card4442(null, "FFFFFF");
        JSONObject p = new JSONObject();
        // issue takes a longer field list than purchase builds; every field starts as "0".
        for (String k : "factory kmm kzt kh dqdm yhh tm ql csql ccsql cs ljgql bkcs ljyql bjql czsx tzed sqrq cssqrq oldprice newprice sxrq sxbj klx meterid".split(" ")) p.put(k, "0");
        // cs 1 becomes the count, and ql 30 the gas, that the following read shows.
        p.put("kh", NO).put("ql", 30).put("cs", 1);
        JSONObject issued = call(page, "issue", p.toString());
        assertEquals(issued.toString(), NO + "0001", issued.getJSONObject("msg").getString("Kmm"));
        // 0x78 is the last byte of the new PSC 34 56 78.
        assertEquals(0x78, c.security[3]);
        JSONObject msg = call(page, "read", "").getJSONObject("msg");
        assertEquals(30, msg.getInt("Gas"));
        assertEquals(1, msg.getInt("Times"));
    }

    @Test
    public void hasCardAndCardWithHintRunTheAgentAndCallBack() throws Exception {
        // hasCard goes through Pages.call directly because its value is a boolean, which
        // CardBed.call would try to parse as a JSON object.
        assertEquals(false, Pages.call(page, "hasCard").getBoolean("value"));
        card4442(record(NO, 5, 60, 0), "FFFFFF");
        assertEquals(true, Pages.call(page, "hasCard").getBoolean("value"));
        // method names the bridge call to run, read with an empty string, and callback names the
        // script that receives the result.
        JSONObject jo = new JSONObject().put("callback", "shown()").put("backresult", 0)
                .put("method", "{\"name\":\"read\",\"args\":[{\"type\":\"string\",\"value\":\"\"}]}");
        Pages.call(page, "cardWithHint", jo);
        // The job runs in the background, so this polls up to 500 times at 20 ms, about ten
        // seconds, for the page's last script to start with the callback. String.valueOf turns a
        // null, from before any script has run, into the text "null".
        for (int i = 0; i < 500 && !String.valueOf(Pages.lastScript(page)).startsWith("javascript:shown("); i++) {
            Thread.sleep(20);
            Pages.idle();
        }
        String js = Pages.lastScript(page);
        // The callback receives the read result as an object literal, so count 5 from the inserted
        // record must appear in it.
        assertTrue(js, js.startsWith("javascript:shown({") && js.contains("\"Times\":5"));
    }

    @Test
    public void logPostUrlAndTerminalCodeReachTheServer() throws Exception {
        AFApplication.device = null;
        // The line reaches SyncServer in the background, so this polls up to 100 times at 20 ms
        // for it to arrive.
        Pages.call(page, "log", "card log line");
        for (int i = 0; i < 100 && bed.server.logs.isEmpty(); i++) Thread.sleep(20);
        assertTrue(bed.server.logs.toString(), bed.server.logs.get(0).contains("card log line"));

        // A local HTTP server on a free port that echoes the token request header and the query
        // string back as JSON.
        com.sun.net.httpserver.HttpServer echo = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        echo.createContext("/", ex -> {
            byte[] b = ("{\"token\":\"" + ex.getRequestHeaders().getFirst("token") + "\",\"q\":\"" + ex.getRequestURI().getQuery() + "\"}").getBytes();
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        echo.start();
        try {
            // postUrl takes the URL, a token and a JSON object of parameters; the echo shows the
            // token went out as a header and {"a":"1"} as the query a=1.
            JSONObject r = call(page, "postUrl", "http://127.0.0.1:" + echo.getAddress().getPort() + "/q", "T1", "{\"a\":\"1\"}");
            assertEquals(200, r.getInt("code"));
            assertEquals("T1", r.getJSONObject("data").getString("token"));
            assertEquals("a=1", r.getJSONObject("data").getString("q"));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            echo.stop(0);
        }
        // Reads the terminals.json that CardBed wrote under www/static, where SN-7 maps to T0007.
        assertEquals("T0007", Pages.call(page, "getTerminalCode", "terminals.json", "SN-7").getString("value"));
    }
}
