/*
 * Sets up a fresh fixture for each card reader test. It starts a CardCloud and a SyncServer backed
 * by a new temporary data directory, and clears the static state of the application, the readers
 * and the inserted-card slots. Its helpers open a main page configured through shared preferences,
 * make bridge calls, and build card images and purchase objects. A test creates one bed, opens a
 * page through it, and must call stop afterwards so both servers shut down.
 */
package com.taldalin.hybrid.pos.reader;

import com.example.reader.BluetoothUtils;
import com.taldalin.hybrid.Pages;
import com.taldalin.hybrid.activity.MainActivity;
import com.taldalin.hybrid.activity.PreludeActivity;
import com.taldalin.hybrid.application.AFApplication;
import com.taldalin.hybrid.util.CommUtil;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import standin.CardCloud;
import standin.SyncServer;

/** Test bed: the stand-in card cloud, a business server for logs, and a terminal configured as its user sets it up. */
public class CardBed {
    /**
     * Sixteen hex digits, so a record that starts with this number fills eight card bytes before
     * its count field.
     */
    public static final String NO = "0000000012345678";
    public final CardCloud cloud;
    public final SyncServer server;

    public CardBed() throws Exception {
        // The two zeros are passed as they stand; open reads the ports the cloud really uses back
        // through port() and relayPort().
        cloud = new CardCloud(0, 0);
        // Each bed gets a new temporary directory, so files written for one test never reach the
        // next.
        File data = Files.createTempDirectory("bz").toFile();
        new File(data, "www/static").mkdirs();
        // The getTerminalCode check in CardJobsTest reads this mapping and expects SN-7 to give
        // T0007.
        Files.write(new File(data, "www/static/terminals.json").toPath(), "{\"SN-7\":\"T0007\"}".getBytes());
        Files.write(new File(data, "version.json").toPath(), "1".getBytes());
        server = new SyncServer(0, data, "bz/");
        // These fields are static and outlive a single test, so each bed clears them before any
        // page is opened; otherwise a device, reader or card from an earlier test would carry
        // over.
        AFApplication.card = null;
        AFApplication.device = null;
        AFApplication.printer = null;
        AFApplication.SN = "";
        PrmtReader.device = null;
        PrmtReader.blueDevice = null;
        BluetoothUtils.card = null;
        BluetoothUtils.nearbyDevices.clear();
        BluetoothUtils.reachableAddresses.clear();
        // Empties the two slots the tests insert cards into, slot 0 and "MASTERCARD", so a read
        // before any insert finds no card.
        com.szzt.sdk.device.card.InsertedCard.remove(0);
        com.landicorp.android.eptapi.card.InsertedCard.remove("MASTERCARD");
        PreludeActivity.context = RuntimeEnvironment.getApplication();
    }

    public void stop() throws Exception {
        cloud.stop();
        server.stop();
    }

    /** The main page of a terminal whose configuration names these classes (pos "true"; bluetooth when device is null). */
    public MainActivity open(String device, String reader, String printer) {
        set("pos", device == null ? "false" : "true");
        set("bluetooth", device == null ? "true" : "false");
        set("cloud_url", "http://127.0.0.1:" + cloud.port() + "/");
        set("socket_url", "127.0.0.1:" + cloud.relayPort());
        set("cc_base_url", "http://127.0.0.1:" + server.port());
        set("REMOTE_WWW_PREFIX", "www/");
        set("device", device == null ? "" : "com.taldalin.hybrid.pos.device." + device);
        set("reader", "com.taldalin.hybrid.pos.reader." + reader);
        set("printer", "com.taldalin.hybrid.pos.printer." + printer);
        if (device == null) {
            // as PreludeActivity's start does before MainActivity.onCreate
            try {
                AFApplication.initPos(RuntimeEnvironment.getApplication());
            } catch (Exception e) {
                // Any start-up failure is rethrown as AssertionError, so the test fails with the
                // original exception as its cause.
                throw new AssertionError(e);
            }
        }
        // Every preference above is written before the page is opened, so the page starts with
        // this configuration.
        return Pages.openMain().get();
    }

    public static void set(String key, String value) {
        CommUtil.setSharedPreference(RuntimeEnvironment.getApplication(), key, value);
    }

    /** A bridge call's value as JSON. */
    public static JSONObject call(MainActivity page, String name, Object... args) throws Exception {
        // The reply carries ok and value; a false ok fails the test, with the whole reply as the
        // message.
        JSONObject reply = Pages.call(page, name, args);
        if (!reply.getBoolean("ok")) throw new AssertionError(reply.toString());
        Object v = reply.get("value");
        // The value may come back as an object or as its JSON text; the text form is parsed, so a
        // value that is not a JSON object, such as a boolean, raises JSONException.
        return v instanceof JSONObject ? (JSONObject) v : new JSONObject(String.valueOf(v));
    }

    /** A gas-card record (see CardCloud): number, count, gas, money. */
    public static String record(String no, int times, int gas, int money) {
        // Example: record(NO, 1, 10, 0) appends 0001, 0000000A and 00000000, giving 36 hex digits,
        // which is 18 bytes: 8 for the number, 2 for the count, 4 for gas and 4 for money.
        return no + String.format("%04X%08X%08X", times, gas, money);
    }

    /** Card bytes of size n, 0xFF but for the 4442 header and the record at off. */
    public static byte[] image(int n, int off, String record) {
        byte[] b = new byte[n];
        // Bytes that are not written later read as 0xFF.
        java.util.Arrays.fill(b, (byte) 0xFF);
        byte[] header = {(byte) 0xA2, 0x13, 0x10, (byte) 0x91, 0x46, 0x0B, (byte) 0x81, 0x15}; // a 4442's answer to reset
        System.arraycopy(header, 0, b, 0, header.length);
        if (record != null) {
            // Two hex digits make one byte, stored from off onwards; an off of 0 overwrites the
            // header, and off plus half the record length must stay within n. A null record leaves
            // only the header, which the tests use as a blank card.
            for (int i = 0; i < record.length() / 2; i++) b[off + i] = (byte) Integer.parseInt(record.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /** The purchase the page sends: every field of the WriteGasCard path. */
    public static JSONObject purchase(String kh, int ql) throws Exception {
        JSONObject p = new JSONObject();
        // Every field starts as "0". The first five, in order, are the ones
        // sellThenReadShowsThePurchase expects in the WriteGasCard path: factory, kmm, kh, dqdm
        // and ql.
        for (String k : "factory kmm kh dqdm ql csql ccsql cs ljgql bjql czsx tzed sqrq cssqrq oldprice newprice sxrq sxbj".split(" ")) p.put(k, "0");
        // put returns the same object, so this chain overrides three fields and returns p; ql goes
        // in as a number, not a string.
        return p.put("factory", "STANDIN").put("kh", kh).put("ql", ql);
    }
}
