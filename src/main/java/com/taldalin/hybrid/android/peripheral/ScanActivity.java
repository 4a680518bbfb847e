/*
 * Runs one camera barcode scan and ends the activity with its outcome. onCreate reads the callback
 * string and the frontCamera flag from the JSON "param" extra, then starts the shared CameraScan
 * taken from ZTDevice. The scan listener posts to the main thread, where handleDecode sets the
 * result and finishes. The decoded text is kept in the static codeStr, while the result intent
 * carries only the callback.
 */
package com.taldalin.hybrid.android.peripheral;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.taldalin.hybrid.R;
import com.taldalin.hybrid.pos.device.ZTDevice;
import com.szzt.sdk.device.barcode.CameraScan;

import org.json.JSONObject;

public class ScanActivity extends Activity {

	private boolean playBeep;
	private boolean vibrate;
	private boolean flag = true;
	private boolean hasSurface = false;

	// The flash light
	private ImageView iv_flashlight;

	// The context
	public static Context context;

	private String callback;
	private String frontCamera;
	private String SCREEN_ORIENTATION;
	private boolean disenable_bar;
	private MediaPlayer mediaPlayer;
	private CameraScan mScan;
	private static final float BEEP_VOLUME = 0.2f;
	private static final long VIBRATE_DURATION = 200L;

	public static String codeStr = "";

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		frontCamera = "";
		// Static, so it refers to the most recently created ScanActivity.
		context = this;
		SCREEN_ORIENTATION = "";
		mScan = ZTDevice.mScan;
		setContentView(R.layout.capture);
		Intent intent = this.getIntent();
		if (intent == null) {
			return;
		}
		try {
			Bundle bundle = intent.getExtras();
			JSONObject jo = new JSONObject(bundle.getString("param"));
			callback = jo.getString("callback");
			if (jo.has("frontCamera"))
				frontCamera = jo.getString("frontCamera");
		} catch (Exception e) {
			// The exception is only logged. callback stays null and frontCamera stays empty, so
			// the rear-camera scan below still starts.
			e.printStackTrace();
		}

		// Only frontCamera "true" selects type 2 (the front camera).
		if (!"true".equalsIgnoreCase(frontCamera)) {
			scan(1, true);
		}
		else
		{
			scan(2, true);
		}
	}

	//扫描接口
	protected void scan(int typeFrontFacing, boolean beep) {

		// type selects the camera and beep turns the beep on or off. The scan then runs with a 30 000
		// ms timeout.
		Bundle bundle = new Bundle();
		bundle.putInt("type", typeFrontFacing);
		bundle.putBoolean("beep", beep);
		/**
		 * 设置启开扫描引擎参数
		 */
		mScan.setConfig(bundle);
		/**
		 * 打开摄像头扫描
		 * */
		mScan.scan(30 * 1000,
				new CameraScan.CameraListener() {

					@Override
					public void onNotify(final int ret, final byte[] data) {
						// Handling is posted to the main-looper handler, so setResult and finish
						// run on the UI thread whatever thread calls onNotify.
						mHandler.post(new Runnable() {
							public void run() {
								// A non-negative ret counts as success, and the bytes become text
								// in the platform default charset. Any negative ret leaves codeStr
								// empty.
								if (ret >= 0) {
									codeStr = new String(data);
								} else {
									codeStr = "";
								}
								handleDecode();
							}
						});
					}
				});
	}

	// 处理结果
	public void handleDecode() {

		// An empty codeStr means no code was read, which gives RESULT_CANCELED with no intent.
		if (!"".equals(codeStr)) {
			Intent intent = new Intent();

			intent.putExtra("callback", callback);
			setResult(Activity.RESULT_OK, intent);
		} else {
			codeStr = "";
			setResult(Activity.RESULT_CANCELED);
		}
		finish();
	}

	/**
	 * A field initializer, so the handler exists once the object is constructed, before onCreate
	 * starts the scan whose listener posts to it.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
