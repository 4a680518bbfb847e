// Stand-in for the Bluetooth card reader SDK (com.example.reader.BluetoothUtils, used by PrmtReader): the scan
// lists the readers a test puts in nearbyDevices (then the adapter's bonded devices), Connect accepts the
// addresses in reachableAddresses, and card commands are answered from the inserted card (BluetoothUtils.card).
package com.example.reader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.os.Handler;

import com.taldalin.hybrid.pos.plugin.ReadCard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BluetoothUtils {

    /** cardKind / CheckCard codes. */
    public static final int CARD_153 = 0;
    public static final int CARD_4442 = 2;
    public static final int CARD_102 = 3;
    public static final int CARD_CPU = 5;
    public static final int CARD_1608 = 7;

    /** Readers in range, listed by scanBleDevice(true). */
    public static final List<BluetoothDevice> nearbyDevices = new ArrayList<>();
    /** Addresses of the readers that accept a connection. */
    public static final Set<String> reachableAddresses = new HashSet<>();
    /** The card in the reader; null when none is inserted. */
    public static Card card;

    public List<BluetoothDevice> mLeDevices = new ArrayList<>();
    public BluetoothGatt mBluetoothGatt;
    public BluetoothGattCallback mGattCallback;

    public boolean scanning;
    public BluetoothDevice connectedDevice;
    public boolean powered;

    private Handler handler;

    /**
     * A card image. SLE4442 (2): area 0 security memory (error counter, 3-byte PSC), area 1 protection memory,
     * area 2 main memory. AT88SC102 (3): one linear image in areas[0]; areas 0, 1, 2 start at 0, 22, 92; the
     * security code is at 10-11 and its attempt counter in the high nibble of byte 12. AT88SC1608 (7) and
     * AT88SC153 (0): areas as given, passwords by zone in passwords. CPU (5): apdu maps a command (upper-case
     * hex, no spaces) to its reply; an UPDATE BINARY (00D6) sets the reply of the matching READ BINARY.
     */
    public static class Card {
        public final int type;
        public final byte[][] areas;
        public final Map<Integer, String> passwords = new HashMap<>();
        public final Map<Integer, Integer> attemptsLeft = new HashMap<>();
        public int maxAttempts = 8;
        public final Map<String, String> apdu = new HashMap<>();

        public Card(int type, byte[]... areas) {
            this.type = type;
            this.areas = areas;
        }
    }

    public void initialize(Context context, Handler handler) {
        this.handler = handler;
        mGattCallback = new BluetoothGattCallback() {
        };
    }

    public void scanBleDevice(boolean start) {
        scanning = start;
        if (!start) {
            return;
        }
        mLeDevices.clear();
        for (BluetoothDevice device : nearbyDevices) {
            if (!mLeDevices.contains(device)) {
                mLeDevices.add(device);
            }
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.getBondedDevices() != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                if (!mLeDevices.contains(device)) {
                    mLeDevices.add(device);
                }
            }
        }
        if (handler != null) {
            handler.sendEmptyMessage(3);
        }
    }

    public int Connect(BluetoothDevice device) {
        if (device != null && reachableAddresses.contains(device.getAddress())) {
            connectedDevice = device;
            return 1;
        }
        return 0;
    }

    public String CheckCard() {
        if (card == null) {
            return "-1";
        }
        return String.valueOf(card.type);
    }

    public String read(int area, int cardKind, int offset, int len) {
        if (card == null || card.type != cardKind) {
            return "-1";
        }
        int[] at = locate(area, offset, len);
        if (at == null) {
            return "-1";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", card.areas[at[0]][at[1] + i] & 0xFF));
        }
        return sb.toString();
    }

    public byte[] rd_datRW(int area, int offset, int len) {
        if (card == null) {
            return null;
        }
        int[] at = locate(area, offset, len);
        if (at == null) {
            return null;
        }
        byte[] out = new byte[len];
        System.arraycopy(card.areas[at[0]], at[1], out, 0, len);
        return out;
    }

    public String write(int area, int offset, int len, String hex, int cardKind) {
        if (card == null || card.type != cardKind) {
            return "-1";
        }
        byte[] data = parseHex(hex);
        int[] at = locate(area, offset, len);
        if (data == null || data.length < len || at == null) {
            return "-1";
        }
        // Writes even when no checkPwd has passed, and ignores the protection memory in area 1. A
        // real SLE4442 card takes writes to main memory only after its PSC is verified. It never
        // changes a byte among 0-31 once that byte's protection bit is cleared.
        System.arraycopy(data, 0, card.areas[at[0]], at[1], len);
        return "1";
    }

    public String checkPwd(int zone, String hexPwd, int cardKind) {
        if (card == null || card.type != cardKind) {
            return "-1";
        }
        byte[] pwd = parseHex(hexPwd);
        if (cardKind == CARD_4442) {
            byte[] sec = card.areas[0];
            int counter = sec[0] & 7;
            if (counter == 0) {
                return "-1";
            }
            if (pwd != null && pwd.length == 3 && pwd[0] == sec[1] && pwd[1] == sec[2] && pwd[2] == sec[3]) {
                sec[0] = (byte) ((sec[0] & ~7) | 7);
                return "1";
            }
            // each failure clears one counter bit: 7, 6, 4, 0
            sec[0] = (byte) ((sec[0] & ~7) | (counter & (counter - 1)));
            return "0";
        } else if (cardKind == CARD_102) {
            byte[] mem = card.areas[0];
            int counter = (mem[12] >> 4) & 0x0F;
            if (counter == 0) {
                return "-1";
            }
            if (pwd != null && pwd.length == 2 && pwd[0] == mem[10] && pwd[1] == mem[11]) {
                mem[12] = (byte) (0xF0 | (mem[12] & 0x0F));
                return "1";
            }
            // each failure clears one counter bit: F, 7, 3, 1, 0
            mem[12] = (byte) (((counter >> 1) << 4) | (mem[12] & 0x0F));
            return "0";
        } else if (cardKind == CARD_1608 || cardKind == CARD_153) {
            String stored = card.passwords.get(zone);
            Integer left = card.attemptsLeft.get(zone);
            int attempts = left == null ? card.maxAttempts : left;
            if (stored == null || attempts <= 0) {
                return "-1";
            }
            if (pwd != null && Arrays.equals(pwd, parseHex(stored))) {
                card.attemptsLeft.put(zone, card.maxAttempts);
                return "1";
            }
            card.attemptsLeft.put(zone, attempts - 1);
            return "0";
        }
        return "-1";
    }

    public int jcpupower_on() {
        if (card == null || card.type != CARD_CPU) {
            return -1;
        }
        powered = true;
        return 0;
    }

    public int jcpupower_off() {
        powered = false;
        return 0;
    }

    public int jcpureset() {
        if (card == null || card.type != CARD_CPU || !powered) {
            return -1;
        }
        return 0;
    }

    public int jcpucmd(String hexApdu, ReadCard out) {
        if (card == null || card.type != CARD_CPU || !powered || hexApdu == null) {
            return -1;
        }
        String cmd = hexApdu.replace(" ", "").toUpperCase();
        if (cmd.startsWith("00D6") && cmd.length() > 10) {
            // UPDATE BINARY: the matching READ BINARY (same P1 P2, Le = Lc) answers the new data from now on
            card.apdu.put("00B0" + cmd.substring(4, 10), cmd.substring(10) + "9000");
            card.apdu.put(cmd, "9000");
        }
        String reply = card.apdu.get(cmd);
        // a command the card does not know: ISO 7816 "instruction not supported"
        out.strRecv = reply != null ? reply : "6D00";
        return 0;
    }

    /**
     * Where area/offset/len lies in the card: {index into areas, start}, or null when out of range. An offset
     * narrowed to a negative byte is taken as unsigned.
     */
    private static int[] locate(int area, int offset, int len) {
        if (offset < 0) {
            offset &= 0xFF;
        }
        int index = area;
        int start = offset;
        if (card.type == CARD_102) {
            int[] bases = {0, 22, 92};
            if (area < 0 || area >= bases.length) {
                return null;
            }
            index = 0;
            start = bases[area] + offset;
        }
        if (index < 0 || index >= card.areas.length || len < 0 || start + len > card.areas[index].length) {
            return null;
        }
        return new int[]{index, start};
    }

    private static byte[] parseHex(String hex) {
        if (hex == null) {
            return null;
        }
        hex = hex.replace(" ", "");
        if (hex.length() % 2 != 0) {
            return null;
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
