/*
 * Keeps a coarse Bluetooth state in one static int that system broadcasts update. Each constructor
 * call registers a receiver on the given context, and the receiver maps adapter, connection, bond
 * and discovery events onto the STATE_ constants through setState. getState reads the last value
 * from anywhere.
 */
package com.taldalin.hybrid.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class CheckBluetooth {

  private static final String TAG = "CheckBluetooth";

  /**
   * Static, so shared by all instances. It stays STATE_DISABLE until the first matching broadcast,
   * even when the adapter is already on.
   */
  private static int mState = CheckBluetooth.STATE_DISABLE;
  public static final int STATE_DISABLE    = -1;
  public static final int STATE_NONE       = 0;
  public static final int STATE_LISTEN     = 1;
  public static final int STATE_CONNECTING = 2;
  public static final int STATE_CONNECTED  = 3;
  /**
   * Not prefixed STATE_, but stored in mState like the other values.
   */
  public static final int DISCOVERY_FINISHED  = 4;

  /**
   * Each instance registers its own receiver, so with two instances both write the shared state on
   * every broadcast.
   */
  public CheckBluetooth(Context context){
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
    intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
    intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
    intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
          switch (action) {
            case BluetoothAdapter.ACTION_STATE_CHANGED:
              // Only turning off and off change the state; turning on and on leave the last value.
              // After switching on, the state stays STATE_DISABLE until a discovery, connection or
              // bond event.
              int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
              Log.d(TAG, "onReceive: blueState = " + blueState);
              switch (blueState) {
                case BluetoothAdapter.STATE_TURNING_OFF:
                case BluetoothAdapter.STATE_OFF:
                  setState(CheckBluetooth.STATE_DISABLE);
                  break;
              }
              break;
            case BluetoothDevice.ACTION_FOUND:
            // Discovery starting counts as STATE_LISTEN.
            case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
              setState(CheckBluetooth.STATE_LISTEN);
              break;
            // An ACL link to any device counts as connected; the device is not checked.
            case BluetoothDevice.ACTION_ACL_CONNECTED:
              setState(CheckBluetooth.STATE_CONNECTED);
              break;
            case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
              // A missing extra gives 0, which matches none of the bond cases and leaves the state
              // unchanged.
              int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0);
              switch (bondState) {
                case BluetoothDevice.BOND_BONDING:
                  setState(CheckBluetooth.STATE_CONNECTING);
                  break;
                case BluetoothDevice.BOND_BONDED:
                  setState(CheckBluetooth.STATE_CONNECTED);
                  break;
                case BluetoothDevice.BOND_NONE:
                  setState(CheckBluetooth.STATE_NONE);
                  break;
              }
              break;
            // A disconnect request is treated the same as a finished disconnect.
            case BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED:
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
              Log.d(TAG, "onReceive: action = " + action);
              setState(CheckBluetooth.STATE_NONE);
              break;
            case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
              setState(DISCOVERY_FINISHED);
              break;
          }
        }
      }
    };
    // Registered with no Handler, so onReceive runs on the main thread.
    context.registerReceiver(mReceiver, intentFilter);
  }

  /**
   * Locks the instance while mState is static, so two instances do not exclude each other. The log
   * shows each change, for example "setState() -1 -> 3" on a first connection.
   */
  public synchronized void setState(int state) {
    Log.d(TAG, "setState() " + mState + " -> " + state);
    mState = state;
  }

  /**
   * Returns the last recorded value without taking the lock.
   */
  public static int getState() {
    return mState;
  }

}
