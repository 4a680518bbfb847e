/*
 * Runs one payment, and on request its refund, through the transaction app reached by
 * AppHelper.callTrans, then posts the charge record to the server. onCreate reads the amount and
 * the record from the launching intent's params. The Ensure, Query and Refund commands hand a task
 * to callTrans; onActivityResult turns the reply into a code/erro pair in the static res, and
 * onResume reads res and posts a what-code to mHandler. A successful payment starts toSaveSellGas
 * on a worker thread, which posts 2 or 3 back to mHandler. toFinish returns RESULT_OK with the
 * callback only after the save succeeded, and refuses to leave a paid order that is neither saved
 * nor refunded.
 */
package com.taldalin.hybrid.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.taldalin.hybrid.R;
import com.taldalin.hybrid.application.AFApplication;
import com.taldalin.hybrid.pos.device.CTYSDevice;
import com.taldalin.hybrid.util.CommUtil;
import com.ums.AppHelper;

import gueei.binding.Command;
import gueei.binding.app.BindingActivity;
import gueei.binding.observables.StringObservable;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bound to umspay_view with this object as its model, so the public StringObservable and Command
 * fields are what the layout reads and invokes.
 */
public class ChinaUmsPayActivity extends BindingActivity {
	/**
	 * Amount in yuan with two decimals, set once in onCreate through fen2Yuan.
	 */
	public StringObservable Fee = new StringObservable("");
	/**
	 * Trace number from an approved payment reply; toSaveSellGas builds the order number from it.
	 */
	public StringObservable TraceNo = new StringObservable("");
	public StringObservable PayMessage = new StringObservable("");

	/**
	 * Spliced into the save URL path as revenue + "SaveCharge".
	 */
	private String revenue = "";
	/**
	 * Stays 0 until a radio button is checked; onEnsure refuses to pay before that.
	 */
	private int payment;// 支付方式 1磁条卡，2二维码

	/**
	 * Reference number from an approved payment reply, sent back in the refund task.
	 */
	public StringObservable refNo = new StringObservable("");
	/**
	 * Amount in fen as a decimal string, e.g. money 1234 gives "1234" while Fee shows "12.34".
	 */
	private String amount;// 支付金额

	public static final int FLAG_NEEDS_MENU_KEY = 0x08000000;

	// 控制按钮是否可用
	private final static boolean ENABLE = true;
	private final static boolean DISABLE = false;

	// 获取支付方式对应的交易应用名
	private String getPaymentStr()
	{
		// Transaction app name for callTrans; any payment value other than 1 maps to the second
		// name.
		return payment==1?"银行卡收款":"POS通码上收";
	}
	private String getTransType()
	{
		return payment==1?"消费":"码上收";
	}

	/**
	 * Set by onActivityResult, so onResume only judges res after the transaction app has returned,
	 * not on first start.
	 */
	private boolean isBack;// 是否从支付界面返回
	private boolean payed;// 是否支付成功
	private boolean refunded;// 是否退款成功
	public boolean isRefund;// 是否是退款方式 否：支付
	/**
	 * Set by the worker thread when the server answers code 200; toFinish needs it to return
	 * RESULT_OK.
	 */
	private boolean isSaved;
	private boolean choosedPayWay;// 是否选择了支付方式

	/**
	 * The "data" object from params; toSaveSellGas adds f_out_trade_no and posts the whole object.
	 */
	private JSONObject sellinfo;//入账数据
	private String callback;// 回调标识


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isBack = false;
		payed = false;
		refunded = false;
		isRefund = false;
		isSaved = false;
		choosedPayWay = false;
		// res is static, so it is replaced here to give each instance a fresh code/erro pair.
		res = new JSONObject();
		Bundle bundle = getIntent().getExtras();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setAndBindRootView(R.layout.umspay_view, this);
		JSONObject jo;
		//解析数据
		try {
			// params must hold a data object with money (int, fen) and f_revenue, plus callback; a
			// missing key returns early and skips the message, button group and radio listeners
			// below.
			jo = new JSONObject(bundle.getString("params"));
			sellinfo = jo.getJSONObject("data");
			int fee = sellinfo.getInt("money");
			// e.g. money 250 shows "2.50".
			Fee.set(fen2Yuan(fee));
			amount = fee+"";
			revenue = sellinfo.getString("f_revenue");
			callback = jo.getString("callback");
		} catch (JSONException e) {
			return;
		}
		PayMessage.set("请确认支付金额并选择支付方式,再点击“确认支付”按钮");
		// The query button stays hidden until a QR payment fails.
		showButtonGroup(R.id.btns1);
		uiControlQueryBtn(false);
		preDisplayUiWork();
	}

	// 显示指定的按钮布局，隐藏其余
	public void showButtonGroup(int id) {
		// Only the group equal to id becomes visible; every other listed group is set GONE, e.g.
		// showButtonGroup(R.id.btns2) hides btns1.
		int[] viewIds = new int[] { R.id.btns1, R.id.btns2 };
		for (int i = 0; i < viewIds.length; i++) {
			if (id == viewIds[i] && viewIds[i] != R.id.btnQuery)
				findViewById(viewIds[i]).setVisibility(View.VISIBLE);
			else
				findViewById(viewIds[i]).setVisibility(View.GONE);
		}
	}

	/**
	 * choosedPayWay turns true on any checked change, even an uncheck, and payment follows only
	 * the newly checked button: switching from card to QR fires card (false, payment kept) then QR
	 * (true, payment = 2).
	 */
	public void preDisplayUiWork() {
		((RadioButton) findViewById(R.id.btnSwipeCard)).setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked){
						payment = CARD;
				}
				choosedPayWay = true;
			}
		});
		((RadioButton) findViewById(R.id.btnUnionCode)).setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked) {
				if (isChecked){
						payment = QRCODE;
				}
				choosedPayWay = true;
			}
		});
	}

	// 清除菜单键标志并设置窗口类型
	@Override
	public void onAttachedToWindow() {
		this.getWindow().clearFlags(FLAG_NEEDS_MENU_KEY);
		// The keyguard-dialog window type is what allows onKeyDown to see KEYCODE_HOME on
		// platforms that permit it. From Android 4.0 the type of an added window can no longer
		// change; the change throws.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		super.onAttachedToWindow();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// HOME and CLEAR are consumed so they cannot leave the payment screen.
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_CLEAR:
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	// 控制按钮可用或不可用
	public void ableControl(boolean usable) {
		// All five action buttons switch together; they are disabled while a transaction or save
		// is running.
		int[] ids = new int[] { R.id.btnEnsure, R.id.btnCancel, R.id.btnReSave,
				R.id.btnRefund, R.id.btnQuery };
		for (int id : ids) {
			findViewById(id).setEnabled(usable);
		}

	}

	// 控制支付选择单选按钮可用或不可用
	public void radioGroupControl(boolean usable) {
		// Called once the transaction app has returned, so the payment mode cannot change after an
		// attempt.
		RadioGroup payments = (RadioGroup) findViewById(R.id.paymentGroup);
		int count = payments.getChildCount();
		for (int i = 0; i < count; i++) {
			payments.getChildAt(i).setEnabled(usable);
		}
	}

	// 是否需要支付查询
	private boolean needQuery() {
		// Only QR payments can be looked up, as toQueryOrder asks for a scan trade.
		return payment == QRCODE;
	}

	// 是否需要查询按钮
	private void uiControlQueryBtn(boolean
								   needQuery) {
		if (needQuery)
			findViewById(R.id.btnQuery).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.btnQuery).setVisibility(View.GONE);
	}

	/**
	 * Written by onActivityResult and read by onResume: code 200 means approved, 500 means failed
	 * with the reason in erro.
	 */
	public static JSONObject res;// 固定返回

	@Override
	protected void onResume() {
		super.onResume();
		// 平板pos登出
		CTYSDevice.logout();
		try {
			// Skips the result handling until onActivityResult has run.
			if (!isBack) {
				return;
			}
			// 现在可用所有按钮
			ableControl(ENABLE);
			// isRefund decides whether res describes a payment or a refund.
			if (!isRefund) {// 支付
				boolean hasCode = res.has("code");
				if (hasCode && res.getInt("code") == 200) {
					payed = true;
					// mHandler handles this on the main thread after onResume returns.
					Message msg = new Message();
					msg.what = 0;
					mHandler.sendMessage(msg);
				} else {
					// 支付失败了, 有的可用查询看是不是成功
					if (hasCode) {
						// The query button appears only for QR payments that came back with a
						// code.
						if (needQuery()) {
							PayMessage.set("如已付款请点击查询订单按钮！否则重新支付或返回");
							uiControlQueryBtn(true);
						}
					}
					Toast.makeText(ChinaUmsPayActivity.this,"支付失败:" + res.get("erro"), Toast.LENGTH_LONG).show();
					return;
				}
			} else {// 退款
				if (res.has("code") && res.getInt("code") == 200) {
					refunded = true;
					Message msg = new Message();
					msg.what = 1;
					mHandler.sendMessage(msg);
				} else {
					Toast.makeText(ChinaUmsPayActivity.this,"退款失败:" + res.get("erro"), Toast.LENGTH_LONG).show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created on the main thread, so every message from the save thread is handled there: 0
	 * payment approved, 1 refund approved, 2 saved, 3 save failed with the reason in msg.obj, 4
	 * ignored.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				ableControl(DISABLE);// 禁用所有按钮
				toSaveSellGas("支付成功，正在入账请稍等...");
			} else if (msg.what == 1) {
				toFinish();
			} else if (msg.what == 2) {
				PayMessage.set("入账成功，准备返回写卡...");
				//磁条卡特殊处理
				if (payment == CARD) {
					String message = "请先插好燃气卡，再点击\"确定\"按钮进行写卡！";
					Dialog dialog = new AlertDialog.Builder(ChinaUmsPayActivity.this,
							R.style.AlertDialog).setMessage(message).setTitle("提示")
							.setPositiveButton("确定",
									new OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											toFinish();
										}
									}).setNegativeButton("取消", null)
							.create();
					dialog.setCancelable(false);
					dialog.show();
				} else {
					toFinish();
				}
			} else if (msg.what == 3) {
				// btns2 holds the re-save and refund buttons.
				showButtonGroup(R.id.btns2);
				alert("入账失败，请点击重新保存或退款返回...");
				PayMessage.set("入账失败，请点击重新保存或退款返回...(" + msg.obj + ")");
				ableControl(ENABLE);// 启用所有按钮

			} else if (msg.what == 4) {

			}
		}
	};

	// 弹出对话框显示提示信息
	public void alert(String msg) {
		// Not cancelable, so only OK closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("系统提示");
		builder.setMessage(msg);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setCancelable(false);
		builder.create();
		builder.show();
	}

	// 返回键按下
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The dialog opens on ACTION_DOWN only, so one press opens one dialog.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			confirmBack();
		}
		// Back leaves only through the confirm dialog.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
			return true;
		return super.dispatchKeyEvent(event);
	}

	// 按下退出键调用
	public void toFinish() {
		// Unpaid leaves with no result; paid and saved returns RESULT_OK with callback; paid,
		// unsaved and refunded leaves with no result; paid, unsaved and not refunded alerts and
		// stays.
		if (payed) {
			if (isSaved) {
				Intent intent = new Intent();
				intent.putExtra("callback", callback);
				// 返回回调标识
				this.setResult(RESULT_OK, intent);
			} else if (!refunded) {
					alert("你的该笔账单尚未退款请先退款");
				return;
			}
		}
		// Pairs with the logout in onResume before the activity closes.
		CTYSDevice.login(this);
		finish();
	}

	// 确认退出
	public void confirmBack() {
		// The text is the same in every state; toFinish still checks whether a refund is due.
		String message = "尚未支付，确认要返回吗？（如已付款请点击取消）";
		Dialog dialog = new AlertDialog.Builder(ChinaUmsPayActivity.this,
				R.style.AlertDialog).setMessage(message).setTitle("提示")
				.setPositiveButton("确定", new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						toFinish();
					}
				}).setNegativeButton("取消", null).create();
		dialog.setCancelable(false);
		dialog.show();
	}

	// 重新入账的点击事件
	public Command onReSave = new Command() {
		public void Invoke(View arg, Object... args) {
			// Buttons come back only through message 3 or the result handling in onResume.
			ableControl(DISABLE);// 禁用所有按钮
			toSaveSellGas("正在重新发起入账请求，请稍候...");
		}
	};

	public void toSaveSellGas(String message) {
		PayMessage.set(message);
		// The request must not run on the UI thread; the outcome comes back through mHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpPost post = null;
				try {

					String transactionId = TraceNo.get();
					// Card orders use AFApplication.SN, then the day as yyyyMMdd, then the trace
					// number; QR orders use the trace number alone.
					if (payment == CARD) {
						transactionId = AFApplication.SN + new SimpleDateFormat(
								"yyyyMMdd").format(new Date()) + transactionId;
					}

					sellinfo.put("f_out_trade_no", transactionId);//订单号
					// e.g. revenue "Gas" posts to the cc_base_url value +
					// "/rs/logic/GasSaveCharge".
					String serverIp = CommUtil.getSharedPreference(MainActivity.context, "cc_base_url");
					String api_url = serverIp + "/rs/logic/" + revenue + "SaveCharge";
					HttpClient httpClient = CommUtil.getTimeoutHttpClient();
					post = new HttpPost(api_url);
					StringEntity entity = new StringEntity(sellinfo.toString(), "utf-8");
					post.setEntity(entity);
					HttpResponse httpResponse = httpClient.execute(post);
					int status = httpResponse.getStatusLine().getStatusCode();
					if (status == HttpStatus.SC_OK) {
						String jsonData = EntityUtils.toString(httpResponse.getEntity(),"UTF8");
						JSONObject object = new JSONObject(jsonData);
						// Success needs both HTTP 200 and code 200 in the body; the returned id
						// goes to MainActivity.sellgas_id.
						if (object.getInt("code") == 200) {
							MainActivity.sellgas_id = object.get("id").toString();
							isSaved = true;
							Message msg = new Message();
							msg.what = 2;
							mHandler.sendMessage(msg);
							return;
						}
					}
					// Any save failure posts 3, which swaps in the re-save/refund button group;
					// msg.obj is the HTTP status, or "001" for bad JSON, "002" for I/O and "003" for
					// anything else.
					Message msg = new Message();
					msg.what = 3;
					// e.g. HTTP 200 with a body code other than 200 posts 3 with obj 200.
					msg.obj = status;
					mHandler.sendMessage(msg);
				} catch (final JSONException e) {
					Message msg = new Message();
					msg.what = 3;
					msg.obj = "001";
					mHandler.sendMessage(msg);
				} catch (final IOException e) {
					Message msg = new Message();
					msg.what = 3;
					msg.obj = "002";
					mHandler.sendMessage(msg);
				} catch (Exception e) {
					Message msg = new Message();
					msg.what = 3;
					msg.obj = "003";
					mHandler.sendMessage(msg);
				}
			}
		}).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		isBack = true;
		int code = 0;
		String erro = "";
		try {
			// A non-OK result becomes code 500 with empty erro, and the payment mode is locked.
			if (RESULT_OK != resultCode) {
				radioGroupControl(false);
				code = 500;
				res.put("code", code).put("erro", erro);
				return;
			}
			JSONObject response;
			// Cancelled or empty replies are written as code 500 too.
			if (data == null || data.getExtras() == null||data.getExtras().getString("result")==null) {
				radioGroupControl(false);
				code = 500;
				res.put("code", code).put("erro", erro);
				return;
			} else if (RESULT_OK == resultCode) {
				uiControlQueryBtn(false);
				radioGroupControl(false);
				// resultCode "0" means the app ran the task; transData.resCode "00" means the
				// trade was approved.
				response = new JSONObject(data.getStringExtra("result"));
				if ("0".equals(response.get("resultCode"))) {
					JSONObject transData = response.getJSONObject("transData");
					if ("00".equals(transData.getString("resCode"))) {
						code = 200;
						// 如果返回成功记下系统流水和参考号
						if (!isRefund) {
							TraceNo.set(transData.getString("traceNo"));
							refNo.set(transData.getString("refNo"));
						}
					} else {
						code = 500;
						erro = transData.getString("resDesc");// 错误信息
					}
				} else {
					code = 500;
					erro = response.getString("resultMsg");// 错误信息
				}
			}
			res.put("code", code);
			res.put("erro", erro);
		} catch (final JSONException e) {
			e.printStackTrace();
		}
	}

	// 左侧补零到指定长度
	private String int2StrByLength(int num, int length) {
		String str = String.valueOf(num);
		while (str.length() < length) {
			str = "0" + str;
		}
		return str;
	}


	/**
	 * Fen to yuan: divides by 100 and rounds half-up to two places, e.g. 1234 gives "12.34" and 5
	 * gives "0.05"; null gives "0.00".
	 */
	private String fen2Yuan(Object obj) {
		if (null == obj) {
			return "0.00";
		}
		BigDecimal b = new BigDecimal(obj.toString());
		b = b.divide(new BigDecimal(100)).setScale(2, BigDecimal.ROUND_HALF_UP);
		return b.toString();
	}

	public Command onEnsure = new Command() {
		public void Invoke(View arg, Object... args) {

			// A second payment is blocked until the first is refunded.
			if (payed && !refunded) {// 支付过且没有退款
				alert("已经支付成功，请不要重复支付");
				return;
			}
			if(!choosedPayWay){
				alert("请先选择支付方式，然后点击确认按钮");
				return;
			}
			// Card payments first ask the user to remove the gas card; Cancel leaves the buttons
			// enabled.
			if(payment == CARD){
				String message = "请先拔下燃气卡，再点击\"确定\"按钮进行支付！";
				Dialog dialog = new AlertDialog.Builder(ChinaUmsPayActivity.this,
						R.style.AlertDialog).setMessage(message).setTitle("提示")
						.setPositiveButton("确定",
								new OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										ableControl(DISABLE);// 禁用所有按钮
										toUMSPay();
										}
								}).setNegativeButton("取消", null)
						.create();
				dialog.setCancelable(false);
				dialog.show();
			}else{
				ableControl(DISABLE);// 禁用所有按钮
				toUMSPay();
			}
		}
	};

	// 查询订单的点击事件
	public Command onQuery = new Command() {
		public void Invoke(View arg, Object... args) {
			ableControl(DISABLE);// 禁用所有按钮
				toQueryOrder();
		}
	};
	// 退款
	public Command onRefund = new Command() {
		public void Invoke(View arg, Object... args) {
			// isRefund is set before toUMSPay so the reply takes the refund branch in onResume;
			// only onCreate sets it back to false.
			if (!payed) {
				alert("没有支付无法退款");
				return;
			}
			ableControl(DISABLE);// 禁用所有按钮
			isRefund = true;
			toUMSPay();
		}
	};

	public Command onCancel = new Command() {
		public void Invoke(View arg, Object... args) {
			confirmBack();
		}
	};

	/**
	 * These match the literal 1 used by getPaymentStr and getTransType.
	 */
	private static final int CARD = 1;
	private static final int QRCODE = 2;
	public static final HashMap<Integer, String> paymentMap = new HashMap<Integer, String>();
	static {
		paymentMap.put(CARD, "银行卡收款");
		paymentMap.put(QRCODE, "二维码消费");
	}

	// 发起支付或退款
	public void toUMSPay() {
		String transApp = "";
		String transType = "";
		JSONObject task = new JSONObject();
		try {
			task.put("appId", CommUtil.getSharedPreference(MainActivity.context, "appId") );
			// A new payment sends only appId and amt; once paid, or in refund mode, the task is a
			// refund carrying refNo and today's date as MMdd.
			if (!payed && !isRefund) {
				transApp = getPaymentStr();
				transType = getTransType();
				task.put("amt", amount);
			}else {
				transApp = "公共资源";
				transType = "退货";
				task.put("useScan", false);
				task.put("amt", amount);
				task.put("refNo", refNo.get());// 交易参考号
				task.put("date", new SimpleDateFormat("MMdd").format(new Date()));
			}
		} catch (JSONException e) {
			Log.e("ChinaUmsPay", "JSONException");
			Toast.makeText(this, "程序错误，无法发起支付", Toast.LENGTH_LONG).show();
		}
        // The reply to this call is what onActivityResult parses.
        AppHelper.callTrans(this, transApp, transType, task);

	}

	// 查询
	public void toQueryOrder() {
		String transApp = "";
		String transType = "";
		JSONObject task = new JSONObject();
		try {
			task.put("appId", CommUtil.getSharedPreference(MainActivity.context, "appId") );
			transApp = "POS通码上收";
			transType = "交易查询";
			task.put("tradeType", "useScan");
			task.put("orderDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		} catch (JSONException e) {
			Log.e("ChinaUmsPay", "JSONException");
			Toast.makeText(this, "程序错误，无法发起支付", Toast.LENGTH_LONG).show();
		}
		AppHelper.callTrans(this, transApp, transType, task);
	}

}
