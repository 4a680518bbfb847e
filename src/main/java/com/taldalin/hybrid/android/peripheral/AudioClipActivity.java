/*
 * Dialog-style screen that records up to 60 seconds of microphone audio to a file under the app
 * data directory, plays it back, and returns to the caller. The record button switches by its
 * label: starting launches a countdown thread that posts the seconds left to mHandler, and
 * mHandler stops and resets the recorder on the UI thread when the final -1 message arrives. While
 * recording or playing, the other buttons are disabled, so only one of the two runs at a time. On
 * return or back, goBack reports RESULT_OK with the formatted callback if the file exists, or
 * RESULT_CANCELED otherwise.
 */
package com.taldalin.hybrid.android.peripheral;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.taldalin.hybrid.R;
import com.taldalin.hybrid.application.AFApplication;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

/**
 * 录音及放音
 */
public class AudioClipActivity extends Activity implements MediaPlayer.OnCompletionListener,
	MediaPlayer.OnPreparedListener {
	/**
	 * Both are created along with the activity and reused: the recorder is reset after each take,
	 * and both are released only in onDestroy.
	 */
	private MediaRecorder mRecorder = new MediaRecorder();
	private MediaPlayer mPlayer = new MediaPlayer();
	private Button btnRecord;
	private Button btnPlay;
	private Button btnReturn;
	/**
	 * Set by the stop click, by a failed start and by onDestroy. The countdown thread checks it
	 * before each tick.
	 */
	private boolean shouldStop;
	private String fileName;
	private String callback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioclip);
		setFinishOnTouchOutside(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			checkPermission();
		}
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnPreparedListener(this);

		btnRecord = findViewById(R.id.btnRecord);
		btnRecord.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The mode is read from the label text, so these strings must match the ones
				// passed to setText exactly.
				if (btnRecord.getText().equals("开始录音")) {
					shouldStop = false;
					btnPlay.setEnabled(false);
					btnReturn.setEnabled(false);
					btnRecord.setText("停止录音");

					try {
						new Thread(new Runnable() {
							@Override
							public void run() {
								// 最多录音60秒，每秒更新一次倒计时
								for (int n = 60; !shouldStop && n > 0; n--) {
									try {
										// The tick is posted after each sleep, so the label shows
										// 60 after the first second and 1 after the sixtieth. A
										// stop click can take up to one second to take effect.
										Thread.sleep(1000);
										Message msg = new Message();
										msg.what = n;
										mHandler.sendMessage(msg);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}

								Message msg = new Message();
								msg.what = -1;
								mHandler.sendMessage(msg);
							}
						}).start();

						// MediaRecorder needs the source, then the format, then the encoder and
						// output file, before prepare and start.
						mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
						mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
						mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
						// Creates the folders above the recording so that setOutputFile can write
						// there.
						new File(fileName).getParentFile().mkdirs();
						mRecorder.setOutputFile(fileName);
						mRecorder.prepare();
						mRecorder.start();
					} catch (Exception e) {
						e.printStackTrace();
						// Ends the countdown, whose -1 message resets the recorder and the buttons.
						shouldStop = true;
					}
				} else {
					shouldStop = true;
				}
			}
		});

		btnPlay = findViewById(R.id.btnPlay);
		btnPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (btnPlay.getText().equals("放音")) {
					File file = new File(fileName);
					if (!file.exists()) {
						return;
					}

					btnRecord.setEnabled(false);
					btnReturn.setEnabled(false);
					btnPlay.setText("停止放音");
					try {
						mPlayer.reset();
						mPlayer.setDataSource(fileName);
						// Preparing happens in the background, and onPrepared starts playback once
						// it is ready.
						mPlayer.prepareAsync();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					mPlayer.stop();
					btnPlay.setText("放音");
					btnRecord.setEnabled(true);
					btnReturn.setEnabled(true);
				}
			}
		});

		btnReturn = findViewById(R.id.btnReturn);
		btnReturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goBack();
				finish();
			}
		});

		Intent intent = getIntent();
		if (null == intent) {
			return;
		}

		// fileName and callback come from the "param" extra. If parsing fails, the screen closes.
		try {
			Bundle bundle = intent.getExtras();
			JSONObject jo = new JSONObject(bundle.getString("param"));
			fileName = appDataPath(jo.getString("file"));
			callback = jo.getString("callback");
		} catch (Exception ex) {
			ex.printStackTrace();
			finish();
		}
	}

	/**
	 * 拼接应用数据目录下的文件路径，路径须位于该目录内
	 */
	public static String appDataPath(String name) throws IOException {
		// Example: with APP_DATA "/d/app/", the name "a/x.amr" passes, while "../x" resolves to
		// "/d/x" and throws IOException. The base is the directory that contains APP_DATA + "_",
		// which is APP_DATA itself when it ends in a separator.
		String path = AFApplication.APP_DATA + name;
		File dir = new File(AFApplication.APP_DATA + "_").getAbsoluteFile().getParentFile();
		String base = dir.getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		// A trailing separator is added so that a sibling such as "/d/appx" is not accepted under
		// the base "/d/app".
		if (!target.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
			throw new IOException("invalid file: " + name);
		}
		return path;
	}

	//请求的权限
	private final String[] permissions = new String[] {
			Manifest.permission.RECORD_AUDIO
	};

	//判断是否获取了权限
	public void checkPermission() {
		//6.0以上才需要
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, permissions, 1);
		} else {
			Log.i("tag", "已申请权限");
		}
	}

	@Override
	public void onBackPressed() {
		goBack();
		super.onBackPressed();
	}

	private void goBack() {
		File file = new File(fileName);
		if (file.exists()) {
			Intent intent = new Intent();
			// The callback is a format string whose %s receives the file URL.
			intent.putExtra("callback", String.format(this.callback, "file://" + fileName));
			setResult(RESULT_OK, intent);
		} else {
			setResult(RESULT_CANCELED);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		btnPlay.setText("放音");
		btnRecord.setEnabled(true);
		btnReturn.setEnabled(true);
	}

	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A positive value is the number of seconds left. Any other value ends the recording,
			// unless the screen is gone and the recorder released. stop throws when the recorder
			// never started.
			if (msg.what > 0) {
				btnRecord.setText("停止录音  " + msg.what);
			} else if (!isDestroyed()) {
				try {
					mRecorder.stop();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
				// reset returns the recorder to its idle state, so the next start can set it up
				// again.
				mRecorder.reset();
				btnRecord.setText("开始录音");

				btnPlay.setEnabled(true);
				btnReturn.setEnabled(true);
			}
		}
	};

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
	}

	@Override
	protected void onDestroy() {
		// Ends the countdown loop. Its final -1 message is then ignored, because isDestroyed is
		// true once the recorder has been released.
		shouldStop = true;
		mRecorder.release();
		mPlayer.release();
		super.onDestroy();
	}
}
