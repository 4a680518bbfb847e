/*
 * Prints JSON-described receipts on a bonded Bluetooth printer by writing raw command bytes
 * through BluetoothService. The constructor takes the default adapter and builds the service with
 * the app context and a handler that ignores its messages, so connection progress is tracked only
 * by polling getPrinterState. print drives everything. It turns the adapter on through
 * openPrinter, connects to bonded devices if not already connected, and waits out the connecting
 * state. It then writes each line object and returns a PrintAgent code. closePrinter stops the
 * service and cancels discovery.
 */
package com.taldalin.hybrid.pos.printer;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.taldalin.hybrid.activity.PreludeActivity;
import com.taldalin.hybrid.util.BluetoothService;
import com.taldalin.hybrid.util.command.PrintPicture;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import zj.com.customize.sdk.Other;

/**
 * 蓝牙打印
 */
@SuppressLint("NewApi")
public class BTPrint implements AfPrinter {

    public String bluePrefix;
    private BluetoothService mService;
    private BluetoothAdapter mBtAdapter;

    /**
     * Filled by the LE scan callback, with each device added at most once.
     */
    private ArrayList<BluetoothDevice> deviceArrayList = new ArrayList<>();


    /**
     * Messages from BluetoothService arrive here and are dropped; print polls getState instead.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    private final BluetoothAdapter.LeScanCallback callback;

    /**
     * 数值转换为指令字节
     * 
     * @param i
     * @return
     */
    public static byte translate(int i) {
        // Values 0 to 7 map to the same byte and anything else maps to 0. So translate(5) is 5,
        // while translate(10) or translate(-1) gives 0. Every command argument print passes
        // through here is limited this way.
        switch (i) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 6;
            case 7:
                return 7;
        }
        return 0;
    }

    public BTPrint() {
        callback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice bluetoothDevice, int i, byte[] bytes) {
                String name = bluetoothDevice.getName();
                Log.d("BTPrint", "onLeScan: name = " + name + ", address = " + bluetoothDevice.getAddress());
                // Only devices with a name that pass the name filter are added; the contains check
                // keeps the list free of duplicates.
                if (name != null && name.contains("") && !name.contains(" ") && !deviceArrayList.contains(bluetoothDevice)) {
                    deviceArrayList.add(bluetoothDevice);
                }
            }
        };
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        mService = new BluetoothService(PreludeActivity.context, mHandler);
    }

    @Override
    public boolean openPrinter() {
        // enable() only starts switching Bluetooth on. A false from it ends at once, while true
        // leads to polling isEnabled once a second until it reports on.
        if (!mBtAdapter.isEnabled() && !mBtAdapter.enable()) {
            return false;
        }
        // An enable that started and then failed never reports enabled: give up after 10 s.
        long giveUp = SystemClock.elapsedRealtime() + 10000;
        while (!mBtAdapter.isEnabled()) {
            if (SystemClock.elapsedRealtime() > giveUp) {
                return false;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    public Set<BluetoothDevice> getBondedDevices() {
        // Returns null when there is no adapter.
        if (mBtAdapter != null) {
            return mBtAdapter.getBondedDevices();
        }
        return null;
    }

    public void connect(BluetoothDevice device) {
        mService.connect(device);
    }


    @Override
    public int getPrinterState() {
        // Any exception from getState is swallowed and reported as 0.
        int statusCode = 0;
        try {
            statusCode = mService.getState();
        } catch (Exception e) {

        }
        return statusCode;
    }

    /**循环检测蓝牙状态直到打印完毕再退出方法
     * @param msg
     * @return 1:打印完成  返回-11 表示打印到一半异常  返回-12表示蓝牙未连接导致打印异常
     */
    @Override
    public int print(String msg) {
        // The openPrinter result is ignored; whether printing can go ahead is decided by the
        // connection checks that follow.
        openPrinter();

        Set<BluetoothDevice> devices = mBtAdapter.getBondedDevices();
        try {
            //连接状态为3,正在连接状态为2
            if (getPrinterState() != BluetoothService.STATE_CONNECTED) {
                mService.start();
                // Each bonded device gets a connect call in turn. Before each call, the loop waits
                // in 200 ms steps while an earlier attempt is still connecting.
                for (BluetoothDevice device : devices) {
                    Log.d("BTPrint", "print: " + device.getName() + device.getAddress());
                    while (true) {
                        if (getPrinterState() != BluetoothService.STATE_CONNECTING) {
                            connect(device);
                            break;
                        }
                        Thread.sleep(200);
                    }
                }
            }
            //等待连接成功
            while (getPrinterState() == BluetoothService.STATE_CONNECTING) {
                Thread.sleep(200);
            }
            //确保紧连接成功再执行打印动作
            if (getPrinterState() != BluetoothService.STATE_CONNECTED) {
                return PrintAgent.BLUETOOTH_CONNECTED_NOT_OPEN;
            }
            // msg must be a JSON array of objects, each with an int type. A parse error or a
            // missing key lands in the catch below and yields BLUETOOTH_CONNECTED_FAILURE.
            JSONArray lines = new JSONArray(msg);
            if (lines.length() > 0) {
                byte[] tail = new byte[]{};
                //循环打印
                for (int i = 0; i < lines.length(); i++) {
                    //打印状态异常时中断打印
                    if (getPrinterState() != BluetoothService.STATE_CONNECTED) {
                        return PrintAgent.BLUETOOTH_CONNECTED_NOT_OPEN;
                    }
                    // Before every object, the font-select command ESC M (0x1b 0x4d) is sent with
                    // argument 2.
                    JSONObject json = lines.getJSONObject(i);
                    //选择字体
                    mService.write(new byte[]{0x1b, 0x4d, translate(2)});
                    // Types 1 and 2 send the text without a newline; type 3 appends one.
                    if (json.getInt("type") == 1) {
                        mService.write(json.getString("text").getBytes(""));
                        mService.write(new byte[]{});
                    } else if (json.getInt("type") == 2) {
                        mService.write(json.getString("text").getBytes(""));
                        mService.write(new byte[]{});
                    } else if (json.getInt("type") == 3) {
                        String line = json.getString("text") + "\n";
                        mService.write(line.getBytes(""));
                    } else if (json.getInt("type") == 4) {
                        // Type 4 feeds paper: "pixel" sends ESC J (0x1b 0x4a) and "line" sends ESC
                        // d (0x1b 0x64), each with the value passed through translate. So 3 lines
                        // sends 0x1b 0x64 0x03, but 12 lines sends an argument of 0. Any other
                        // unit sends nothing.
                        String unit = json.getString("unit");
                        if (unit.equals("pixel")) {
                            int n = (char) json.getInt("value");
                            mService.write(new byte[]{0x1b, 0x4a, translate(n)});
                        } else if (unit.equals("line")) {
                            int n = (char) json.getInt("value");
                            mService.write(new byte[]{0x1b, 0x64, translate(n)});
                        }
                    } else if (json.getInt("type") == 5) {
                        // Type 5 prints an image file. The optional align is handled first. The
                        // decoded file is then copied into a mutable ARGB_8888 bitmap, passed to
                        // Other.createAppIconText, and converted by PrintPicture.POS_PrintBMP into
                        // bytes for the printer.
                        if (json.has("align")) {
                            String align = json.getString("align");
                            if (align.equals("center")) {
                                mService.write(new byte[]{});
                            } else if (align.equals("left")) {
                                mService.write(new byte[]{});
                            } else if (align.equals("right")) {
                                mService.write(new byte[]{});
                            }
                        }
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = false;
                        String filePath = json.getString("url");
                        // decodeFile returns null for a file it cannot decode, so copy throws and
                        // the whole print ends with BLUETOOTH_CONNECTED_FAILURE.
                        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options).copy(Bitmap.Config.ARGB_8888, true);
                        Other.createAppIconText(bitmap, "", 25, true, 200);
                        mService.write(PrintPicture.POS_PrintBMP(bitmap, 384, 0));
                    }
                }
                mService.write(tail);
            }
            //打印完成后稍等200ms再退出
            Thread.sleep(200);
        } catch (Exception e) {
            //打印过程中出现异常
            return PrintAgent.BLUETOOTH_CONNECTED_FAILURE;
        }
        // Reached only after every line is written and the 200 ms pause has passed; an empty array
        // also returns DEVICE_OK once connected.
        return PrintAgent.DEVICE_OK;
    }

    @Override
    public boolean closePrinter() {
        // Returns true in every case, regardless of what stop and cancelDiscovery do.
        if (mService != null) {
            mService.stop();
        }
        if (mBtAdapter != null) {
            mBtAdapter.cancelDiscovery();
        }
        return true;
    }
}
