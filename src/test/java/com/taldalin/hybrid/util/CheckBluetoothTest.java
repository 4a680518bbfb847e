/*
 * Checks that, with the main page open, CheckBluetooth's static state follows each Bluetooth
 * adapter and device broadcast the application receives. Every step sends one broadcast through
 * after and compares the state read back with the expected constant. The steps share that one
 * static state and run in a fixed order, so each expectation depends on the state the step before
 * left; reordering or dropping a step can change what later lines see.
 */
package com.taldalin.hybrid.util;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.taldalin.hybrid.Pages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CheckBluetoothTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void mainPageFollowsAdapterAndBondBroadcasts() throws Exception {
        Pages.openMain();
        assertEquals(CheckBluetooth.STATE_LISTEN, after(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED)));
        assertEquals(CheckBluetooth.DISCOVERY_FINISHED, after(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)));
        assertEquals(CheckBluetooth.STATE_CONNECTED, after(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)));
        // Bond broadcasts are told apart only by EXTRA_BOND_STATE: bonding maps to connecting,
        // bonded to connected, and none to none.
        assertEquals(CheckBluetooth.STATE_CONNECTING, after(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDING)));
        assertEquals(CheckBluetooth.STATE_CONNECTED, after(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)));
        assertEquals(CheckBluetooth.STATE_NONE, after(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)));
        // Puts the state back to connected, so the next assertion shows the disconnect request
        // moving it from connected to none rather than leaving it at none.
        after(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        assertEquals(CheckBluetooth.STATE_NONE, after(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)));
        // The state is already none at this point, so this only checks that an adapter turning on
        // leaves it there; turning off then moves it to disable.
        assertEquals(CheckBluetooth.STATE_NONE, after(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON)));
        assertEquals(CheckBluetooth.STATE_DISABLE, after(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF)));
    }

    /**
     * Sends the broadcast to the whole application and calls Pages.idle before reading, so each
     * assertion sees the state after that single broadcast.
     */
    private int after(Intent broadcast) {
        app.sendBroadcast(broadcast);
        Pages.idle();
        return CheckBluetooth.getState();
    }
}
