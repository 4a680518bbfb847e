/*
 * Runs the same sale and read against each reader class, on a terminal whose vendor service or SDK
 * card object holds the card, and then checks what the card itself holds. Each test builds a card
 * image (4442, 24C01, 1608, 153, M1 or CPU) and hands it to the vendor's card object. It then
 * opens a page with the matching device, reader and printer, and uses sellAndRead or direct bridge
 * and reader calls. Services are bound before the page opens so the reader can reach them; CardBed
 * supplies the cloud, the page and the image helpers.
 */
package com.taldalin.hybrid.pos.reader;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.centerm.smartpos.service.DeviceManagerService;
import com.smartpos.syncard.ISIM4442CardReaderManager;
import com.taldalin.hybrid.pos.plugin.BlueRW;
import com.taldalin.hybrid.activity.MainActivity;
import com.zacloud.deviceservice.aidl.IDeviceService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.taldalin.hybrid.pos.reader.CardBed.NO;
import static com.taldalin.hybrid.pos.reader.CardBed.call;
import static com.taldalin.hybrid.pos.reader.CardBed.image;
import static com.taldalin.hybrid.pos.reader.CardBed.record;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each reader class on its terminal's SDK stand-in: a sell of 10 on a 4442 card, then a read that shows it. */
@RunWith(RobolectricTestRunner.class)
public class CardReadersTest {
    /**
     * The PSC of a fresh 4442 card in these tests.
     */
    private static final byte[] FFFFFF = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    /**
     * The PSC a sale leaves on the card: the last six digits of NO as three bytes.
     */
    private static final byte[] NEW_PSC = {0x34, 0x56, 0x78};
    private CardBed bed;

    @Before
    public void setUp() throws Exception {
        bed = new CardBed();
    }

    @After
    public void tearDown() throws Exception {
        bed.stop();
    }

    /**
     * A 256-byte 4442 image with its record at byte 32: count 1, gas 10, money 0.
     */
    private static byte[] card() {
        return image(256, 32, record(NO, 1, 10, 0));
    }

    /**
     * Sells 10, expects a Kmm ending in 0002, then a read showing 10 + 10 = 20 gas.
     */
    private static void sellAndRead(MainActivity page) throws Exception {
        JSONObject sold = call(page, "sell", CardBed.purchase(NO, 10).toString());
        assertEquals(sold.toString(), 200, sold.getInt("code"));
        assertEquals(sold.toString(), NO + "0002", sold.getJSONObject("msg").getString("Kmm"));
        JSONObject read = call(page, "read", "");
        assertEquals(read.toString(), 20, read.getJSONObject("msg").getInt("Gas"));
    }

    /**
     * Registers service as the binder returned for an intent with this package and action, so a
     * reader that binds with that intent receives it.
     */
    private static void bind(String pkg, String action, IBinder service) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setPackage(pkg).setAction(action), new ComponentName(pkg, "Service"), service);
    }

    private DeviceManagerService centerm() {
        DeviceManagerService svc = new DeviceManagerService();
        bind("com.centerm.smartposservice", "com.centerm.smartpos.service.MANAGER_SERVICE", svc);
        // A copy is passed, so nothing the card does with its PSC bytes can change the shared
        // constant.
        svc.mem4442.insert(card(), FFFFFF.clone());
        return svc;
    }

    @Test
    public void centermNativeReader() throws Exception {
        DeviceManagerService svc = centerm();
        sellAndRead(bed.open("CTDevice", "CTNativeReader", "CTPrinter"));
        // The sale left the new PSC on the card.
        assertArrayEquals(NEW_PSC, svc.mem4442.psc);
    }

    @Test
    public void centerm4442WithOneAttemptLeftIsReadAndNoCandidateUsesItsLastAttempt() throws Exception {
        DeviceManagerService svc = centerm();
        svc.mem4442.psc = NEW_PSC.clone(); // a sold card: the cloud's candidates are FFFFFF, then 345678
        // With the counter at 2, the test expects the read to still show gas 10 and the sale to
        // fail with an Err message. The counter must stay at 2, so no PSC was tried against the
        // card.
        svc.mem4442.errorCounter = 2;
        MainActivity page = bed.open("CTDevice", "CTNativeReader", "CTPrinter");
        assertEquals(10, call(page, "read", "").getJSONObject("msg").getInt("Gas"));
        JSONObject sold = call(page, "sell", CardBed.purchase(NO, 10).toString());
        assertEquals(sold.toString(), "密码校验错！", sold.getJSONObject("msg").getString("Err"));
        assertEquals(2, svc.mem4442.errorCounter);
    }

    @Test
    public void centermChangAnReader() throws Exception {
        DeviceManagerService svc = centerm();
        MainActivity page = bed.open("CTDevice", "CTChangAnReader", "CTPrinter");
        sellAndRead(page);
        assertArrayEquals(NEW_PSC, svc.mem4442.psc);
        // With the card taken out, read gives the same message as an empty slot.
        svc.mem4442.remove();
        assertEquals("读卡错！", call(page, "read", "").getString("msg"));
    }

    private com.landicorp.android.eptapi.card.InsertedCard landi() {
        com.landicorp.android.eptapi.card.InsertedCard c = new com.landicorp.android.eptapi.card.InsertedCard(
                com.landicorp.android.eptapi.card.InsertedCard.SIM4442, card());
        // MASTERCARD is the slot CardBed empties, so this card is the only one there.
        com.landicorp.android.eptapi.card.InsertedCard.insert("MASTERCARD", c);
        return c;
    }

    @Test
    public void landiNativeReader() throws Exception {
        com.landicorp.android.eptapi.card.InsertedCard c = landi();
        sellAndRead(bed.open("LDDevice", "LDNativeReader", "LDPrinter"));
        assertArrayEquals(NEW_PSC, c.psc);
    }

    @Test
    public void landiChangAnReader() throws Exception {
        com.landicorp.android.eptapi.card.InsertedCard c = landi();
        sellAndRead(bed.open("LDDevice", "LDChangAnReader", "LDPrinter"));
        assertArrayEquals(NEW_PSC, c.psc);
    }

    @Test
    public void landi24C01CardIsSoldWithoutPassword() throws Exception {
        com.landicorp.android.eptapi.card.InsertedCard c = new com.landicorp.android.eptapi.card.InsertedCard(
                com.landicorp.android.eptapi.card.InsertedCard.AT24CXX, image(128, 32, record(NO, 1, 10, 0)));
        com.landicorp.android.eptapi.card.InsertedCard.insert("MASTERCARD", c);
        sellAndRead(bed.open("LDDevice", "LDNativeReader", "LDPrinter"));
        // Byte 45 is the low byte of the gas field, at 32 + 8 for the number + 2 for the count +
        // 3: 10 + 10 = 20.
        assertEquals(20, c.data[32 + 13]);
        // Length 1 with a two-byte buffer, so only 0x11 should land, at byte 100.
        assertTrue(new LDNativeReader().write(new Chip(Chip.CHIP_24C01), 0, 100, 1, new byte[]{0x11, 0x22}, null));
        assertTrue(new LDChangAnReader().write(new Chip(Chip.CHIP_24C01), 0, 102, 1, new byte[]{0x33, 0x44}, null));
        // Bytes 101 and 103 keep 0xFF, which shows each write stopped at its length.
        assertArrayEquals(new byte[]{0x11, (byte) 0xFF, 0x33, (byte) 0xFF}, java.util.Arrays.copyOfRange(c.data, 100, 104));
        assertTrue(new LDNativeReader().closeDevice(new Chip(Chip.CHIP_24C01)) && new LDChangAnReader().closeDevice(new Chip(Chip.CHIP_24C01)));
    }

    @Test
    public void szztChangAnReader() throws Exception {
        com.szzt.sdk.device.card.InsertedCard c = new com.szzt.sdk.device.card.InsertedCard(com.szzt.sdk.device.card.InsertedCard.SLE4442, card());
        com.szzt.sdk.device.card.InsertedCard.insert(0, c);
        sellAndRead(bed.open("ZTDevice", "ZTChangAnReader", "ZTPrinter"));
        // The last PSC byte after the sale, 0x78.
        assertEquals(0x78, c.security[3]);
    }

    @Test
    public void verifoneReader() throws Exception {
        // Every getter returns null; the card comes from ISIM4442CardReaderManager below, not from
        // these getters.
        bind("com.zacloud.deviceservice", "com.zacloud.device_service", new IDeviceService.Stub() {
            public IBinder getPinpad(int kapId) { return null; }
            public IBinder getPBOC() { return null; }
            public IBinder getPrinter() { return null; }
            public IBinder getDeviceInfo() { return null; }
            public IBinder getRFCardReader() { return null; }
            public IBinder getInsertCardReader() { return null; }
            public IBinder getMagCardReader() { return null; }
            public IBinder getScanner(int cameraId) { return null; }
            public IBinder getBeeper() { return null; }
            public IBinder getLed() { return null; }
            public IBinder getSerialPort() { return null; }
            public IBinder getSyncCardReader(Bundle param) { return null; }
        });
        // The test inserts into the instance getInstance returns and checks its psc after the
        // sale, so the reader must reach that same instance.
        ISIM4442CardReaderManager m = ISIM4442CardReaderManager.getInstance(RuntimeEnvironment.getApplication());
        m.insertCard(card(), FFFFFF);
        sellAndRead(bed.open("VerifoneDevice", "VerifoneReader", "VerifonePrint"));
        assertArrayEquals(NEW_PSC, m.psc);
    }
    @Test
    public void centerm1608IsIssuedThenSoldWithItsAreaKeys() throws Exception {
        issueThenSell1608("CTNativeReader");
    }

    @Test
    public void centermChangAn1608IsIssuedThenSoldWithItsAreaKeys() throws Exception {
        issueThenSell1608("CTChangAnReader");
    }

    /**
     * Both 1608 reader classes share this scenario: issue a card, then sell on it.
     */
    private void issueThenSell1608(String reader) throws Exception {
        DeviceManagerService svc = new DeviceManagerService();
        bind("com.centerm.smartposservice", "com.centerm.smartpos.service.MANAGER_SERVICE", svc);
        // Eight 256-byte areas holding only the header and 0xFF, and a ninth area of 128 zeros;
        // the sixteen keys below all start as FF FF FF.
        byte[][] areas = new byte[9][];
        for (int i = 0; i < 8; i++) areas[i] = image(256, 0, null);
        areas[8] = new byte[128];
        byte[][] keys = new byte[16][];
        for (int i = 0; i < 16; i++) keys[i] = FFFFFF.clone();
        svc.mem1608.insert(areas, keys);
        MainActivity page = bed.open("CTDevice", reader, "CTPrinter");
        // ulen 0, count 1 and gas 40; the reply's Kmm ends in 0001.
        JSONObject issued = call(page, "issue", new JSONObject().put("ulen", 0).put("kh", NO).put("ql", 40).put("cs", 1).toString());
        assertEquals(issued.toString(), NO + "0001", issued.getJSONObject("msg").getString("Kmm"));
        // The new PSC's last byte lands at byte 7 of area 2.
        assertEquals(0x78, areas[2][7]);
        JSONObject sold = call(page, "sell", CardBed.purchase(NO, 2).toString());
        assertEquals(sold.toString(), 200, sold.getInt("code"));
        // 40 issued plus 2 sold gives 42.
        assertEquals(42, call(page, "read", "").getJSONObject("msg").getInt("Gas"));
    }
    @Test
    public void centermM1CardIsReadWithItsSectorKeysAndSold() throws Exception {
        DeviceManagerService svc = new DeviceManagerService();
        bind("com.centerm.smartposservice", "com.centerm.smartpos.service.MANAGER_SERVICE", svc);
        // 24 blocks of 16 bytes is 384 bytes, and the record starts at 17 × 16 = 272.
        byte[] m1 = image(24 * 16, 17 * 16, record(NO, 1, 10, 0)); // the record in blocks 17-18 of sector 4
        // These six bytes start at 23 × 16 = 368, the first byte of block 23.
        System.arraycopy(new byte[]{0, 0, 0x12, 0x34, 0x56, 0x78}, 0, m1, 23 * 16, 6); // sector 5's key A
        svc.rfcard.insert(new byte[]{0x04}, 16, null);
        svc.m1card.insert(new byte[]{1, 2, 3, 4}, m1);
        MainActivity page = bed.open("CTDevice", "CTNativeReader", "CTPrinter");
        sellAndRead(page);
        // Changing the first byte of sector 5's key A makes the next read give the same message as
        // an empty slot.
        m1[23 * 16] = 0x11;
        assertEquals("读卡错！", call(page, "read", "").getString("msg"));
        Chip chip = new Chip(Chip.CHIP_m1card); // no key: sector 4's default key writes, then reads
        chip.addid = 0x10;
        // Block 0 of sector 4 is written back with its own bytes 256 to 271 at addid 0x10; both
        // this write and the read after it must return true.
        assertTrue(new CTNativeReader().write(chip, 4, 0, 16, java.util.Arrays.copyOfRange(m1, 256, 272), null));
        assertTrue(new CTNativeReader().read(chip));
    }

    @Test
    public void centerm153CardIsReadAndSoldWithItsAreaKeys() throws Exception {
        DeviceManagerService svc = new DeviceManagerService();
        bind("com.centerm.smartposservice", "com.centerm.smartpos.service.MANAGER_SERVICE", svc);
        // Six bytes written over the start of the header in a 64-byte config area.
        byte[] config = image(64, 0, "112233445566");
        // Four 64-byte areas. The record sits at offset 0 of area 0, so its gas low byte is at
        // index 13.
        byte[][] areas = {image(64, 0, record(NO, 1, 10, 0)), image(64, 0, null), image(64, 0, null), config};
        svc.mem1608.insert(areas, new byte[][]{{0x44, 0x55, 0x66}, {0x11, 0x22, 0x33}});
        MainActivity page = bed.open("CTDevice", "CTNativeReader", "CTPrinter");
        sellAndRead(page);
        // Changing password 0 makes the next sale fail with an Err message, and area 0 keeps the
        // gas of 20 from the first sale.
        svc.mem1608.passwords[0] = FFFFFF;
        JSONObject sold = call(page, "sell", CardBed.purchase(NO, 10).toString());
        assertEquals("密码校验错！", sold.getJSONObject("msg").getString("Err"));
        assertEquals(20, areas[0][13]);
        svc.mem1608.passwords[1] = FFFFFF; // area 0's read key
        // With the read key changed, read gives the same message as an empty slot.
        assertEquals("读卡错！", call(page, "read", "").getString("msg"));
    }

    @Test
    public void changAnCpuCardIsReadAndRechargedThroughItsLibrary() throws Exception {
        DeviceManagerService svc = new DeviceManagerService();
        bind("com.centerm.smartposservice", "com.centerm.smartpos.service.MANAGER_SERVICE", svc);
        // The CPU card answers every APDU with status 90 00, which means success in ISO 7816.
        svc.rfcard.insert(new byte[]{0x3B, 0x00}, 0, apdu -> new byte[]{(byte) 0x90, 0x00});
        // BlueRW.card is static; the test fills it with number CA01 and a remaining amount of 3,
        // and clears it again at the end.
        BlueRW.card = new BlueRW.Card();
        BlueRW.card.cardNum = "CA01";
        BlueRW.card.remainAmount = 3;
        BlueRW.encryptor = "enc:1";
        MainActivity page = bed.open("CTDevice", "CTChangAnReader", "CTPrinter");
        JSONObject read = call(page, "read", "");
        assertEquals(read.toString(), "CA01", read.getJSONObject("msg").getString("CardID"));
        // prmt_server matches the BlueRW.encryptor value set above.
        JSONObject p = new JSONObject().put("money", "20").put("cs", "4").put("kh", "CA01").put("klx", "1")
                .put("prmt_server", "enc:1").put("card_params", "x");
        // With 3 remaining, the sale is refused with an Err message; at 0 it goes through, and the
        // next read shows money 20.
        assertEquals("卡上有剩余气量！", call(page, "sell", p.toString()).getJSONObject("msg").getString("Err"));
        BlueRW.card.remainAmount = 0;
        assertEquals(200, call(page, "sell", p.toString()).getInt("code"));
        assertEquals(20, call(page, "read", "").getJSONObject("msg").getInt("Money"));
        BlueRW.card = null;
        // With BlueRW.card null, read gives the same message as an empty slot.
        assertEquals("读卡错！", call(page, "read", "").getString("msg"));
    }
}
