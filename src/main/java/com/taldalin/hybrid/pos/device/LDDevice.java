/*
 * Sets up contact and contactless card drivers for the terminal and manages its device-service
 * login. initDevice picks the card slot name from the "SLOT" preference and builds the 4442, 1604,
 * 24Cxx and RF CPU drivers for that slot. It then gets the RF reader, reads the serial number, and
 * keeps the context that login uses. login and logout share a static flag, so the service is
 * logged into at most once until logout.
 */
package com.taldalin.hybrid.pos.device;

import android.content.Context;
import android.widget.Toast;

import com.taldalin.hybrid.activity.PreludeActivity;
import com.taldalin.hybrid.util.CommUtil;
import com.landicorp.android.eptapi.DeviceService;
import com.landicorp.android.eptapi.card.At1604Driver;
import com.landicorp.android.eptapi.card.At24CxxDriver;
import com.landicorp.android.eptapi.card.RFCpuCardDriver;
import com.landicorp.android.eptapi.card.Sim4442Driver;
import com.landicorp.android.eptapi.device.RFCardReader;
import com.landicorp.android.eptapi.exception.ReloginException;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.exception.ServiceOccupiedException;
import com.landicorp.android.eptapi.exception.UnsupportMultiProcess;
import com.landicorp.android.eptapi.utils.SystemInfomation;

public class LDDevice implements Device {
	public static Sim4442Driver driverFor4442;

	public static At1604Driver driverFor1604;

	public static At24CxxDriver driverFor24C01;

	public static RFCpuCardDriver rfCpuCardDriver;

	public static RFCardReader rfCardReader;

	private static String CARD_MAIN = "USERCARD";
	private static String CARD_SECOND = "MASTERCARD";

	private SystemInfomation.DeviceInfo deviceInfo;
	public static Context mContext;

	public String SN;

	@Override
	public void initDevice(Context context) {
		try {
			String slot = CommUtil.getSharedPreference(PreludeActivity.context, "SLOT");
			// Only "0" selects USERCARD; any other value, including an unset preference, selects
			// MASTERCARD.
			if ("0".equals(slot)) {
				driverFor4442 = new Sim4442Driver(CARD_MAIN);
				driverFor1604 = new At1604Driver(4, CARD_MAIN);
				driverFor24C01 = new At24CxxDriver(1, CARD_MAIN);
				rfCpuCardDriver = new RFCpuCardDriver("com.taldalin.hybridwork", CARD_MAIN);

			} else {
				driverFor4442 = new Sim4442Driver(CARD_SECOND);
				driverFor1604 = new At1604Driver(4, CARD_SECOND);
				driverFor24C01 = new At24CxxDriver(1, CARD_SECOND);
				rfCpuCardDriver = new RFCpuCardDriver("com.taldalin.hybridwork", CARD_SECOND);
			}

			rfCardReader = RFCardReader.getInstance();
            deviceInfo = SystemInfomation.getDeviceInfo();
			SN = deviceInfo.getSerialNo();
			Toast.makeText(context, "获取设备信息成功", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}

		// Assigned outside the try, so login has a context even after a failed setup.
		mContext = context;
	}

	private static boolean isDeviceServiceLogined = false;

	/**
	 * 登陆服务
	 */
	public static boolean login() {
		try {
			// The flag is set only after DeviceService.login returns, so a failed attempt can be
			// retried; each of the four caught exceptions makes login return false.
			if (!isDeviceServiceLogined) {
				DeviceService.login(mContext);
				isDeviceServiceLogined = true;
			}

		} catch (RequestException e) {
			e.printStackTrace();
			return false;
		} catch (ServiceOccupiedException e) {
			e.printStackTrace();
			return false;
		} catch (ReloginException e) {
			e.printStackTrace();
			return false;
		} catch (UnsupportMultiProcess e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 断开服务
	 */
	public static void logout() {
		// The flag is cleared even when no logout call was made.
		if (isDeviceServiceLogined) {
			DeviceService.logout();
		}
		isDeviceServiceLogined = false;
	}

	@Override
	public String getSN() {
		return this.SN;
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
