/*
 * Startup screen that waits for a network connection, then either opens the main web page or syncs
 * configuration, database and pages before opening it. onResume posts TIMEOUT_ to mhandler, which
 * runs checkISConnect; its worker thread polls isConnectNet once a second, posts DONE_, and on the
 * UI thread chooses between gotoMain, updateSystem and toSet. updateSystem reads the hybrid
 * context, puts card, printer and device agents into AFApplication's static fields, loads MD5 data
 * and runs SyncDBAndPagesTask, which reports back through prelude, notifyProgress and notifyDone.
 * The static context field is shared with isConnectNet and the worker thread, so onCreate must set
 * it first.
 */
package com.taldalin.hybrid.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.taldalin.hybrid.R;
import com.taldalin.hybrid.android.service.TickService;
import com.taldalin.hybrid.application.AFApplication;
import com.taldalin.hybrid.plugin.H5Param;
import com.taldalin.hybrid.pos.device.Device;
import com.taldalin.hybrid.pos.printer.AfPrinter;
import com.taldalin.hybrid.pos.printer.PrintAgent;
import com.taldalin.hybrid.pos.reader.CardAgent;
import com.taldalin.hybrid.pos.reader.ICardReader;
import com.taldalin.hybrid.pos.reader.ZTNativeReader;
import com.taldalin.hybrid.sync.IProgressNotifier;
import com.taldalin.hybrid.sync.MD5Manager;
import com.taldalin.hybrid.sync.SyncDBAndPagesTask;
import com.taldalin.hybrid.sync.SyncParam;
import com.taldalin.hybrid.util.CommUtil;
import com.taldalin.hybrid.util.DevConfig;
import com.taldalin.hybrid.util.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreludeActivity extends Activity implements IProgressNotifier {

	private final static String TAG = PreludeActivity.class.getCanonicalName();
	private final static String NETWORK_MOBILE = "MOBILE";
	private final static String NETWORK_WIFI = "WIFI";
	/**
	 * Filled from the launching intent's "st" extra in onCreate and saved to shared preferences by
	 * gotoMain; it is null when the extra is absent, and being static it is shared by every
	 * instance.
	 */
	private static String ST_STR = "";
	/**
	 * Message codes for mhandler: TIMEOUT_ starts the network wait, DONE_ clears the hint.
	 */
	private final static int TIMEOUT_ = 1;
	private final static int DONE_ = 2;
	ProgressDialog pd;
	TextView hint;

	/**
	 * Set to the current instance in onCreate; isConnectNet and the worker thread in
	 * checkISConnect read it, so they depend on onCreate having run.
	 */
	public static Context context;
	/**
	 * Read by the hint's click handlers and by notifyDone to choose the message shown and whether
	 * a tap retries updateSystem.
	 */
	public static boolean getVersionErr = false;
	public static boolean needUpdate = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = PreludeActivity.this;

		setContentView(R.layout.guide);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setCancelable(false);

		Intent intent = getIntent();
		ST_STR = intent.getStringExtra("st");
		hint = findViewById(R.id.tvHint);
		// A tap retries the sync only after a version-lookup error; the long press below goes
		// through clicked instead.
		findViewById(R.id.tvHint).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (getVersionErr) {
					updateSystem();
				}

			}
		});
		findViewById(R.id.tvHint).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				clicked();
				// Returning false leaves the long press unconsumed, so Android still performs the
				// normal click when the finger lifts.
				return false;
			}
		});
		AFApplication.addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume clears the hint and starts a fresh network wait, including when SetActivity
		// brings this activity back to the front.
		hint.setText("");
		Message msg = new Message();
		msg.what = TIMEOUT_;
		mhandler.sendMessage(msg);
	}

	/**
	 * SetActivity reads the orientation extra without a null check, so it must always be sent;
	 * "-1" is the value of SCREEN_ORIENTATION_UNSPECIFIED.
	 */
	private void toSet() {
		Intent intent = new Intent(PreludeActivity.this, SetActivity.class);

		Bundle bundle = new Bundle();
		bundle.putString("SCREEN_ORIENTATION", "" + ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Priority: the DevConfig update flag opens the bundled asset pages, then a version error
	 * retries the sync, otherwise settings open.
	 */
	private void clicked() {
		if (DevConfig.isUpdate()) {
			gotoMain(false);
		} else {
			if (getVersionErr) {
				updateSystem();
			} else {
				toSet();
			}
		}
	}

	/**
	 * Builds new card and print agents on each call. Reader and printer classes from getDRPStr are
	 * created by reflection only when "pos" or "bluetooth" is "true" in any letter case; the
	 * device only for "pos". For example pos "TRUE" builds all three, while bluetooth "true" alone
	 * builds only reader and printer. A missing cloud_url, or a class that cannot be loaded or has
	 * no public no-argument constructor, throws and aborts updateSystem.
	 */
	private void initPos(JSONObject config) throws Exception {
		AFApplication.card = new CardAgent();
		AFApplication.printer = new PrintAgent();
		String[] drp = getDRPStr(config);

		if ((config.has("pos") && "true".equals(config.getString("pos").toLowerCase()))
				|| (config.has("bluetooth") && "true".equals(config.getString("bluetooth").toLowerCase()))) {
			AFApplication.card.setCloudUrl(config.getString("cloud_url"));
			ICardReader cr = (ICardReader) Class.forName(drp[1]).getConstructor().newInstance();

			AfPrinter ap = (AfPrinter) Class.forName(drp[2]).getConstructor().newInstance();

			String socket_url = config.has("socket_url") ? config.getString("socket_url") : "";
			AFApplication.card.setSocketUrl(socket_url);
			AFApplication.card.setReader(cr);
			AFApplication.printer.setPrinter(ap);
		}

		if (config.has("pos") && "true".equals(config.getString("pos").toLowerCase())) {
			AFApplication.device = (Device) Class.forName(drp[0]).getConstructor().newInstance();
			AFApplication.device.initDevice(this);
			AFApplication.SN = AFApplication.device.getSN();
		}

		// cardMod is held as a string and parsed here; a non-numeric value throws
		// NumberFormatException.
		if (config.has("cardMod")) {
			ZTNativeReader.setCardMod(Integer.parseInt(config.getString("cardMod")));
		}
	}

	/**
	 * Returns class names as {device, reader, printer}, chosen by a case-insensitive match on
	 * Build.MANUFACTURER with a fallback set for any other maker. Each slot can then be overridden
	 * on its own by the config, and the final names are written to shared preferences under the
	 * same keys.
	 */
	private String[] getDRPStr(JSONObject config) throws Exception {
		String[] drp = { "", "", "" };// device,reader,printer
		String factoryType = Build.MANUFACTURER;
		if ("Centerm".equalsIgnoreCase(factoryType)) {
			drp[0] = "com.taldalin.hybrid.pos.device.CTDevice";
			drp[1] = "com.taldalin.hybrid.pos.reader.CTNativeReader";
			drp[2] = "com.taldalin.hybrid.pos.printer.CTPrinter";
		} else if ("LANDI".equalsIgnoreCase(factoryType)) {
			drp[0] = "com.taldalin.hybrid.pos.device.LDDevice";
			drp[1] = "com.taldalin.hybrid.pos.reader.LDNativeReader";
			drp[2] = "com.taldalin.hybrid.pos.printer.LDPrinter";
		} else if ("rockchip".equalsIgnoreCase(factoryType)) {
			drp[0] = "com.taldalin.hybrid.pos.device.EsLinkDevice";
			drp[1] = "com.taldalin.hybrid.pos.reader.EsLinkReader";
			drp[2] = "com.taldalin.hybrid.pos.printer.BTPrint";
		} else if ("unknown".equalsIgnoreCase(factoryType) || "SZZT".equalsIgnoreCase(factoryType)) {
			drp[0] = "com.taldalin.hybrid.pos.device.ZTDevice";
			drp[1] = "com.taldalin.hybrid.pos.reader.ZTNativeReader";
			drp[2] = "com.taldalin.hybrid.pos.printer.ZTPrinter";
		} else {
			drp[0] = "com.taldalin.hybrid.pos.device.BlueDevice";
			drp[1] = "com.taldalin.hybrid.pos.reader.PrmtReader";
			drp[2] = "com.taldalin.hybrid.pos.printer.BTPrint";
		}

		// optString returns an empty string for a missing key, so an absent or empty entry keeps
		// the manufacturer default.
		String device = config.optString("device");
		if (!"".equals(device)) {
			drp[0] = device;
		}

		String reader = config.optString("reader");
		if (!"".equals(reader)) {
			drp[1] = reader;
		}

		String printer = config.optString("printer");
		if (!"".equals(printer)) {
			drp[2] = printer;
		}

		CommUtil.setSharedPreference(context, "device", drp[0]);
		CommUtil.setSharedPreference(context, "reader", drp[1]);
		CommUtil.setSharedPreference(context, "printer", drp[2]);

		return drp;
	}

	private void updateSystem() {
		String APP_ID = getApplicationContext().getPackageName();
		String strDt = CommUtil.getPreference(this, APP_ID, SyncDBAndPagesTask.UPDATE_MOST_RECENT_TIME);

		SyncDBAndPagesTask task = new SyncDBAndPagesTask(this, this);
		JSONObject config;
		try {
			config = CommUtil.getHybridContext(this);
			initPos(config);
			// An existing LOCAL_PATH_PREFIX is kept, otherwise the files directory with a trailing
			// separator; this happens before initMd5 so MD5Manager gets the completed config.
			config.put("LOCAL_PATH_PREFIX", config.optString("LOCAL_PATH_PREFIX", getFilesDir().getAbsolutePath() + File.separator));
			initMd5(config);
			String startService = config.getString("startService");
			if ("true".equalsIgnoreCase(startService)) {
			   startService();
			}
			String WWW_BASE = config.has("sync_url") ? config.getString("sync_url") : config.getString("cc_base_url");
			String BASE_URL = WWW_BASE + "/rs";
			String REMOTE_WWW_PREFIX = config.getString("REMOTE_WWW_PREFIX");

			String LOCAL_PATH_PREFIX = getFilesDir().getAbsolutePath() + File.separator;
			String REMOTE_BZ_PREFIX = config.getString("REMOTE_BZ_PREFIX");

			String UPDATE_SERVICE_URL = BASE_URL + "/dir/version";
			// Optional key: when it is missing, SyncParam receives null.
			String ZIP_WWW_PREFIX = null;
			try {
				ZIP_WWW_PREFIX = config.getString("ZIP_WWW_PREFIX");
			} catch (Exception e) {
			}

			// Optional; an absent key becomes an empty string.
			String entities = config.has("entities") ? config.getString("entities") : "";
			SyncParam sp = new SyncParam(APP_ID,
					BASE_URL + "/db/meta2/", entities,
					BASE_URL + "/dir?path=", REMOTE_WWW_PREFIX, LOCAL_PATH_PREFIX,
					REMOTE_BZ_PREFIX, BASE_URL + "/dir/",
					UPDATE_SERVICE_URL, strDt, WWW_BASE, ZIP_WWW_PREFIX);
			task.execute(sp);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The shared MD5Manager singleton is given this config before loadMd5 runs.
	 */
	private void initMd5(JSONObject config) {
		MD5Manager md5 = MD5Manager.getInstance();
		md5.config = config;
		md5.loadMd5();
	}

	@Override
	public void notifyProgress(int progress) {
		pd.setProgress(progress);
	}

	/**
	 * A version-lookup error only shows a retry hint and stops. Otherwise, whether the sync
	 * succeeded or not, the main screen opens with the downloaded pages if a last-update time is
	 * stored; with no stored time this screen stays.
	 */
	@Override
	public void notifyDone(boolean done) {
		if (pd.isShowing()) pd.dismiss();
		Log.d(TAG, "系统更新" + (done ? "成功" : "失败"));
		String APP_ID = getApplicationContext().getPackageName();
		String strDt = CommUtil.getPreference(this, APP_ID, SyncDBAndPagesTask.UPDATE_MOST_RECENT_TIME);
		if (getVersionErr) {
			hint.setText("获取后台版本信息失败，请检查网络正常后点击文字重新获取。");
			return;
		} else if (!done) {
			if (needUpdate) {
				hint.setText("系统更新失败，请检查网络是否正常。");
			} else {
				hint.setText("系统版本已是最新，无需更新。");
			}
		}
		if (strDt != null) {
			gotoMain(true);
		}

	}

	/**
	 * isold true opens the downloaded index.html in the files directory, with the native-method
	 * class, orientation and full_screen flag (default "false") from config; false opens the copy
	 * bundled in assets with fixed values. The token is saved first. A missing ProjectNativeMethod
	 * or SCREEN_ORIENTATION key is rethrown unchecked.
	 */
	public void gotoMain(boolean isold) {
		Intent intent = new Intent(PreludeActivity.this, MainActivity.class);

		Bundle bundle = new Bundle();

		JSONObject config;
		try {
			config = CommUtil.getHybridContext(this);
			CommUtil.setSharedPreference(this, "st", ST_STR);
			LogUtil.e("当前临时令牌为", ST_STR);
			if (isold) {
				String ProjectNativeMethod = config.getString("ProjectNativeMethod");
				bundle.putSerializable("param",
						new H5Param("file://" + getFilesDir().getAbsolutePath() + "/www/index.html",
								ProjectNativeMethod));
				bundle.putString("SCREEN_ORIENTATION", config.getString("SCREEN_ORIENTATION"));
				bundle.putString("full_screen", config.has("full_screen") ? config.getString("full_screen") : "false");
			} else {
				bundle.putSerializable("param", new H5Param("file:///android_asset/www/index.html",
						"com.taldalin.hybridwork.android.ProjectNativeMethod"));
				bundle.putString("SCREEN_ORIENTATION", "1");
				bundle.putString("full_screen", "true");
			}
			intent.putExtras(bundle);
			startActivity(intent);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public void startService() {
		LogUtil.e("应用", "启动背景服务");
		Intent serviceIntent = new Intent(this, TickService.class);
		// From Android 8.0 (API 26) a service started from the background must be started with
		// startForegroundService.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(serviceIntent);
		} else {
			startService(serviceIntent);
		}
	}

	/**
	 * Copies the top-level entries of the bundled globals.txt asset into shared preferences:
	 * strings as they are, arrays as comma-joined strings, other types ignored. Lines are
	 * concatenated without separators. Returns false for an empty file, a missing asset or invalid
	 * JSON.
	 */
	private boolean loadContextByAssets(Context context) {
		BufferedReader reader = null;
		try {
			JSONObject jo = CommUtil.getHybridContext(context);

			AssetManager assetManager = context.getAssets();
			reader = new BufferedReader(new InputStreamReader(assetManager.open("globals.txt")));
			StringBuilder str = new StringBuilder();
			String mLine;
			while ((mLine = reader.readLine()) != null) {
				str.append(mLine);
			}
			if ("".equals(str.toString())) {
				return false;
			}
			JSONObject json = new JSONObject(str.toString());
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = json.get(key);
				// keys already present in the hybrid context are not overwritten
				if (jo.has(key)) {
					continue;
				}
				if (value instanceof String) {
					CommUtil.setSharedPreference(context, key, (String) value);
				} else if (value instanceof JSONArray) {
					str = new StringBuilder(toString((JSONArray) value));
					CommUtil.setSharedPreference(context, key, str.toString());
				}
			}

		} catch (Exception ex) {
			Log.i("loadContextByAssets","Assets not global");
			return false;
		} finally {
			if (null != reader) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	/**
	 * Same copy as loadContextByAssets, but it reads globals.txt from the files directory and
	 * writes every key, including keys the hybrid context already has. An empty file is deleted
	 * and yields false, as does a missing file or invalid JSON.
	 */
	private boolean loadContext(Context context) {
		BufferedReader reader = null;
		String globalPath = context.getFilesDir().toString() + "/globals.txt";
		File global = new File(globalPath);

		try {
			CommUtil.getHybridContext(context);

			reader = new BufferedReader(new InputStreamReader(new FileInputStream(global)));
			StringBuilder str = new StringBuilder();
			String mLine;
			while ((mLine = reader.readLine()) != null) {
				str.append(mLine);
			}
			if ("".equals(str.toString())) {
				global.delete();
				return false;
			}
			JSONObject json = new JSONObject(str.toString());
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = json.get(key);
				if (value instanceof String) {
					CommUtil.setSharedPreference(context, key, (String) value);
				} else if (value instanceof JSONArray) {
					str = new StringBuilder(toString((JSONArray) value));
					CommUtil.setSharedPreference(context, key, str.toString());
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (null != reader) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	/**
	 * Joins elements with commas; a comma is added only when the result is non-empty, so
	 * ["a","","b"] gives "a,,b" but ["","b"] gives "b".
	 */
	private static String toString(JSONArray array) {
		String result = "";
		for (int i = 0; i < array.length(); i++) {
			if (!result.equals("")) {
				result += ",";
			}
			try {
				result += array.getString(i);
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
		}
		return result;
	}

	/**
	 * Resets and shows the non-cancelable dialog that notifyProgress updates and notifyDone
	 * dismisses.
	 */
	@Override
	public void prelude() {
		pd.setMessage("检查系统更新......");
		pd.setProgress(0);
		pd.show();
	}

	public static NetworkInfo getActiveNetwork(Context context) {
		if (context == null)
			return null;
		ConnectivityManager mConnMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (mConnMgr == null)
			return null;
		return mConnMgr.getActiveNetworkInfo();
	}

	/**
	 * True for any available active network whatever its type; the type checks only log. With
	 * context not yet set, getActiveNetwork returns null and this yields false.
	 */
	public static boolean isConnectNet() {
		NetworkInfo networkInfo = getActiveNetwork(context);
		if (networkInfo == null) {
			Log.d(TAG, "isConnectNet: 无可用网络连接，请检查网络设置");
			return false;
		}
		if (!networkInfo.isAvailable()) {
			// 显示为false、null时，都是无网络
			Log.d(TAG, "isConnectNet: 无可用网络连接，请检查网络设置");
			return false;
		}
		String networkType = networkInfo.getTypeName();
		if (NETWORK_WIFI.equalsIgnoreCase(networkType)) {
			Log.d(TAG, "isConnectNet: 已连接到wifi网络+ networkInfo.getExtraInfo(");
		} else if (NETWORK_MOBILE.equalsIgnoreCase(networkType)) {
			Log.d(TAG, "isConnectNet: 您当前使用的是移动网络");
		}
		return true;
	}

	/**
	 * Polls once a second on a new thread, with no upper limit, until a network is available. It
	 * then posts DONE_ and switches to the UI thread, where views can be touched and activities
	 * started. Each onResume starts another such thread.
	 */
	private void checkISConnect() {
		hint.setText("正在等待网络连接完成，如果长时间未连接，请检查网络是否正常");

		Thread th = new Thread() {

			@Override
			public void run() {

				while (!isConnectNet()) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Log.e("SetActivity", "run: 出现错误", e);
					}
				}
				Message msg = new Message();
				msg.what = DONE_;
				mhandler.sendMessage(msg);
				runOnUiThread(() -> {
					if (DevConfig.isUpdate()) {
						gotoMain(false);
					} else {
						// With no update flag, syncing needs a loaded config: the files-directory
						// globals.txt when sync_url is set and a config exists, otherwise the
						// bundled asset. The || short-circuits, so the asset is read only if the
						// first path fails, and settings open only if both fail.
						if ((!"".equals(CommUtil.getSharedPreference(context, "sync_url"))
								&& CommUtil.hasConfig(context)
								&& loadContext(context))
								||loadContextByAssets(context)) {
							updateSystem();
						} else {
							toSet();
						}

					}
				});
			}
		};
		th.start();

	}

	private boolean hasAssetConfig(Context context) {
		String path = context.getAssets().toString() + "/globals.txt";
		File config = new File(path);
		return config.exists();
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity, the UI
	 * thread, so checkISConnect and hint updates run there even when posted from the worker.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TIMEOUT_:
				checkISConnect();
				break;
			case DONE_:
				hint.setText("");
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Pairs with the addActivity call in onCreate.
		AFApplication.removeActivity(this);
		System.out.println("PreludeActivity:表示 Activity 即将被销毁");
	}

}
