/*
 * Tests of the Bluetooth card reader path: the page searches nearby devices, PrmtReader connects
 * to one, and sell, read and issue calls then drive a card held in BluetoothUtils.card. Each test
 * builds that card (4442, 153, 1608, 102 or CPU) after connecting, so the reader works on the card
 * set last. A CardBed opened in setUp provides the page and a cloud whose requests can be read,
 * and is stopped after each test. Slow Bluetooth steps are wrapped in 20-second or 5-second limits
 * so a hang fails the test instead of blocking it.
 */
package com.taldalin.hybrid.pos.reader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.example.reader.BluetoothUtils;
import com.taldalin.hybrid.Pages;
import com.taldalin.hybrid.activity.MainActivity;
import com.taldalin.hybrid.application.AFApplication;

import com.taldalin.hybrid.util.BluetoothToolsTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.taldalin.hybrid.pos.reader.CardBed.NO;
import static com.taldalin.hybrid.pos.reader.CardBed.call;
import static com.taldalin.hybrid.pos.reader.CardBed.record;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Bluetooth card reader (bluetooth "true", PrmtReader over the BluetoothUtils stand-in) and CPU cards through the relay. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothCardTest {
    private CardBed bed;
    private MainActivity page;

    @Before
    public void setUp() throws Exception {
        bed = new CardBed();
        // No device class is given: the reader is PrmtReader and the printer BTPrint.
        page = bed.open(null, "PrmtReader", "BTPrint");
    }

    @After
    public void tearDown() throws Exception {
        bed.stop();
    }

    /**
     * Adds a named device to the nearby list; only reachable ones are added to the reachable
     * addresses as well.
     */
    private void reader(String name, String address, boolean reachable) {
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(d).setName(name);
        BluetoothUtils.nearbyDevices.add(d);
        if (reachable) BluetoothUtils.reachableAddresses.add(address);
    }

    /**
     * Of the three devices, HEADSET is reachable but not an RMT name and SPP_GAS is unreachable,
     * so the search must pick RMT_GAS at address :03. The connected device is also published as
     * AFApplication.device.
     */
    private void connect() throws Exception {
        reader("HEADSET", "00:11:22:33:44:01", true);
        reader("SPP_GAS", "00:11:22:33:44:02", false);
        reader("RMT_GAS", "00:11:22:33:44:03", true);
        assertEquals(false, Pages.call(page, "isConnect").getBoolean("value"));
        Pages.call(page, "searchPRMT");
        assertEquals(true, Pages.call(page, "isConnect").getBoolean("value"));
        assertEquals("00:11:22:33:44:03", PrmtReader.device.getAddress());
        assertEquals(PrmtReader.blueDevice, AFApplication.device);
    }

    @Test
    public void searchConnectsAnRmtReaderAndSellThenReadRunThroughIt() throws Exception {
        connect();
        byte[] main = CardBed.image(256, 32, record(NO, 1, 10, 0));
        BluetoothUtils.card = new BluetoothUtils.Card(BluetoothUtils.CARD_4442, new byte[]{7, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF}, new byte[4], main);
        // Starting from gas 10 and times 1, a sale of 15 gives gas 25, times 2 and a Kmm ending in
        // "0002".
        JSONObject sold = call(page, "sell", CardBed.purchase(NO, 15).toString());
        assertEquals(sold.toString(), NO + "0002", sold.getJSONObject("msg").getString("Kmm"));
        // The sale also rewrites byte 3 of the card's first area.
        assertEquals(0x78, BluetoothUtils.card.areas[0][3]);
        JSONObject msg = call(page, "read", "").getJSONObject("msg");
        assertEquals(msg.toString(), 25, msg.getInt("Gas"));
        assertEquals(2, msg.getInt("Times"));
    }

    @Test
    public void a153CardIsReadAndSoldWithItsZoneKeys() throws Exception {
        connect();
        BluetoothUtils.card = new BluetoothUtils.Card(BluetoothUtils.CARD_153, CardBed.image(64, 0, record(NO, 1, 10, 0)),
                CardBed.image(64, 0, null), CardBed.image(64, 0, null), CardBed.image(64, 0, "112233445566"));
        // Zone 0 holds the read key and zone 1 the write key. The sale must unlock both to write
        // the new gas of 25 into byte 13.
        BluetoothUtils.card.passwords.put(0, "112233"); // read key
        BluetoothUtils.card.passwords.put(1, "445566"); // write key
        JSONObject sold = call(page, "sell", CardBed.purchase(NO, 15).toString());
        assertEquals(sold.toString(), NO + "0002", sold.getJSONObject("msg").getString("Kmm"));
        assertEquals(25, BluetoothUtils.card.areas[0][13]);
        assertEquals(25, call(page, "read", "").getJSONObject("msg").getInt("Gas"));
        // Changing the read key makes the next read fail with the read-error message.
        BluetoothUtils.card.passwords.put(0, "FFFFFF");
        assertEquals("读卡错！", call(page, "read", "").getString("msg"));
    }

    @Test
    public void a1608CardIsIssuedThenSoldWithItsZoneKeys() throws Exception {
        connect();
        // Eight 256-byte user areas plus one 128-byte area, with all 16 zone keys set to "FFFFFF".
        byte[][] areas = new byte[9][];
        for (int i = 0; i < 8; i++) areas[i] = CardBed.image(256, 0, null);
        areas[8] = new byte[128];
        BluetoothUtils.card = new BluetoothUtils.Card(BluetoothUtils.CARD_1608, areas);
        for (int zone = 0; zone < 16; zone++) BluetoothUtils.card.passwords.put(zone, "FFFFFF");
        JSONObject issued = call(page, "issue", new JSONObject().put("ulen", 0).put("kh", NO).put("ql", 40).put("cs", 1).toString());
        assertEquals(issued.toString(), NO + "0001", issued.getJSONObject("msg").getString("Kmm"));
        JSONObject sold = call(page, "sell", CardBed.purchase(NO, 2).toString());
        assertEquals(sold.toString(), 200, sold.getInt("code"));
        // Issued with 40 and then sold 2, the card reads back gas 42.
        assertEquals(42, call(page, "read", "").getJSONObject("msg").getInt("Gas"));
    }

    @Test
    public void cpuCardIsDrivenByTheCloudThroughTheRelay() throws Exception {
        connect();
        BluetoothUtils.card = new BluetoothUtils.Card(BluetoothUtils.CARD_CPU);
        // The card answers this one read command with the record followed by "9000"; the cloud
        // relay drives the rest.
        BluetoothUtils.card.apdu.put("00B0950012", record(NO, 6, 70, 900) + "9000");
        JSONObject read = call(page, "read", "");
        assertEquals(read.toString(), 6, read.getJSONObject("msg").getInt("Times"));
        assertTrue(bed.cloud.requests.get(0).contains("\"GUID\""));

        JSONObject p = CardBed.purchase(NO, 5).put("money", 300);
        // From times 6, gas 70 and money 900, a sale of 5 for 300 gives Kmm "0007", gas 75 and
        // money 1200.
        assertEquals(NO + "0007", call(page, "sell", p.toString()).getJSONObject("msg").getString("Kmm"));
        JSONObject msg = call(page, "read", "").getJSONObject("msg");
        assertEquals(75, msg.getInt("Gas"));
        assertEquals(1200, msg.getInt("Money"));

        PrmtReader reader = new PrmtReader();
        reader.openDevice(new Chip(Chip.CHIP_iccard));
        // With 3 header bytes and a 128-byte body, the length byte at index 2 is 0x80. The reader
        // must answer this frame with 6D 00.
        byte[] frame = new byte[3 + 128]; // a 128-byte command: its length byte is 0x80
        frame[2] = (byte) 0x80;
        assertArrayEquals(new byte[]{0x6D, 0x00}, reader.CPUsendAPDU(frame));
    }

    @Test
    public void theRelayEndsWhenTheServerClosesAndOpeningTurnsBluetoothOn() throws Exception {
        // Port 0 takes any free port. The server accepts the relay and closes at once, and the
        // relay thread must then end within 5 seconds.
        try (java.net.ServerSocket server = new java.net.ServerSocket(0)) {
            CPUSocket relay = new CPUSocket(new JSONObject().put("GUID", "G").put("socket_url", "127.0.0.1:" + server.getLocalPort()).toString());
            relay.start();
            server.accept().close();
            relay.join(5000);
            assertFalse(relay.isAlive());
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        PrmtReader reader = new PrmtReader();
        // Opening runs on a daemon thread with a 5-second join, so a hang cannot hold up the test
        // run, and it must switch the disabled adapter on.
        Thread open = new Thread(() -> reader.openDevice(new Chip(Chip.CHIP_4442)));
        open.setDaemon(true);
        open.start();
        open.join(5000);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void issuingA102CardWritesFromArea1OnAndChangesItsCode() throws Exception {
        connect();
        // A 178-byte card with bytes 10 and 11 set to F0 before issuing. Issuing must change them
        // to 56 78 and write 0x12 at offset 26.
        byte[] mem = CardBed.image(178, 22, null);
        mem[10] = (byte) 0xF0;
        mem[11] = (byte) 0xF0;
        BluetoothUtils.card = new BluetoothUtils.Card(BluetoothUtils.CARD_102, mem);
        JSONObject issued = call(page, "issue", new JSONObject().put("ulen", 0).put("kh", NO).put("ql", 8).put("cs", 1).toString());
        assertEquals(issued.toString(), 200, issued.getInt("code"));
        assertEquals("5678", String.format("%02X%02X", mem[10], mem[11]));
        assertEquals(0x12, mem[22 + 4]);
        JSONObject msg = call(page, "read", "").getJSONObject("msg");
        assertEquals(msg.toString(), NO, msg.getString("CardID"));
        assertEquals(8, msg.getInt("Gas"));
        // The card is cut to 100 bytes, so any read past that fails and the page reports the
        // read-error message.
        BluetoothUtils.card = new BluetoothUtils.Card(BluetoothUtils.CARD_102, java.util.Arrays.copyOf(mem, 100)); // reads past 100 fail
        assertEquals("读卡错！", call(page, "read", "").getString("msg"));
    }

    @Test
    public void searchAndOpeningEndWhenEnablingStartsAndThenFails() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        String search = new JSONObject().put("name", "searchPRMT").put("args", new JSONArray()).toString();
        // With the adapter off, both the search and opening must end within 20 seconds, and
        // opening must report false.
        assertTrue(BluetoothToolsTest.endsWithin20s(() -> page.dispatch(search)));
        PrmtReader reader = new PrmtReader();
        boolean[] opened = {true};
        assertTrue(BluetoothToolsTest.endsWithin20s(() -> opened[0] = reader.openDevice(new Chip(Chip.CHIP_4442))));
        assertFalse(opened[0]);
        // Once the adapter is on again, connect shows that a later search still works after the
        // earlier one was given up.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        connect(); // the search that was given up can be asked for again
    }
}
