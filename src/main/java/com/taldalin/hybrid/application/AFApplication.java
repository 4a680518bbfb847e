/*
 * Sets up the process when the app starts: it loads device config, fixes the external data folder,
 * creates the shared database manager and prepares the QbSdk browser core. It also holds
 * process-wide static state for POS hardware and for open activities. Activities register through
 * addActivity and removeActivity, so finishAll can close whatever is still open. initPos is a
 * separate step that needs the hybrid context JSON. It picks class names through getDRPStr, builds
 * the reader, printer and device by reflection, and stores them in the static card, printer and
 * device fields, with the device serial in SN.
 */
package com.taldalin.hybrid.application;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.taldalin.hybrid.android.db.DatabaseHelper;
import com.taldalin.hybrid.orm.DatabaseManager;
import com.taldalin.hybrid.pos.device.Device;
import com.taldalin.hybrid.pos.printer.AfPrinter;
import com.taldalin.hybrid.pos.printer.PrintAgent;
import com.taldalin.hybrid.pos.reader.CardAgent;
import com.taldalin.hybrid.pos.reader.ICardReader;
import com.taldalin.hybrid.util.CommUtil;
import com.taldalin.hybrid.util.DevConfig;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class AFApplication extends Application {
	public static int STATUS_COUNTER = 15;
	public static int POS_STATUS_COUNTER = 600;
	public static int BASE_INTERVAL = 300000;

	private static final String TAG = "AFApplication";

	/**
	 * Stays null until onCreate assigns it.
	 */
	public static String APP_DATA = null;

	/**
	 * Set only by initPos, and only when config has pos set to true; null before that.
	 */
	public static Device device;
	/**
	 * Replaced by a new CardAgent on every initPos call, even when no reader gets attached.
	 */
	public static CardAgent card;
	public static PrintAgent printer;

	public static Service service;
	/**
	 * Empty until initPos builds a Device and asks it for its serial.
	 */
	public static String SN = "";

	/**
	 * An activity stays in this list, and stays referenced, until removeActivity is called for it.
	 */
	public static List<Activity> atvlist = new ArrayList<Activity>();

	public static void addActivity(Activity atv) {
		atvlist.add(atv);
	}

	public static void removeActivity(Activity atv) {
		atvlist.remove(atv);
	}

	/**
	 * Activities already finishing are skipped. No entry is removed here, so the list shrinks only
	 * through removeActivity.
	 */
	public static void finishAll() {
		Iterator<Activity> itr = atvlist.iterator();
		while (itr.hasNext()) {
			Activity atv = itr.next();
			if (!atv.isFinishing()) {
				atv.finish();
			}
		}
	}

	
	/**
	 * Does its setup only when QbSdk reports version 0. It resets the SDK, applies loader
	 * settings, allows core download over mobile data, registers a listener that only logs
	 * progress, and then starts environment initialisation.
	 */
	public void initTBS() {
        if (QbSdk.getTbsVersion(getApplicationContext()) == 0) {
            QbSdk.reset(getApplicationContext());

            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("use_speedy_classloader", true);
            map.put("use_dexloader_service", true);
            QbSdk.initTbsSettings(map);

            QbSdk.setDownloadWithoutWifi(true);
            QbSdk.setTbsListener(new TbsListener() {
				@Override
				public void onDownloadFinish(int stateCode) {
					Log.i(TAG, "onDownloadFinished: " + stateCode);
				}

				@Override
				public void onInstallFinish(int stateCode) {
					Log.i(TAG, "onInstallFinished: " + stateCode);
					if (stateCode == 200 || stateCode == 232) {
						System.out.println("完成");
					}

				}

				@Override
				public void onDownloadProgress(int progress) {
					System.out.println("haha");
					if (progress != 0) {
						Log.i(TAG, "Core Downloading: " + progress);
					}
				}
			});
            QbSdk.initX5Environment(this, new QbSdk.PreInitCallback() {
                @Override
                public void onViewInitFinished(boolean isX5) {
                	Log.i(TAG, "onViewInitFinished: " + isX5);
				}
				@Override
				public void onCoreInitFinished() {
				}
            });
        }
    }
	
	
	@Override
	public void onCreate() {
		// DevConfig.load runs before anything else here, and DatabaseManager gets its one helper
		// before any component can ask it for a connection.
		super.onCreate();
		Context context = getApplicationContext();
		
		DevConfig.load(context);
		// Ends with a slash, so callers can append a name directly, e.g. "<storage>/safecheck/x".
		APP_DATA = Environment.getExternalStorageDirectory() + "/safecheck/";
		
		DatabaseHelper helper = new DatabaseHelper(context);
		DatabaseManager.initializeInstance(helper);
		
		initTBS();
		// Checked right after initTBS. When it is false the SDK state is reset; when it is true
		// nothing more is done.
		boolean x5 = QbSdk.canLoadX5(context);
		Log.e(TAG, "canLoadX5: " + x5 + "|TbsVersion:" + QbSdk.getTbsVersion(context));
		if (x5) {
				return;
		}else {
			QbSdk.reset(context);
		}
	
	}
	
	/**
	 * 初始化打印机和读卡器 需要先读取配置文件以了解pos的config信息
	 * 
	 * @param context
	 * @throws Exception
	 */
	public static void initPos(Context context) throws Exception {
		JSONObject config = CommUtil.getHybridContext(context);
		card = new CardAgent();
		printer = new PrintAgent();
		String[] drp = getDRPStr(config);
		// The flag must read "true" in any letter case. A JSON boolean true also passes, because
		// getString turns it into "true". A missing cloud_url makes getString throw, which ends
		// initPos.
		if ((config.has("pos") && "true".equals(config.getString("pos")
				.toLowerCase()))
				|| (config.has("bluetooth") && "true".equals(config.getString(
						"bluetooth").toLowerCase()))) {
			// 获取云服务地址
			card.setCloudUrl(config.getString("cloud_url"));
			// 初始化刷卡器
			ICardReader cr = (ICardReader) Class.forName(drp[1])
					.getConstructor().newInstance();
			// 初始化打印机
			AfPrinter ap = (AfPrinter) Class.forName(drp[2]).getConstructor()
					.newInstance();
			// 获取蓝牙刷卡socket服务端
			String socket_url = config.has("socket_url") ? config
					.getString("socket_url") : "";
			// 配置相关服务和路径
			card.setSocketUrl(socket_url);
			card.setReader(cr);
			printer.setPrinter(ap);
		}
		// 设备也需要初始化
		if ((config.has("pos") && "true".equals(config.getString("pos")
				.toLowerCase()))) {
			// 获取device对象并初始化设备
			device = (Device) Class.forName(drp[0]).getConstructor()
					.newInstance();
			// initDevice runs before getSN, so the serial is read from an initialised device.
			device.initDevice(context);
			// 获取sn
			SN = device.getSN();
		}
	}

	/**
	 * 根据config内容，获取相应设备pos部件的字符串.返回[device,reader,printer]数组 如果config中没有配置，
	 * 根据厂家在预定义中寻找 如果预定义没有相应厂家，则返回空字符串，由前台抛出异常
	 * 
	 * @return
	 */
	public static String[] getDRPStr(JSONObject config) throws Exception {
		String factory = Build.MANUFACTURER;
		String[] drp = { "", "", "" };
		// The match is exact and case-sensitive, and only two manufacturer strings have defaults.
		if ("Centerm".equals(factory)) {
			drp[0] = "com.taldalin.hybrid.pos.device.CTDevice";
			drp[1] = "com.taldalin.hybrid.pos.reader.CTChangAnReader";
			drp[2] = "com.taldalin.hybrid.pos.printer.CTPrinter";
		} else if ("LANDI".equals(factory)) {
			drp[0] = "com.taldalin.hybrid.pos.device.LDDevice";
			drp[1] = "com.taldalin.hybrid.pos.reader.LDChangAnReader";
			drp[2] = "com.taldalin.hybrid.pos.printer.LDPrinter";
		}
		// device
		String device = config.optString("device");
		if (!"".equals(device)) {
			drp[0] = device;
		}
		// reader
		String reader = config.optString("reader");
		if (!"".equals(reader)) {
			drp[1] = reader;
		}
		// printer
		String printer = config.optString("printer");
		if (!"".equals(printer)) {
			drp[2] = printer;
		}

		return drp;
	}
}
