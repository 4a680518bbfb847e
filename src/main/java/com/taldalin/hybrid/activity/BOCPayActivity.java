/*
 * Runs one payment on a POS terminal. It reads the sale from the launching intent's "params" JSON
 * and hands a pay, refund or query transaction to an external payment app through
 * startActivityForResult. It then posts the sale to the server to record it. onActivityResult
 * stores the outcome in the static res object and sets isBack; onResume, which Android runs after
 * it, reads res and posts a message to mHandler. Handler messages then drive the next step on the
 * UI thread: 0 starts the save, 1 and 2 finish, and 3 offers re-save or refund. The flags payed,
 * refunded, isSaved and isRefund decide what toBocPay sends and whether toFinish lets the activity
 * close.
 */
package com.taldalin.hybrid.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.taldalin.hybrid.R;
import com.taldalin.hybrid.application.AFApplication;
import com.taldalin.hybrid.pos.device.LDDevice;
import com.taldalin.hybrid.util.CommUtil;

import gueei.binding.Command;
import gueei.binding.app.BindingActivity;
import gueei.binding.observables.StringObservable;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BOCPayActivity extends BindingActivity
{
	/**
	 * Bound into the bocpay_view layout by setAndBindRootView. Fee holds the amount in yuan, and
	 * TraceNo holds the transaction number that both the save and the refund use.
	 */
	public StringObservable Fee = new StringObservable("");
	public StringObservable TraceNo = new StringObservable("");
	public StringObservable PayType = new StringObservable("");
	public StringObservable PayMessage = new StringObservable("");
	public StringObservable CardNo = new StringObservable("");

	private static final boolean DISABLE = false;
	private static final boolean ENABLE = true;
	public static final int FLAG_NEEDS_MENU_KEY = 0x08000000;
	/**
	 * Shared between onActivityResult, which writes "code" (200 or 500) and "erro" (the reason),
	 * and onResume, which reads them. onCreate recreates it for each new screen.
	 */
	public static JSONObject res;
	private JSONObject sellinfo;
	private String revenue = "";
	private String callback;
	private String amount;
	private boolean isBack;
	private boolean payed;
	private boolean refunded;
	public boolean isRefund;
	private boolean isSaved;
	private boolean choosedPayWay;
	/**
	 * Holds 1 to 4, the key into paymentMap and refundMap, set by the radio listeners. It stays 0
	 * until a radio is checked, and then the map lookups return null.
	 */
	private int payment;
	private static String Sn = "";
	public final static HashMap<Integer, String> paymentMap = new HashMap<Integer, String>();

	static {
		paymentMap.put(1, "消费");
		paymentMap.put(2, "二维码消费");
		paymentMap.put(3, "微信扫码消费");
		paymentMap.put(4, "支付宝扫码消费");
	}

	/**
	 * The result is sent to the payment app as the "transName" extra for a new payment.
	 */
	private String getPaymentStr() {
		return paymentMap.get(payment);
	}

	public final static HashMap<Integer, String> refundMap = new HashMap<Integer, String>();

	static {
		refundMap.put(1, "消费撤销");
		refundMap.put(2, "二维码撤销");
		refundMap.put(3, "微信扫码撤销");
		refundMap.put(4, "支付宝扫码撤销");
	}

	private String getRefundStr() {
		return refundMap.get(payment);
	}

	private static final int UNION_CARD = 1;// 银联卡
	private static final int UNION_QRCODE = 2;// 二维码
	private static final int WEIXIN_QRCODE = 3;// 微信二维码
	private static final int ALI_QRCODE = 4;// 支付宝二维码

	/**
	 * Only the two scan types reach a query; any payment other than 4 gets the second name.
	 */
	private String getQueryStr() {
		if (payment == ALI_QRCODE) {
			return "支付宝扫码查询";
		} else {
			return "微信扫码查询";
		}
	}

	/**
	 * Names the extra that carries the original transaction number on a refund. It mirrors the key
	 * onActivityResult read: unionPayTradeNo gives oldUnionPayTradeNo, orderNo gives oldOrderNo,
	 * and traceNo gives oldTrace.
	 */
	private String getTraceNoKey() {
		if (payment == UNION_QRCODE) {
			return "oldUnionPayTradeNo";
		} else if (payment == WEIXIN_QRCODE || payment == ALI_QRCODE) {
			return "oldOrderNo";
		} else {
			return "oldTrace";
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isBack = false;
		payed = false;
		refunded = false;
		isRefund = false;
		isSaved = false;
		choosedPayWay = false;

		Sn = AFApplication.SN;

		res = new JSONObject();

		Bundle extras = getIntent().getExtras();

		this.setAndBindRootView(R.layout.bocpay_view, this);
		try {
			JSONObject jo = null;
			if (extras != null) {
				// "params" carries "data", the sale object with "money" in fen and "f_revenue",
				// and "callback", which is returned to the caller after a successful save.
				jo = new JSONObject(extras.getString("params"));
			}
			if (jo != null) {
				sellinfo = jo.getJSONObject("data");
				callback = jo.getString("callback");
			}
			// money is in fen. For example, 1234 shows as Fee "12.34" and is sent as amount
			// "000000001234", padded to the 12 digits the payment app is given.
			int fee = sellinfo.getInt("money");
			revenue = sellinfo.getString("f_revenue");
			Fee.set(fen2Yuan(fee));
			amount = int2StrByLength(fee, 12);
		} catch (JSONException e) {
			return;
		}

		PayMessage.set("请确认支付金额并选择支付方式,再点击“确认支付”按钮");

		// btns1 holds the initial confirm and cancel buttons. btns2 replaces it only after a
		// failed save.
		showButtonGroup(R.id.btns1);
		uiControlQueryBtn(DISABLE);

		preDisplayUiWork();
	}

	public void showButtonGroup(int idbtn) {
		int[] ids = new int[] { R.id.btns1, R.id.btns2 };
		for (int id : ids) {
			if (idbtn == id && id != R.id.btnQuery)
				findViewById(id).setVisibility(View.VISIBLE);
			else
				findViewById(id).setVisibility(View.GONE);
		}

	}

	public void preDisplayUiWork() {
		// Each listener sets payment only when its button becomes checked, but sets choosedPayWay
		// on any change. onEnsure checks that flag before paying.
		RadioButton btn = (RadioButton) findViewById(R.id.btnSwipeCard);
		btn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked)
					payment = UNION_CARD;
				choosedPayWay = true;
			}
		});

		btn = (RadioButton) findViewById(R.id.btnUnionCode);
		btn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked)
					payment = UNION_QRCODE;
				choosedPayWay = true;
			}
		});

		btn = (RadioButton) findViewById(R.id.btnWXCode);
		btn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked)
					payment = WEIXIN_QRCODE;
				choosedPayWay = true;
			}
		});

		btn = (RadioButton) findViewById(R.id.btnAliCode);
		btn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked)
					payment = ALI_QRCODE;
				choosedPayWay = true;
			}
		});

	}

	@Override
	public void onAttachedToWindow() {
		// 关闭菜单键
		getWindow().clearFlags(FLAG_NEEDS_MENU_KEY);
		// From Android 4.0 the type of an added window can no longer change; the change throws.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		super.onAttachedToWindow();
	}

	// 屏蔽Home键和清除键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes HOME and CLEAR here, so they never reach the default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_CLEAR:
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	// 控制点击更新的按钮可用性
	public void ableControl(boolean able) {
		// Disabled while a transaction or save is in flight. onResume and a failed save enable
		// them again.
		int[] ids = new int[] { R.id.btnEnsure, R.id.btnCancel, R.id.btnReSave,
				R.id.btnRefund, R.id.btnQuery };
		for (int i = 0; i < ids.length; i++) {
			findViewById(ids[i]).setEnabled(able);
		}
	}

	// 控制单选按钮的可用性
	public void radioGroupControl(boolean able) {
		RadioGroup group = (RadioGroup) findViewById(R.id.paymentGroup);
		for (int i = 0; i < group.getChildCount(); i++) {
			group.getChildAt(i).setEnabled(able);
		}
	}

	// 是否需要主动查询
	private boolean needQuery() {
		return (payment == ALI_QRCODE || payment == WEIXIN_QRCODE);
	}

	// 控制查询按钮
	private void uiControlQueryBtn(boolean bool) {
		if (bool)
			findViewById(R.id.btnQuery).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.btnQuery).setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// This runs before the isBack check, so it happens on every resume, including the
			// first one after onCreate.
			LDDevice.logout();

			// 若没有反回无动作
			if (!isBack)
				return;

			// 解除控制
			ableControl(ENABLE);
			// isRefund, set by onRefund before launching, tells whether this result belongs to a
			// refund or to a payment or query.
			if (!isRefund) {
				// 支付返回
				if (res.has("code")) {
					// A code of 200 comes from RESULT_OK. Message 0 disables the buttons and
					// starts the server save.
					if (res.getInt("code") == 200) {
						payed = true;
						Message msg = new Message();
						msg.what = 0;
						mHandler.sendMessage(msg);
						return;
					} else {

						// 对于扫码的情形
						if (needQuery()) {
							// A failed result from a scan payment may still have been paid, so the
							// query button is shown to check the order.
							PayMessage.set("如已付款请点击查询订单按钮！否则重新支付或返回");
							uiControlQueryBtn(ENABLE);
						}
					}
				}
				Toast.makeText(this, "支付失败:" + res.get("erro"), Toast.LENGTH_LONG)
						.show();
			} else {
				// Setting refunded lets toFinish close the activity even though nothing was saved.
				if (res.has("code") && res.getInt("code") == 200) {
					refunded = true;
					Message msg = new Message();
					msg.what = 1;
					mHandler.sendMessage(msg);
				} else {
					Toast.makeText(this, "退款失败:" + res.get("erro"),
							Toast.LENGTH_LONG).show();
				}
			}
		} catch (Exception e) {
			Log.e("erro", "resume：" + e.getMessage());
		}
	}

	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				ableControl(DISABLE);// 控制不可用
				toSaveSellGas("支付成功，正在入账请稍等...");
			} else if (msg.what == 1) {// 这是退款
				toFinish();
			} else if (msg.what == 2) {// 这是入账成功
				PayMessage.set("入账成功，准备返回写卡...");
				toFinish();
			} else if (msg.what == 3) {
				showButtonGroup(R.id.btns2);
				alert("入账失败，请点击重新保存或退款返回...");
				PayMessage.set("入账失败，请点击重新保存或退款返回...(" + msg.obj + ")");
				ableControl(ENABLE);
			} else if (msg.what == 4) {
			}
		};
	};

	// 弹窗提示
	public void alert(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("系统提示");
		builder.setMessage(msg);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		// Not cancelable, so only the OK button closes the dialog.
		builder.setCancelable(false);

		builder.create();
		builder.show();

	}

	// 拦截返回
	public boolean dispatchKeyEvent(KeyEvent event) {
		// 监听后退按键
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			confirmBack();
		}
		// Back leaves only through the confirm dialog.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
			return true;
		return super.dispatchKeyEvent(event);
	}

	// 结束返回
	public void toFinish() {
		// If the sale was paid and saved, the caller gets RESULT_OK with the callback. If it was
		// paid but not saved, leaving is blocked until a refund succeeds. If it was unpaid, the
		// activity finishes with the default result.
		if (payed) {
			if (isSaved) {
				Intent intent = new Intent();
				intent.putExtra("callback", callback);
				setResult(RESULT_OK, intent);
			} else {
				if (!refunded) {
					alert("你的该笔账单尚未退款请先退款");
					return;
				}
			}
		}

		finish();
	}

	// 确认返回
	public void confirmBack() {

		String msg = "尚未支付，确认要返回吗？（如已付款请点击取消）";
		// The cancel button and Back both end up here. Only the positive button calls toFinish,
		// which can still refuse.
		Dialog alertDialog = new AlertDialog.Builder(this, R.style.AlertDialog)
				.setMessage(msg).setTitle("提示")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						toFinish();
					}
				}).setNegativeButton("取消", null).create();
		alertDialog.setCancelable(false);
		alertDialog.show();
	}

	// 重新入账
	public Command onReSave = new Command() {

		@Override
		public void Invoke(View view, Object... args) {
			ableControl(DISABLE);// 控制不可用
			toSaveSellGas("正在重新发起入账请求，请稍候...");

		}
	};

	// 将数据提交到服务器入账
	public void toSaveSellGas(String msg) {
		PayMessage.set(msg);
		// The request must not run on the UI thread; the outcome comes back through mHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String f_serial_id = TraceNo.get();
					// Card payments build the serial from the terminal SN, today's date as
					// yyyyMMdd and the trace number. Scan payments use the order number as it is.
					if (payment == UNION_CARD) {
						SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
						Date date = new Date(); // this object contains the current date
												// value
						String today = formatter.format(date);
						f_serial_id = AFApplication.SN + today + f_serial_id;
					}

					sellinfo.put("f_out_trade_no", f_serial_id);

					// The endpoint is built from the cc_base_url preference. For example, revenue
					// "X" gives base + "/rs/logic/XSaveCharge".
					String url = CommUtil.getSharedPreference(MainActivity.context,
							"cc_base_url")
							+ "/rs/logic/" + revenue + "SaveCharge";
					HttpClient client = CommUtil.getTimeoutHttpClient();
					HttpPost post = new HttpPost(url);

					post.setEntity(new StringEntity(sellinfo.toString(), "utf-8"));
					// 发起http请求
					HttpResponse response = client.execute(post);
					int code = response.getStatusLine().getStatusCode();
					// The sale counts as saved only when the HTTP status and the body's "code" are
					// both 200. The returned id is stored in MainActivity.sellgas_id.
					if (code == 200) {
						String res = EntityUtils.toString(response.getEntity(), "UTF8");
						JSONObject obj = new JSONObject(res);

						// 保存成功
						if (obj.getInt("code") == 200) {
							MainActivity.sellgas_id = obj.get("id").toString();
							// Set before message 2 is posted, so toFinish sees it and returns
							// RESULT_OK.
							isSaved = true;//设置本地保存成功
							Message msg1 = new Message();
							msg1.what = 2;
							mHandler.sendMessage(msg1);
							return;
						}
					}
					// A failed save posts 3, which shows the re-save and refund buttons (btns2) instead
					// of btns1.
					Message msg2 = new Message();
					msg2.what = 3;
					msg2.obj = code;
					mHandler.sendMessage(msg2);
				} catch (JSONException e) {
					Message msg2 = new Message();
					msg2.what = 3;
					msg2.obj = "001";
					mHandler.sendMessage(msg2);
				} catch (IOException e) {
					Message msg2 = new Message();
					msg2.what = 3;
					msg2.obj = "002";
					mHandler.sendMessage(msg2);
				} catch (Exception e) {
					Message msg2 = new Message();
					msg2.what = 3;
					msg2.obj = "003";
					mHandler.sendMessage(msg2);
				}
			}
		}).start();
	}

	public static String logStr = "";

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Marks that a transaction came back, so the following onResume processes res.
		isBack = true;// 返回表示进行操作
		int code = 0;
		String reason = "";
		try {
			// A cancel carries an optional "reason" extra, which is shown later in the failure
			// toast.
			if (resultCode == RESULT_CANCELED) {
				radioGroupControl(DISABLE);//屏蔽单选
				reason = data == null ? "" : data.getStringExtra("reason");
				code = 500;
			} else if (resultCode == RESULT_OK) {
				code = 200;
				uiControlQueryBtn(DISABLE);
				radioGroupControl(DISABLE);
				// A refund or query result leaves TraceNo unchanged, so TraceNo still holds the
				// original payment's number.
				if (!isRefund) {
					PayType.set(data.getStringExtra("type"));
					String traceNo = "";
					// The number's extra name depends on the payment type and pairs with
					// getTraceNoKey.
					if (payment == UNION_QRCODE) {
						traceNo = data.getStringExtra("unionPayTradeNo");
					} else if (payment == WEIXIN_QRCODE
							|| payment == ALI_QRCODE) {
						traceNo = data.getStringExtra("orderNo");
					} else {
						traceNo = data.getStringExtra("traceNo");
					}
					TraceNo.set(traceNo);
					CardNo.set(data.hasExtra("cardNo") ? data
							.getStringExtra("cardNo") : "");
				}
			} else {
				radioGroupControl(DISABLE);//屏蔽单选
				code = 500;
				reason = "resultCode:" + resultCode;
			}
			res.put("code", code);
			res.put("erro", reason);
		} catch (JSONException e) {
			Log.e("erro", "onActivityResult：" + e.getMessage());
			radioGroupControl(DISABLE);//屏蔽单选
		}
	}

	// 将数字替换成指定长度的字符串
	private String int2StrByLength(int number, int len) {
		// Left-pads with zeros, for example 5 with len 3 gives "005". A number already len digits
		// or longer is returned unchanged.
		String res = String.valueOf(number);
		while (res.length() < len)
			res = "0" + res;
		return res;
	}

	// 将分转换成元的字符串
	private String fen2Yuan(Object number) {
		if (number == null)
			return "0.00";
		// Dividing whole fen by 100 is exact, so setScale(2) only fixes the format. For example, 5
		// gives "0.05".
		BigDecimal fee = new BigDecimal(number.toString());
		fee = fee.divide(new BigDecimal(100)).setScale(2, BigDecimal.ROUND_HALF_UP);
		return fee.toString();
	}

	// 确认按钮
	public Command onEnsure = new Command() {
		public void Invoke(View view, Object... args) {
			// Paying again is allowed after a refund, because refunded is then true.
			if (payed && !refunded) {
				alert("已经支付成功，请不要重复支付");
				return;
			}
			if (!choosedPayWay) {
				alert("请先选择支付方式，然后点击确认按钮");
				return;
			}
			ableControl(DISABLE);// 控制不可用
			toBocPay();
		}

	};

	// 查询按钮
	public Command onQuery = new Command() {
		public void Invoke(View view, Object... args) {
			ableControl(DISABLE);// 控制不可用
			toQueryOrder();
		}
	};

	// 退款按钮
	public Command onRefund = new Command() {
		public void Invoke(View view, Object... args) {
			ableControl(DISABLE);// 控制不可用
			if (!payed) {
				alert("没有支付无法退款");
			} else {
				// Marks the next result as a refund for onResume, and makes toBocPay send the
				// refund name and the original number.
				isRefund = true;
				toBocPay();
			}
		}

	};

	// 取消按钮
	public Command onCancel = new Command() {
		public void Invoke(View view, Object... args) {
			confirmBack();
		}

	};

	public void toBocPay() {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName("com.boc.smartpos.bankpay",
				"com.boc.smartpos.bankpay.ui.MainActivity"));
		// After a payment, or when a refund was requested, the app gets the refund name and
		// original number instead of an amount.
		if (payed || isRefund) {
			intent.putExtra("transName", getRefundStr());
			intent.putExtra(getTraceNoKey(), TraceNo.get());
		} else {
			intent.putExtra("transName", getPaymentStr());
			intent.putExtra("amount", amount);
		}
		// Pay, refund and query all use request code 0, and onActivityResult handles them the same
		// way by resultCode.
		startActivityForResult(intent, 0);
	}

	public void toQueryOrder() {

		Intent intent = new Intent();
		intent.setComponent(new ComponentName("com.boc.smartpos.bankpay",
				"com.boc.smartpos.bankpay.ui.MainActivity"));
		// A query result returns through the same onActivityResult and onResume path as a payment,
		// since isRefund is false here.
		intent.putExtra("transName", getQueryStr());
		startActivityForResult(intent, 0);
	}
}
