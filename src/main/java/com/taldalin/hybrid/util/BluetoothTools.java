/*
 * Bridges Bluetooth Low Energy to a WebView page: scanBle finds devices, connectBle opens one GATT
 * connection, writeBle sends hex data and unconnectBle closes it. Every result reaches the page as
 * a call to HostApp.__callback__(tag, text) posted to the UI thread. Scan hits send the device
 * name and address; connection changes, write results and notified data use the tags CONN, WRITE
 * and BACK. The static fields are shared state: scanBle stores the WebView that connectBle and all
 * callbacks use, so a scan call must come first. writeBle works only after connectBle's service
 * discovery has set the write characteristic.
 */
package com.taldalin.hybrid.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.tencent.smtt.sdk.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 用于BLE蓝牙设备的连接
 */
@RequiresApi(api = 18)
public class BluetoothTools {

  /**
   * Default adapter fetched once when the class loads; every method uses it.
   */
  @SuppressLint("StaticFieldLeak")
  private static final BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
  /**
   * Set by each scanBle call that gets past the enable wait; all page callbacks go through it and
   * connectBle takes its context.
   */
  private static WebView webView;
  /**
   * Devices already reported in the current scan; each scanBle call replaces it with an empty
   * list, so a new scan reports every device again.
   */
  private static List<BluetoothDevice> bleDevices;
  /**
   * The single GATT connection, null at first and after unconnectBle. While it is non-null,
   * connectBle reconnects it and ignores the new address and UUIDs, since the callback keeps those
   * of the first call.
   */
  private static BluetoothGatt mGatt;
  /**
   * Set by onServicesDiscovered from WUUID and null until then; writeBle sends through it.
   */
  private static BluetoothGattCharacteristic WCharacter;//写特征
  private static BluetoothGattCharacteristic RCharacter;//读特征

  /**
   * 扫描周围的蓝牙设备
   **/
  public static void scanBle(WebView webView, final boolean isScan, String uuid, long scanTime) {
    // An adapter that is already on skips enable(). A false result from enable() means the request
    // was refused, and the call returns before storing the WebView or clearing the device list.
    if (!mBtAdapter.isEnabled() && !mBtAdapter.enable()) {
      return;
    }
    // This blocks the calling thread until the adapter reports enabled, polling every 100 ms. A
    // refused enable, an interrupt, or an enable that started and then failed (the adapter is
    // still not enabled after 10 s) ends the call without scanning.
    long giveUp = SystemClock.elapsedRealtime() + 10000;
    while (!mBtAdapter.isEnabled()) {
      if (SystemClock.elapsedRealtime() > giveUp) {
        return;
      }
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        Log.e("PrmtReader", "ScanBluetooth : ", e);
        return;
      }
    }
    BluetoothTools.webView = webView;
    BluetoothTools.bleDevices = new ArrayList<>();
    if (isScan) {
      // new Handler() binds to the calling thread's Looper, so scanBle must run on a thread that
      // has one. The stop is queued before the scan starts; scanTime is in seconds, so 10 stops
      // the scan 10000 ms later.
      new Handler().postDelayed(new Runnable() {
        public void run() {
          mBtAdapter.stopLeScan(mLeScanCallback);
        }
      }, scanTime * 1000);
      // A null array scans with no service filter. A list such as "a,b" is split on commas without
      // trimming, so an entry with spaces or a bad format makes UUID.fromString throw after the
      // stop timer is already posted.
      UUID[] uuids = null;
      if (uuid != null) {
        String[] ids = uuid.split(",");
        uuids = new UUID[ids.length];
        for (int i = 0; i < ids.length; i++) {
          uuids[i] = UUID.fromString(ids[i]);
        }
      }
      mBtAdapter.startLeScan(uuids, mLeScanCallback);
    } else {
      mBtAdapter.stopLeScan(mLeScanCallback);
    }
  }

  /**
   * 转义字符串，使其可安全放入JS双引号字符串中
   **/
  private static String jsEscape(String s) {
    if (s == null) {
      return null;
    }
    // Backslashes are doubled first so that the backslashes added by the later replacements are
    // not doubled again; a name a"b becomes a\"b inside the JS string.
    return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
  }

  /**
   * Runs for each advertisement seen. contains relies on BluetoothDevice equality, which compares
   * addresses, so each address is reported once per scan.
   */
  private final static BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
      if (!bleDevices.contains(device)) {
        bleDevices.add(device);
        ((Activity) webView.getContext()).runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // A device without a name passes null through jsEscape, and String.format writes it as
            // the text "null". The address is not escaped.
            CommUtil.evaluateJavascript(webView, String.format("javascript:HostApp.__callback__(\"%s\",\"%s\");", jsEscape(device.getName()), device.getAddress()));
          }
        });
      }
    }
  };

  /**
   * 蓝牙连接
   **/
  public static void connectBle(String address, final String WUUID, final String RUUID) {
    // A running scan is stopped before connecting.
    mBtAdapter.stopLeScan(mLeScanCallback);
    BluetoothDevice mCurDevice = mBtAdapter.getRemoteDevice(address);
    if (mGatt == null) {
      // autoConnect false makes one direct connection attempt. This callback keeps the WUUID and
      // RUUID of this call for as long as mGatt lives.
      mGatt = mCurDevice.connectGatt(webView.getContext(), false, new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
          // Other states, such as connecting or disconnecting, send nothing to the page.
          switch (newState) {
            case BluetoothProfile.STATE_CONNECTED:
              ((Activity) webView.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  CommUtil.evaluateJavascript(webView, String.format("javascript:HostApp.__callback__(\"%s\",\"%s\");", "CONN", "蓝牙已连接"));
                }
              });
              // Services are discovered only after the link is up. onServicesDiscovered sets the
              // characteristics that writeBle needs.
              gatt.discoverServices();
              break;
            // mGatt is kept after a disconnect, so the next connectBle takes the reconnect path.
            case BluetoothProfile.STATE_DISCONNECTED:
              ((Activity) webView.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  CommUtil.evaluateJavascript(webView, String.format("javascript:HostApp.__callback__(\"%s\",\"%s\");", "CONN", "蓝牙已断开"));
                }
              });
              break;
          }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
          // A failed discovery leaves both characteristics as they were.
          if (status == BluetoothGatt.GATT_SUCCESS) {
            List<BluetoothGattService> bgss = gatt.getServices();
            for (BluetoothGattService bgs : bgss) {
              // WCharacter is overwritten for each service until one holds WUUID, so it ends null
              // when no service has it.
              WCharacter = bgs.getCharacteristic(UUID.fromString(WUUID));
              if (WCharacter != null) {
                break;
              }
            }
            // With a null RUUID no notifications are enabled and no BACK data arrives.
            if (RUUID != null) {
              for (BluetoothGattService bgs : bgss) {
                RCharacter = bgs.getCharacteristic(UUID.fromString(RUUID));
                if (RCharacter != null) {
                  // Notifications are enabled locally and then on the client configuration
                  // descriptor (0x2902) of the read characteristic, the one GATT write issued
                  // here. The search stops at the first service holding RUUID.
                  boolean isEnableNotification = gatt.setCharacteristicNotification(RCharacter, true);
                  if (isEnableNotification) {
                    List<BluetoothGattDescriptor> descriptorList = RCharacter.getDescriptors();
                    if (descriptorList != null && descriptorList.size() > 0) {
                      for (BluetoothGattDescriptor descriptor : descriptorList) {
                        if (!UUID.fromString("00002902-0000-1000-8000-00805f9b34fb").equals(descriptor.getUuid())) {
                          continue;
                        }
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                      }
                    }
                  }
                  break;
                }
              }
            }
          }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
          // The sent value is logged as hex for every write result.
          final String message = HexDump.toHexString(characteristic.getValue());
          Log.e("onCharacteristicWrite中", message);
          // Statuses other than these three are only logged, and the page gets no WRITE callback.
          if (BluetoothGatt.GATT_SUCCESS == status) {
            Log.e("onCharacteristicWrite中", "发送成功");
            ((Activity) webView.getContext()).runOnUiThread(new Runnable() {
              @Override
              public void run() {
                CommUtil.evaluateJavascript(webView, String.format("javascript:HostApp.__callback__(\"%s\",\"%s\");", "WRITE", "发送成功"));
              }
            });
          } else if (BluetoothGatt.GATT_FAILURE == status) {
            Log.e("onCharacteristicWrite中", "发送失败");
            ((Activity) webView.getContext()).runOnUiThread(new Runnable() {
              @Override
              public void run() {
                CommUtil.evaluateJavascript(webView, String.format("javascript:HostApp.__callback__(\"%s\",\"%s\");", "WRITE", "发送失败"));
              }
            });
          } else if (BluetoothGatt.GATT_WRITE_NOT_PERMITTED == status) {
            Log.e("onCharacteristicWrite中", "无权限");
            ((Activity) webView.getContext()).runOnUiThread(new Runnable() {
              @Override
              public void run() {
                CommUtil.evaluateJavascript(webView, String.format("javascript:HostApp.__callback__(\"%s\",\"%s\");", "WRITE", "无权限"));
              }
            });
          }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
          // Notified bytes are turned into a hex string on the callback thread and handed to the
          // UI thread, which sends it with the tag BACK.
          final String message = HexDump.toHexString(characteristic.getValue());
          Log.e("onCharacteristicRead中", message);
          ((Activity) webView.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
              CommUtil.evaluateJavascript(webView, String.format("javascript:HostApp.__callback__(\"%s\",\"%s\");", "BACK", message));
            }
          });
        }
      });
    } else {
      // Reconnect path: address, WUUID and RUUID are not used here, and discovery is requested
      // right away on the same object.
      mGatt.connect();
      mGatt.discoverServices();
    }
  }

  /**
   * 蓝牙发送数据
   **/
  public static void writeBle(String data) {
    // data is a hex string converted by HexDump. WCharacter and mGatt are set only by connectBle
    // and its service discovery, so this call must come after both; the outcome arrives later
    // through onCharacteristicWrite as a WRITE callback.
    WCharacter.setValue(HexDump.hexStringToByteArray(data));
    mGatt.writeCharacteristic(WCharacter);
  }

  /**
   * disconnect then close releases the connection. Clearing mGatt makes the next connectBle open a
   * new one with its own address and UUIDs. The characteristic fields are left as they were.
   */
  public static void unconnectBle(WebView webView) {
    if (mGatt != null) {
      mGatt.disconnect();
      mGatt.close();
      mGatt = null;
    }
  }
}
