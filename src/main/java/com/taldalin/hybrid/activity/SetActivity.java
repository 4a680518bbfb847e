/*
 * Settings form bound to a SetModel through the binding library, where the user enters host, port
 * and application path and picks http or https. onCreate applies the orientation extra, binds the
 * layout to the model, then sets control defaults. checkInput validates the fields, convertUrl
 * builds model.url from them, and jumpTo returns to PreludeActivity.
 */
package com.taldalin.hybrid.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.taldalin.hybrid.R;
import com.taldalin.hybrid.modelview.SetModel;
import com.taldalin.hybrid.util.CommUtil;

import gueei.binding.Binder;
import gueei.binding.app.BindingActivity;

public class SetActivity extends BindingActivity {
	private SetModel model;
	private Button cancel, checkUrl, ensure;
	private RadioButton httpRadio, httpsRadio;
	private int screen, index = -1;
	public static Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so the static reference exists while the binding setup
		// runs.
		context = this;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Bundle bundle = getIntent().getExtras();
		// "0" selects sensor-driven landscape; values other than "0", "2" and "-1" leave the
		// default orientation. A missing extras bundle or key throws NullPointerException.
		String orientation = bundle.getString("SCREEN_ORIENTATION");
		if (orientation.equals("0")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else if (orientation.equals("2")) { // 横屏
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (orientation.equals("-1")) { // 根据重力感应自动旋转屏幕
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		model = new SetModel(this);
		Binder.setAndBindContentView(this, R.layout.set_view, model);
		initControls();
		addListener();
	}

	private void initControls() {
		cancel = (Button) findViewById(R.id.cancel);
		checkUrl = (Button) findViewById(R.id.checkUrl);
		ensure = (Button) findViewById(R.id.ensure);
		httpRadio = (RadioButton) findViewById(R.id.httpRadio);
		httpsRadio = (RadioButton) findViewById(R.id.httpsRadio);

		// http is preselected, and ensure stays disabled until enableControls(1, true).
		httpRadio.setChecked(true);

		ensure.setEnabled(false);
		model.NOTICE.set("带*为必填项");
	}

	private void addListener() {

		EditText ip = (EditText) findViewById(R.id.ip);
		ip.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		EditText port = (EditText) findViewById(R.id.port);
		port.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

	}

	/**
	 * Only code 1, the ensure button, is acted on; other codes are ignored.
	 */
	public void enableControls(int bts, boolean enable) {
		if (bts == 1) {
			ensure.setEnabled(enable);
		}
	}

	public boolean checkInput() {
		if (null == model.IP.get() || "".equals(model.IP.get())) {
			model.NOTICE.set("请输入ip地址或域名\u05b7");
			return false;
		} else {
			// a plain IP address requires a port; a domain name does not
			if (CommUtil.checkIP(model.IP.get())) {
				if (null == model.PORT.get() || "".equals(model.PORT.get())) {
					model.NOTICE.set("请输入端口号");
					return false;
				}
			}
			model.NOTICE.set("正在检查url连接...");
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Closes the form without keeping any entered values.
	 */
	public void cancel() {
		finish();
	}

	/**
	 * CLEAR_TOP with SINGLE_TOP reuses a PreludeActivity already in the task instead of creating a
	 * new one, so its onResume restarts the network check.
	 */
	public void jumpTo() {
		Intent intent = new Intent(this, PreludeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	public void convertUrl() {

		if (httpRadio.isChecked()) {
			model.url = "http://";
		} else {
			model.url = "https://";
		}
		String appli = "".equals(model.APPLICATION.get()) ? "" : ("/" + model.APPLICATION.get());
		// A domain name may come without a port (checkInput); the scheme's default port then applies.
		String port = "".equals(model.PORT.get()) ? "" : (":" + model.PORT.get());
		model.url = model.url + model.IP.get() + port + appli;
	}

}
