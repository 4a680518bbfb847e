/*
 * Opens a USB serial adapter through the serial driver library and, separately, reports a phone
 * identifier as the serial number. init builds the static driver and drops it again when the phone
 * has no USB host support. Otherwise conn enumerates the adapter, waits one second and sets 9600
 * baud. getSN uses the context kept by initDevice, so initDevice must run first.
 */
package com.taldalin.hybrid.pos.device;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.taldalin.hybrid.activity.PreludeActivity;
import com.centerm.smartpos.util.Utility;

import tw.com.prolific.driver.pl2303.PL2303Driver;

public class EsLinkDevice implements Device {

	private static final String TAG = EsLinkDevice.class.getName();
	private static final String ACTION_USB_PERMISSION = "com.prolific.pl2303hxdsimpletest.USB_PERMISSION";
	public static PL2303Driver driver = null;
	private Context context;
	public static final PL2303Driver.BaudRate CONN_BAUDRATE = PL2303Driver.BaudRate.B9600;

	@Override
	public void initDevice(Context context) {
		this.context = context;
		init();
	}

	/**
	 * Uses PreludeActivity.context rather than the context given to initDevice. Returns false when
	 * USB host is unsupported, and otherwise the result of conn.
	 */
	public static boolean init() {

		/* Initialize SDK */
		driver = new PL2303Driver((UsbManager) PreludeActivity.context.getSystemService(Context.USB_SERVICE),
				PreludeActivity.context, ACTION_USB_PERMISSION);

		/* Check if actual phone support USB feature */
		if (!driver.PL2303USBFeatureSupported()) {
			driver = null;
			Log.d(TAG, "onCreateView: No Support USB host API");
			return false;
		}
		return conn();
	}

	/**
	 * Needs a non-null driver, as left by a successful init. Returns false when enumeration finds
	 * no adapter.
	 */
	public static boolean conn() {

		if (!driver.enumerate()) {
			Log.e(TAG, "no more devices found");
			return false;
		} else {
			Log.e(TAG, "发现设备");
			try {
				// Waits one second after enumeration before setting the line to 9600 baud.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// A negative return from the baud-rate init counts as failure; zero or more counts as
			// success.
			if (driver.InitByBaudRate(CONN_BAUDRATE, 700) < 0) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String getSN() {
		return getDeviceInfo(this.context);
	}

	/**
	 * Prefers the telephony device id and falls back to the ANDROID_ID setting when that id is
	 * empty or the call is refused.
	 */
	public static String getDeviceInfo(Context context) {
		TelephonyManager telephonemanager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// From Android N the phone-state permission is requested here. The request does not block,
		// so getDeviceId below runs at once and may be refused.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			checkPhoneStatePermission(context);
		}
		String deviceId = null;
		try {
			deviceId = telephonemanager.getDeviceId();
		} catch (SecurityException e) {
			// not granted (yet): the ANDROID_ID fallback below applies
		}
		if (Utility.isEmpty(deviceId)) {
			deviceId = Settings.System.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}
		return deviceId;

	}

	private static final String[] permissions = new String[] {
			Manifest.permission.READ_PHONE_STATE };

	/**
	 * The cast requires an Activity. The result of the request arrives later through that
	 * Activity's permission callback, not here.
	 */
	public static void checkPhoneStatePermission(Context context) {
		if (ContextCompat.checkSelfPermission(context,
				Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions((Activity) context, permissions,
					1);
		} else {
			Log.i("tag", "已申请权限");
		}
	}

	@Override
	public String getIP() {
		return null;
	}

	@Override
	public String getAddress() {
		return null;
	}

}
