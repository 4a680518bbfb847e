/*
 * Starts a barcode scan through the ZXing IntentIntegrator with the app's own CaptureActivity, and
 * returns the caller's callback once something is read. onCreate takes callback from the JSON
 * "param" extra, the first onResume launches the scanner, and the result arrives in
 * onActivityResult. The scanned text itself is kept only in the static codeStr.
 */
package com.taldalin.hybrid.android.peripheral;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.zxing.integration.android.IntentIntegrator;

import org.json.JSONObject;

/**
 * 二维码扫描激活类
 * 
 */
public class CapturesActivity extends Activity {

	private static final String TAG = CapturesActivity.class.getName();

	public static Context context = null;

	public static String codeStr;

	/**
	 * 回调函数接收地址，统一处理
	 */
	private String callback;

	private IntentIntegrator intentIntegrator;

	// 激活扫描服务
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		Intent intent = this.getIntent();
		if (intent == null) {
			return;
		}

		try {
			Bundle bundle = intent.getExtras();
			JSONObject param = new JSONObject(bundle.getString("param"));
			callback = param.getString("callback");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume: ");
		// Android delivers onActivityResult before onResume. So when the scanner returns with no
		// result, this second onResume finds the integrator already set and closes the screen with
		// the default canceled result.
		if (intentIntegrator == null) {
			intentIntegrator = new IntentIntegrator(this);
			intentIntegrator.setCaptureActivity(CaptureActivity.class); // 设置自定义的activity是CaptureActivity
			intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES); // 扫描类型
			intentIntegrator.setTimeout(10 * 1000L);	// 设置超时时间10秒
			Intent intent = intentIntegrator.createScanIntent();
			startActivityForResult(intent, IntentIntegrator.REQUEST_CODE);
		} else {
			finish();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult: " + resultCode + ", requestCode" + requestCode);
		if (requestCode == IntentIntegrator.REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				String contents = data.getStringExtra("SCAN_RESULT");
				Log.d(TAG, "onActivityResult: " + contents + ", contents" + contents);
				handleDecode(contents);
			}

		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 扫描完成后回调函数
	 * 
	 * @param result
	 */
	public void handleDecode(String result) {
		codeStr = "";
		if (!result.equals("")) {
			codeStr = result;
			// 触发回调
			Intent intent = new Intent();
			// Formatting with no arguments returns the callback text as is, apart from % escapes.
			// The scanned text travels in codeStr, not in this intent.
			intent.putExtra("callback", String.format(callback));
			setResult(RESULT_OK, intent);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

}
