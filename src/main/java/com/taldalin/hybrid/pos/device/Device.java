/*
 * Common contract for POS devices: setup with a Context, then identity getters.
 */
package com.taldalin.hybrid.pos.device;

import android.content.Context;

public interface Device {

	public void initDevice(Context context);

	public String getSN();

	public String getIP();

	public String getAddress();

}
