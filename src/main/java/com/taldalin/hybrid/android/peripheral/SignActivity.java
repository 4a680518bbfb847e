package com.taldalin.hybrid.android.peripheral;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.taldalin.hybrid.R;
import com.taldalin.hybrid.android.sign.SignatureView;
import com.taldalin.hybrid.application.AFApplication;
import com.taldalin.hybrid.util.CommUtil;

import java.io.File;

import org.json.JSONObject;

/**
 * 调用画板(签名)
 * 
 */
public class SignActivity extends Activity {

	// the name of the signature
	private String fileName;

	private SignatureView signPad;

	private String callback;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// sets the screen orientation from the saved preference
		String orientation = CommUtil.getSharedPreference(SignActivity.this, "SCREEN_ORIENTATION");
		// "0" selects sensor landscape, "2" fixed landscape, and any other value portrait. Only
		// "1" also selects the signshu layout.
		if(orientation.equals("0")){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE );
		}else if(orientation.equals("2")){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		if(orientation.equals("1")) {
			setContentView(R.layout.signshu);
		} else {
			setContentView(R.layout.sign);
		}

		Intent intent = this.getIntent();
		if (intent == null) {
			return;
		}
		try {
			Bundle bundle = intent.getExtras();
			JSONObject jo = new JSONObject(bundle.getString("param"));
			String name = jo.getString("file");
			// A name with a ".." segment, such as "a/../b", throws here. The catch below then
			// returns before signPad is set, so goBack later does nothing.
			if (hasParentSegment(name)) {
				throw new IllegalArgumentException("invalid file: " + name);
			}
			fileName = AFApplication.APP_DATA
					+ name;
			callback = jo.getString("callback");
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		signPad = findViewById(R.id.signPad);

		// delete the former signature
		File file = new File(fileName);
		// Removing a leftover file keeps goBack's existence check from seeing a signature saved in
		// an earlier session.
		if (file.exists()) {
			file.delete();
		}

		// the button of "clear" listener
		Button btnClear = findViewById(R.id.button_clear);
		btnClear.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				signPad = findViewById(R.id.signPad);
				signPad.setCanvasCode(0);
				signPad.reset();
				signPad.setCanvasCode(1);

				// 删除签名文件
				File file = new File(fileName);
				// The saved file is deleted too, so a later goBack reports only what saveImage
				// writes after the clear.
				file.delete();
			}
		});

		// the button of"return" listener
		Button btnReturn = findViewById(R.id.button_return);
		btnReturn.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				goBack();
				finish();
			}
		});
	}

	private static boolean hasParentSegment(final String name) {
		// Splits on both / and \, so "a\..\b" yields a ".." segment and returns true, while "..a"
		// does not.
		for (String segment : name.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 实现物理返回键事件
	 */
	@Override
	public void onBackPressed() {
		goBack();
		// goBack runs before super, so the result is set before the activity finishes.
		super.onBackPressed();
	}

	/**
	 * 返回操作
	 */
	private void goBack() {
		if (signPad == null) return;
		signPad.saveImage(fileName);
		File file = new File(fileName);
		if (file.exists()) {
			Intent intent = new Intent();


			String httpImg = CommUtil.getSharedPreference(SignActivity.this, "httpImg");
			if("".equals(httpImg)){
				intent.putExtra("callback",
						String.format(callback, "file://" + fileName));
			}else{
				intent.putExtra("callback",
						String.format(callback, "http://newimg" + fileName));
			}


			setResult(RESULT_OK, intent);
		} else {
			setResult(RESULT_CANCELED);
		}

	}


}
