/*
 * Drives a Bluetooth card reader behind the ICardReader interface. ScanBluetooth turns the adapter
 * on and starts a scan through a shared static BluetoothUtils. mHandler then connects to the first
 * found device whose name starts with SPP_, NEW_ or RMT_, and publishes it in the static fields
 * and in AFApplication.device. After that, getNvlChip asks the reader which card is present, and
 * read, write, verifyPwd and changePwd branch on the chip type to per-chip helpers for 4442, 102,
 * 1608, 153 and CHIP_iccard cards. All card access goes through mBluetoothUtils, so ScanBluetooth
 * must have created it before any card method runs. Replies arrive as hex text with spaces, which
 * is stripped and decoded, and writes and password checks succeed only on the reply "1".
 */
package com.taldalin.hybrid.pos.reader;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.taldalin.hybrid.application.AFApplication;
import com.taldalin.hybrid.pos.device.BlueDevice;
import com.taldalin.hybrid.util.HexDump;
import com.example.reader.BluetoothUtils;
import com.taldalin.hybrid.pos.plugin.ReadCard;

import java.util.List;

/**
 * Only the contact-card paths reach the reader; the RF and PSAM methods return empty or
 * zero-filled arrays, and hasCard returns true without asking anything.
 */
public class PrmtReader implements ICardReader {
    private static final String TAG = PrmtReader.class.getName();

    /**
     * Set together with device on the first successful connect, and the same object is stored in
     * AFApplication.device.
     */
    public static BlueDevice blueDevice;

    /**
     * While this is non-null, mHandler skips every scanned device, so a later scan never replaces
     * the connected one.
     */
    public static BluetoothDevice device;

    /**
     * Static, so every PrmtReader instance shares one reader link; a new one is built on each
     * ScanBluetooth call that gets past the adapter wait.
     */
    @SuppressLint("StaticFieldLeak")
    private static BluetoothUtils mBluetoothUtils;


    /**
     * Blocks overlapping scans; it is cleared on an adapter timeout, or once mHandler has walked a
     * device list while no GATT connection exists.
     */
    private static boolean isScan = false;


    public PrmtReader() {

    }

    /**
     * 扫描蓝牙设备
     */
    public void ScanBluetooth(Context mContext) {
        // A call made while a scan is pending returns at once and does nothing.
        if (isScan) {
            return;
        }
        isScan = true;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            // enable only starts switching the adapter on, which is why the loop below polls
            // isEnabled.
            bluetoothAdapter.enable();
        }

        // Busy-waits on the calling thread in 100 ms steps. An interrupt is only logged. An enable
        // that was refused, or started and then failed, never reports enabled: after 10 s the
        // scan is given up and may be asked for again.
        long giveUp = SystemClock.elapsedRealtime() + 10000;
        while (!bluetoothAdapter.isEnabled()) {
            if (SystemClock.elapsedRealtime() > giveUp) {
                isScan = false;
                return;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Log.e("PrmtReader", "ScanBluetooth : ", e);
            }
        }

        // BluetoothUtils is given mHandler, so scan results come back as messages on the looper of
        // the thread that constructed this PrmtReader.
        mBluetoothUtils = new BluetoothUtils();
        mBluetoothUtils.initialize(mContext, mHandler);
        mBluetoothUtils.scanBleDevice(true);

    }

    /**
     * Acts only on message code 3, which this code treats as a signal to read mLeDevices; other
     * codes are ignored.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (3 == msg.what) {
                //如果收到获取蓝牙设备的消息
                final List<BluetoothDevice> bluetoothDeviceArrayList = mBluetoothUtils.mLeDevices;
                // With a GATT connection already open the message is dropped, and the scan and
                // isScan are left as they are.
                if (null == mBluetoothUtils.mBluetoothGatt) {
                    // 如果在未连接设备前
                    for (BluetoothDevice devices : bluetoothDeviceArrayList) {
                        Log.d("PrmtReader", "name = " + devices.getName());
                        if (devices.getName() != null) {
                            if (device == null) {
                                // Name prefix filter: a device named "RMT_01" is tried, while
                                // "ABC_1" or an unnamed device is skipped. Connect returning 1
                                // counts as connected.
                                if (devices.getName().startsWith("SPP_") || devices.getName().startsWith("NEW_") || devices.getName().startsWith("RMT_")) {
                                    int connect = mBluetoothUtils.Connect(devices);
                                    Log.d("PrmtReader", "ret = " + connect);
                                    if (connect == 1) {
                                        device = devices;
                                        blueDevice = new BlueDevice(device.getName(), device.getAddress(), device);
                                        Log.d("PrmtReader", "连接蓝牙成功");
                                        Log.d("PrmtReader", "name = " + devices.getName());
                                        AFApplication.device = blueDevice;
                                        // The first device that connects ends the walk, so later
                                        // matches in the list are never tried.
                                        break;
                                    } else {
                                        device = null;
                                    }
                                }
                            }
                        }
                    }
                    // Runs after the walk whether or not anything connected, so ScanBluetooth can
                    // be called again.
                    mBluetoothUtils.scanBleDevice(false);
                    isScan = false;
                }
            }
        }
    };

    /**
     * Waits up to 10 s for the adapter, as ScanBluetooth does, and returns false on timeout. Only
     * CHIP_iccard needs a power-on, which counts as done when jcpupower_on returns 0; other types
     * return true without touching the card.
     */
    @Override
    public boolean openDevice(Chip chip) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }

        long giveUp = SystemClock.elapsedRealtime() + 10000;
        while (!bluetoothAdapter.isEnabled()) {
            if (SystemClock.elapsedRealtime() > giveUp) {
                return false;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Log.e("PrmtReader", "openDevice: ", e);
            }
        }

        if (chip.chipName == Chip.CHIP_iccard) {
            return mBluetoothUtils.jcpupower_on() == 0;
        } else {
            return true;
        }
    }

    /**
     * Powers off only CHIP_iccard cards and ignores the result, so the answer is true for every
     * chip type.
     */
    @Override
    public boolean closeDevice(Chip chip) {
        if (chip.chipName == Chip.CHIP_iccard) {
            mBluetoothUtils.jcpupower_off();
        }
        return true;
    }

    @Override
    public boolean hasCard() {
        return true;
    }

    /**
     * Fills chip.buf by chip type. 4442 fills bytes 0 to 255, and 102 fills from 0 with its
     * 178-byte read. 1608 config fills 0 to 127, zone 7 fills 128 to 383 and zone 2 fills 384 to
     * 639. 153 areas 0 to 2 fill 0 to 191 and its config fills 192 to 255. CHIP_iccard leaves buf
     * alone and only checks the reset, and unknown types return false.
     */
    @Override
    public boolean read(Chip chip) {
        CardAgent.log("read: begin");
        if (chip.chipName == Chip.CHIP_4442) {
            return read4442(2, 0, 256, chip.buf);
        } else if (chip.chipName == Chip.CHIP_102) {
            // chip.secret holds 4-hex-character candidates back to back; "AAAABBBB" tries "AAAA",
            // then "BBBB". The first one that verifies is written back to chip.secret.
            if (chip.secret != null) {
                for (int i = 0; i < chip.secret.length(); i += 4) {
                    if (chip.secret.length() > 4 && get102PwdAttemptCnt() <= 1) return false; // no guess among several keys may use the last attempt
                    String secret = chip.secret.substring(i, i + 4);
                    if (verify102Pwd(secret)) {
                        chip.secret = secret;
                        // The key was verified just above, so read102 gets a null secret; 0xB2 is
                        // 178, the byte count read102 fetches.
                        return read102(0xB2, chip.buf, null);
                    }
                }
                return false;
            } else {
                return read102(0xB2, chip.buf, null);
            }
        } else if (chip.chipName == Chip.CHIP_iccard) {
            return resetCPUCard() != null;
        } else if (chip.chipName == Chip.CHIP_1608) {
            // AT1608读取
            if (chip.secret != null) {
                CardAgent.log("read zone2 begin: begin");
                // The secret is split on "|", and the chosen element holds 6-hex-character
                // (3-byte) candidates back to back, tried in order.
                String[] kmms = chip.secret.split("\\|");
                String readPwd = get1608AreaReadPwd(2, kmms);
                if (readPwd != null) {
                    for (int i = 0; i < readPwd.length(); i += 6) {
                        String pwd = readPwd.substring(i, i + 6);
                        // Type 1 makes verify1608Pwd check password zone 2*area, which is zone 4
                        // here. The first match reads the whole zone.
                        if (verify1608Pwd((byte) 2, (byte) 1, HexDump.hexStringToByteArray(pwd))) {
                            return read1608(2, 0, chip.buf);
                        }
                    }
                    return false;
                }
                return false;
            } else if (chip.secret_1608 != null) {
                Log.d(TAG, "read1608 zone 7 begin");
                String[] kmms = chip.secret_1608.split("\\|");
                String readPwd = get1608AreaReadPwd(7, kmms);
                // A null candidate string gives a loop bound of 0, so this path ends in false.
                for (int i = 0; i < (readPwd != null ? readPwd.length() : 0); i += 6) {
                    String pwd = readPwd.substring(i, i + 6);
                    if (verify1608Pwd((byte) 7, (byte) 1, HexDump.hexStringToByteArray(pwd))) {
                        return read1608(7, 0, chip.buf);
                    }
                }
                return false;
            } else {
                Log.d(TAG, "read1608 zone config begin");
                // With no key at all, only the 128-byte config area is read into buf[0..127].
                return read1608Config(8, 0, 128, chip.buf);
            }
        } else if (chip.chipName == Chip.CHIP_153) {
            if (chip.secret == null) {
                // Without a key, only the 64-byte area 3 is read, into buf[192..255].
                return read153Config(0x03, 0, 64, chip.buf);
            } else {
                String[] kmms = chip.secret.split("\\|");
                if (0 == kmms.length) {
                    return false;
                }

                // Zone 0 selects kmms[1]; candidates go in 6-character steps as for 1608 and are
                // checked with verify153Pwd type 0.
                String readPwd = get1608AreaReadPwd(0, kmms);
                for (int i = 0; i < readPwd.length(); i += 6) {
                    String pwd = readPwd.substring(i, i + 6);
                    if (verify153Pwd((byte) 0, HexDump.hexStringToByteArray(pwd))) {
                        // The first verified candidate reads areas 0 to 2, 64 bytes each, into
                        // buf[64*j]. Any failed area read returns false, and so does no match.
                        for (int j = 0; j < 3; j++) {
                            boolean result = read153(j, 0, 64, chip.buf);
                            if (!result) {
                                return false;
                            }
                        }
                        return true;
                    }
                }

                return false;
            }
        }

        return false;
    }

    /**
     * Asks for len bytes at off, but always copies exactly 64 bytes into buf from index 192. A
     * shorter reply makes arraycopy throw, and that becomes false.
     */
    public static boolean read153Config(final int area, final int off, final int len, final byte[] buf) {
        try {
            // The reader's read takes area, a chip code, offset and length in that order; the
            // write calls below put the chip code last instead.
            String strRead = mBluetoothUtils.read(area, 0, off, len).replace(" ", "");
            byte[] data = HexDump.hexStringToByteArray(strRead);
            System.arraycopy(data, 0, buf, 192, 64);
        } catch (Exception e) {
            return false;
        }
        return true;
    }


    /**
     * Copies len bytes of the reply into buf at 64*area, so area 1 lands at 64 and area 2 at 128.
     * A reply shorter than len throws and returns false.
     */
    public static boolean read153(final int area, final int off, final int len, final byte[] buf) {
        byte[] data = null;
        try {
            String strRead = mBluetoothUtils.read(area, 0, off, len).replace(" ", "");
            data = HexDump.hexStringToByteArray(strRead);
            System.arraycopy(data, 0, buf, 64 * area, len);

        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Writes with chip code 0 and no password or attempt check; only the reply "1", after spaces
     * are removed, counts as success.
     */
    public static boolean write153(final int area, final int off, final int len, final byte[] buf) {
        try {
            String s = mBluetoothUtils.write(area, off, len, HexDump.toHexString(buf), 0).replace(" ", "");
            if ("1".equals(s)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * For 102, write102 picks the card area from offset alone. 4442 always writes area 2. 1608
     * first verifies with type 0, meaning password zone 2*unit+1; unit 2 checks zone 5. 153 writes
     * without any check, and unknown types return false.
     */
    @Override
    public boolean write(Chip chip, int unit, int offset, int len, byte[] data, byte[] password) {
        if (chip.chipName == Chip.CHIP_102) {
            return write102(unit, offset, len, data, HexDump.toHexString(password));
        } else if (chip.chipName == Chip.CHIP_4442) {
            return write4442(2, offset, len, data, HexDump.toHexString(password));
        } else if (chip.chipName == Chip.CHIP_1608) {
            if (verify1608Pwd((byte) unit, (byte) 0, password)) {
                return write1608(unit, offset, len, data);
            } else {
                return false;
            }
        }else if (chip.chipName == Chip.CHIP_153) {
            return write153(unit,offset,len,data);
        }
        return false;
    }

    /**
     * Needs at least one attempt left. A null secret or the text "null" skips verification.
     */
    public boolean write4442(int area, int off, int len, byte[] buf, String secret) {
        String result = "-1";
        if (get4442PwdAttemptCnt() <= 0) {
            return false;
        }
        if (secret != null && !secret.equals("null") && !verify4442Pwd(secret)) {
            return false;
        }

        // Lengths over 12 go as 12 bytes, then the rest in one call; len 20 is sent as 12 then 8,
        // and len 30 as 12 then 18.
        if (len > 12) {
            result = mBluetoothUtils.write(2, (byte) off, 12, HexDump.toHexString(buf, 0, 12), 2);
            if ("1".equals(result)) {
                len -= 12;
                result = mBluetoothUtils.write(2, (byte) (12 + off), len, HexDump.toHexString(buf, 12, len), 2);
            } else {
                return false;
            }
        } else {
            // Offsets of 128 or more are narrowed to a signed byte, so 200 is passed as -56; below
            // 128 the value goes unchanged.
            if (off < 128) {
                result = mBluetoothUtils.write(0x02, off, len, HexDump.toHexString(buf), 2);
            } else {
                result = mBluetoothUtils.write(0x02, (byte) off, len, HexDump.toHexString(buf), 2);
            }
        }

        return "1".equals(result);
    }

    public boolean write102(int area, int off, int len, byte[] buf, String secret) {
        String result = "-1";

        if (get102PwdAttemptCnt() <= 0) {
            return false;
        }
        if (secret != null && !secret.equals("null") && !verify102Pwd(secret)) {
            return false;
        }
        // Offsets map onto three areas. Below 22 goes to area 0. From 22 to 91 goes to area 1 at
        // off-22. Anything else goes to area 2 at off-92. A write stays in the area picked by its
        // start offset.
        if (off < 22) {
            // Chunks are 8 bytes; for example, len 20 is sent as 8, 8 and 4. The first failed chunk
            // stops the write.
            for (int i = 0; i < len; i += 8) {
                int clen = (i + 8 > len) ? (len - i) : 8;
                int coff = off + i;
                result = mBluetoothUtils.write(0x00, coff, clen, HexDump.toHexString(buf, i, clen), 3);
                if (!"1".equals(result)) {
                    return false;
                }
            }

        } else if (off >= 22 && off < 22 + 70) {
            for (int i = 0; i < len; i += 8) {
                int clen = (i + 8 > len) ? (len - i) : 8;
                int coff = off + i - 22;
                result = mBluetoothUtils.write(0x01, coff, clen, HexDump.toHexString(buf, i, clen), 3);
                if (!"1".equals(result)) {
                    return false;
                }
            }
        } else {
            for (int i = 0; i < len; i += 8) {
                int clen = (i + 8 > len) ? (len - i) : 8;
                int coff = off + i - 22 - 70;
                result = mBluetoothUtils.write(0x02, coff, clen, HexDump.toHexString(buf, i, clen), 3);
                if (!"1".equals(result)) {
                    return false;
                }
            }
        }

        // Reached when every chunk answered "1", or when len is 0; there result is still "-1", so
        // false is returned.
        return "1".equals(result);
    }

    /**
     * Splits key into fixed-size candidates, 2 bytes for 102 and 3 for 4442 and 153, and returns
     * true on the first match. 1608 checks the whole key once against zone type with type 0. Types
     * not listed return true without any check.
     */
    @Override
    public boolean verifyPwd(Chip chip, int type, byte[] key) {
        if (chip.chipName == Chip.CHIP_102) {
            for (int i = 0; i < key.length; i += 2) {
                if (key.length > 2 && get102PwdAttemptCnt() <= 1) return false; // no guess among several keys may use the last attempt
                if (verify102Pwd(HexDump.toHexString(new byte[]{key[i], key[i + 1]}))) {
                    return true;
                }
            }
            return false;
        } else if (chip.chipName == Chip.CHIP_4442) {
            for (int i = 0; i < key.length; i += 3) {
                if (key.length > 3 && get4442PwdAttemptCnt() <= 1) return false; // no guess among several keys may use the last attempt
                if (verify4442Pwd(HexDump.toHexString(new byte[]{key[i], key[i + 1], key[i + 2]}))) {
                    return true;
                }

            }
            return false;
        }else if (chip.chipName == Chip.CHIP_153) {
            for (int i = 0; i < key.length; i += 3) {
                if (verify153Pwd((byte)1,new byte[]{key[i], key[i + 1], key[i + 2]})) {
                    return true;
                }

            }
            return false;
        }else if (chip.chipName == Chip.CHIP_1608) {
            return verify1608Pwd((byte) type, (byte) 0x00, key);

        }
        return true;
    }

    /**
     * Only 102 and 4442 keys are changed; every other type reports success without writing.
     */
    @Override
    public boolean changePwd(Chip chip, int block, byte[] oldKey, byte[] newKey) {
        if (chip.chipName == Chip.CHIP_102) {
            return change102Pwd(oldKey, newKey);
        } else if (chip.chipName == Chip.CHIP_4442) {
            return change4442Pwd(oldKey, newKey);
        } else {
            return true;
        }
    }

    /**
     * Writes the 2-byte new key at offset 10 of area 0 with chip code 3. A null oldKey skips
     * verification, but an attempt must still remain.
     */
    public boolean change102Pwd(byte[] oldKey, byte[] newKey) {
        String result = "-1";

        if (get102PwdAttemptCnt() <= 0) {
            return false;
        }
        if (oldKey != null && !verify102Pwd(HexDump.toHexString(oldKey))) {
            return false;
        }
        result = mBluetoothUtils.write(0x00, 10, 2, HexDump.toHexString(newKey), 3);

        return "1".equals(result);
    }

    /**
     * Writes the 3-byte new key at offset 1 of area 0 with chip code 2. A null oldKey skips
     * verification.
     */
    public boolean change4442Pwd(byte[] oldKey, byte[] newKey) {
        String result = "-1";
        if (get4442PwdAttemptCnt() <= 0) {
            return false;
        }
        if (oldKey != null && !verify4442Pwd(HexDump.toHexString(oldKey))) {
            return false;
        }

        result = mBluetoothUtils.write(0x00, 1, 3, HexDump.toHexString(newKey), 2);
        return "1".equals(result);
    }

    /**
     * Maps the CheckCard reply to a chip type; "2", "3", "7" and "0" match the chip codes passed
     * in the 4442, 102, 1608 and 153 reader calls. Any reply not listed gives null. A missing GATT
     * callback starts a new scan, but CheckCard still runs at once.
     */
    @Override
    public Chip getNvlChip() {
        Chip chip = null;
        if (null == mBluetoothUtils.mGattCallback) {
            mBluetoothUtils.scanBleDevice(true);
        }
        String ct = mBluetoothUtils.CheckCard();
        if ("2".equals(ct)) {
            chip = new Chip(Chip.CHIP_4442);
        } else if ("3".equals(ct)) {
            chip = new Chip(Chip.CHIP_102);
        } else if ("7".equals(ct)) {
            chip = new Chip(Chip.CHIP_1608);
        } else if ("5".equals(ct)) {
            chip = new Chip(Chip.CHIP_iccard);
        } else if ("0".equals(ct)) {
            chip = new Chip(Chip.CHIP_153);
        }
        if (chip != null) {
            return chip;
        } else {
            return null;
        }
    }

    /**
     * Checks that an attempt remains but verifies no key. Reads 128 bytes at 0 and 128 at 128 from
     * area 2 and stores them back to back from buf[0]. A "-1" from either read, or an empty first
     * reply, gives false.
     */
    public boolean read4442(int zone, int off, int size, byte[] buf) {
        if (get4442PwdAttemptCnt() <= 0) {
            return false;
        }
        String result = mBluetoothUtils.read(0x02, 2, 0, 128).replaceAll(" ", "");
        Log.d("TAG", "read4442: result " + result);
        if ("-1".equals(result)) {
            return false;
        }
        String result2 = mBluetoothUtils.read(0x02, 2, 128, 128).replaceAll(" ", "");
        Log.d("TAG", "read4442: result2 " + result2);
        if ("-1".equals(result2)) {
            return false;
        }

        byte[] bt = HexDump.hexStringToByteArray(result);
        byte[] bt2 = HexDump.hexStringToByteArray(result2);

        if(bt.length > 0){
            System.arraycopy(bt, 0, buf, 0, bt.length);
            System.arraycopy(bt2, 0, buf, bt.length, bt2.length);
            return true;
        }else{
            return false;
        }


    }

    /**
     * Reads 178 bytes from offset 0 of area 0 with chip code 3, and copies the whole decoded reply
     * into buf from 0.
     */
    public boolean read102(int size, byte[] buf, String secret) {
        if (get102PwdAttemptCnt() <= 0) {
            return false;
        }
        if (secret != null && !verify102Pwd(secret)) {
            return false;
        }

        String result = mBluetoothUtils.read(0x00, 3, 0, 178).replaceAll(" ", "");
        if ("-1".equals(result)) {
            return false;
        }
        byte[] bt = HexDump.hexStringToByteArray(result);
        System.arraycopy(bt, 0, buf, 0, bt.length);

        return true;
    }

    /**
     * Reads in 32-byte pieces; size 70 is read as 32 at off, 32 at off+32 and 6 at off+64. Any
     * piece that is null or the wrong length makes the whole call return null.
     */
    public byte[] readcard(int area, int off, int size) {
        byte[] buf = new byte[size];
        if (size > 32) {
            int a = size / 32;
            int b = size % 32;

            for (int i = 0; i < a; i++) {
                byte[] bytes = null;
                bytes = mBluetoothUtils.rd_datRW(area, off + 32 * i, 32);
                if (bytes != null && bytes.length == 32) {
                    System.arraycopy(bytes, 0, buf, 0 + 32 * i, 32);
                } else {
                    return null;
                }
            }
            if (b == 0) {
                return buf;
            } else {
                byte[] bytes = mBluetoothUtils.rd_datRW(area, off + 32 * a, b);
                if (bytes != null && bytes.length == b) {
                    System.arraycopy(bytes, 0, buf, 32 * a, b);
                } else {
                    return null;
                }
            }
        } else {
            buf = mBluetoothUtils.rd_datRW(area, off, size);
            if (buf != null && buf.length == size) {
                return buf;
            } else {
                return null;
            }
        }

        return buf;
    }

    /**
     * Checks against area 0 with chip code 3; any reply but "1" counts as a mismatch.
     */
    public boolean verify102Pwd(String secret) {
        String result = mBluetoothUtils.checkPwd(0x00, secret, 3);
        return "1".equals(result);
    }

    public boolean verify4442Pwd(String secret) {
        String result = mBluetoothUtils.checkPwd(0x00, secret, 2);
        return "1".equals(result);
    }

    /**
     * Reads one byte at offset 0 of area 0 with chip code 2. A reply that is not exactly one byte
     * returns -1, which callers testing <= 0 treat as no attempts left.
     */
    public int get4442PwdAttemptCnt() {
        String result = mBluetoothUtils.read(0x00, 2, 0, 1).replaceAll(" ", "");
        Log.d("prmtreader", "get4442PwdAttemptCnt: result " + result);
        byte[] count = HexDump.hexStringToByteArray(result);
        if (count.length == 1) {
            // The count is the number of set low bits: 0x07 gives 3; 0x06, 0x05 and 0x03 give 2;
            // 0x04, 0x02 and 0x01 give 1.
            if ((count[0] & 7) == 7) {
                return 3;
            } else if (Integer.bitCount(count[0] & 7) == 2) {
                return 2;
            } else if ((count[0] & 7) != 0) {
                return 1;
            } else {
                return 0;
            }
        } else {
            return -1;
        }
    }

    /**
     * Reads the byte at offset 12 of area 0 with chip code 3. Only the high nibble matters, and
     * only F, 7, 3 and 1 give 4, 3, 2 and 1; 0x7A gives 3, while 0xB0 gives 0.
     */
    public int get102PwdAttemptCnt() {
        String result = mBluetoothUtils.read(0x00, 3, 12, 1).replaceAll(" ", "");
        byte[] count = HexDump.hexStringToByteArray(result);
        if (count.length == 1) {
            if ((count[0] & 0xf0) == 0xf0) {
                return 4;
            } else if ((count[0] & 0xf0) == 0x70) {
                return 3;
            } else if ((count[0] & 0xf0) == 0x30) {
                return 2;
            } else if ((count[0] & 0xf0) == 0x10) {
                return 1;
            } else {
                return 0;
            }
        } else {
            return -1;
        }
    }


    /**
     * On a jcpureset result of 0 this returns a fixed byte array decoded from a constant, not
     * bytes read from the card; any other result gives null.
     */
    @Override
    public byte[] resetCPUCard() {
        byte[] data = HexDump.hexStringToByteArray("3b690000574429083016101b1f");
        int ret;
        ret = mBluetoothUtils.jcpureset();
        if (ret != 0)
            return null;
        else
            return data;
    }

    @Override
    public byte[] resetRFCard() {
        return new byte[0];
    }

    @Override
    public byte[] resetPSAMCard() {
        byte[] data = new byte[8];
        return data;
    }

    @Override
    public byte[] CPUsendAPDU(byte[] APDU) {
        // APDU[2] is the payload length, and the payload starts at index 3. For example, a length
        // byte of 5 sends bytes 3 to 7. The length byte is unsigned, so 0x80 sends 128 bytes.
        byte[] apdu = new byte[APDU[2] & 0xFF];
        System.arraycopy(APDU, 3, apdu, 0, APDU[2] & 0xFF);
        String sendData = HexDump.toHexString(apdu);
        int ret;
        ReadCard readCard = new ReadCard();
        // jcpucmd fills readCard.strRecv; a result of 0 returns that reply decoded from hex, and
        // anything else returns null.
        ret = mBluetoothUtils.jcpucmd(sendData, readCard);
        if (ret != 0)
            return null;
        else
            return HexDump.hexStringToByteArray(readCard.strRecv);
    }

    @Override
    public byte[] RFsendAPDU(byte[] apdu) {
        return new byte[0];
    }

    @Override
    public byte[] PSAMsendAPDU(byte[] apdu) {
        byte[] data = new byte[8];
        return data;
    }

    /**
     * Returns kmms[2*zone+1]: zone 0 gives index 1, zone 2 gives 5 and zone 7 gives 15. A shorter
     * array throws.
     */
    private String get1608AreaReadPwd(int zone, String[] kmms) {
        int index = (zone + 1) * 2 - 1;
        return kmms[index];
    }

    public boolean verify1608Pwd(final byte area, byte type, final byte[] password) {
        try {
            // Type 0 adds 1 to 2*area, so area 2 checks zone 5 for type 0 and zone 4 for type 1.
            // The check uses chip code 7.
            int pwdZone = area * 2 + (1 - type);
            String strSW2 = mBluetoothUtils.checkPwd(pwdZone,
                    HexDump.toHexString(password), 7);

            CardAgent.log("verify1608Pwd area ： " + area + ",type = " + pwdZone + ", result = " + strSW2);
            return ("1".equals(strSW2));

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * type goes straight to checkPwd as the zone, with chip code 0; read uses type 0 and verifyPwd
     * uses type 1.
     */
    public boolean verify153Pwd(final byte type, final byte[] password) {
        try {
            String strSW2 = mBluetoothUtils.checkPwd(type, HexDump.toHexString(password), 0);
            return ("1".equals(strSW2));

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Always fetches 256 bytes as two 128-byte reads, with off moving only the first. Zone 2 goes
     * to buf[384..639] and any other area to buf[128..383]. Success depends on the first reply
     * being non-empty.
     */
    public boolean read1608(final int area, final int off, final byte[] buf) {
        try {
            String strRead1 = mBluetoothUtils.read(area, 7, off, 128).replaceAll(" ", "");
            String strRead2 = mBluetoothUtils.read(area, 7, 128, 128).replaceAll(" ", "");
            byte[] data1 = HexDump.hexStringToByteArray(strRead1);
            byte[] data2 = HexDump.hexStringToByteArray(strRead2);
            if (data1.length > 0) {
                if(area == 2){
                    System.arraycopy(data1, 0, buf, 384, 128);
                    System.arraycopy(data2, 0, buf, 512, 128);
                }else{
                    System.arraycopy(data1, 0, buf, 128, 128);
                    System.arraycopy(data2, 0, buf, 256, 128);
                }
            }
            return data1.length > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads area 8 with chip code 7 and copies 128 bytes into buf[0..127]. An empty reply gives
     * false, and a shorter one throws and also gives false.
     */
    public boolean read1608Config(final int area, final int off, final int len, final byte[] buf) {
        byte[] data = null;
        try {
            String strRead = mBluetoothUtils.read(8, 7, off, len).replaceAll(" ", "");
            data = HexDump.hexStringToByteArray(strRead);
            if (data.length > 0) {
                System.arraycopy(data, 0, buf, 0, 128);
            }
            return data.length > 0;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Uses the same 12-byte split as write4442, in the given area with chip code 7 and no attempt
     * check; len 16 goes as 12 bytes at off, then 4 at off+12.
     */
    public boolean write1608(int area, int off, int len, byte[] data) {
        String result;
        if (len > 12) {
            result = mBluetoothUtils.write(area, (byte) off, 12, HexDump.toHexString(data, 0, 12), 7);
            if ("1".equals(result)) {
                len -= 12;
                result = mBluetoothUtils.write(area, (byte) (12 + off), len, HexDump.toHexString(data, 12, len), 7);
            } else {
                return false;
            }
        } else {
            result = mBluetoothUtils.write(area, (byte) off, len, HexDump.toHexString(data), 7);
        }
        return "1".equals(result);
    }
}
