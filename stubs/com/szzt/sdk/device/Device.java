// Stand-in for the SZZT SDK: base class of the devices DeviceManager hands out.

package com.szzt.sdk.device;

public abstract class Device {
}
