/*
 * Holds a Bluetooth device with its name and address, and maps the Device contract onto them: the
 * serial number and the address both come from the stored address, while the IP getter returns the
 * name. initDevice does nothing, so an instance is usable as soon as it is constructed.
 */
package com.taldalin.hybrid.pos.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

public class BlueDevice implements Device {
    private static final long serialVersionUID = 1L;

    private String name;

    private String address;

    private BluetoothDevice btd;

    public BlueDevice() {
    }

    public BlueDevice(String name, String address, BluetoothDevice btd) {
        super();
        this.name = name;
        this.address = address;
        this.btd = btd;
    }

    @Override
    public String toString() {
        // The raw BluetoothDevice is printed as well, through its own toString.
        return "Device [name=" + name + ", address=" + address + ", btd=" + btd + "]";
    }

    public BluetoothDevice getBtd() {
        return btd;
    }

    public void setBtd(BluetoothDevice btd) {
        this.btd = btd;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void initDevice(Context context) {
    }

    @Override
    public String getSN() {
        // getSN and getAddress return the same value.
        return this.address;
    }

    @Override
    public String getIP() {
        return this.name;
    }

    @Override
    public String getAddress() {
        return this.address;
    }
}
