/*
 * Runs one card payment for a gas sale. It reads the sale JSON from the launching intent and
 * passes the amount to an external POS payment activity. After a successful payment it posts the
 * sale to the server. onActivityResult writes the POS outcome into the static res and sets isBack.
 * onResume then reads res and posts to mHandler, which drives saving, finishing or showing the
 * retry/refund buttons. The flags payed, refunded, isRefund and isSaved decide whether toFinish
 * returns the callback, finishes with no result, or refuses to leave.
 */
package com.taldalin.hybrid.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.taldalin.hybrid.R;
import com.taldalin.hybrid.pos.device.LDDevice;
import com.taldalin.hybrid.util.CommUtil;

import gueei.binding.Command;
import gueei.binding.app.BindingActivity;
import gueei.binding.observables.StringObservable;

import java.io.IOException;
import java.math.BigDecimal;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PayTransferActivity extends BindingActivity {
	/**
	 * The "data" object from the params extra; toSaveSellGas adds f_serial_id and f_terminal_id to
	 * it and posts it as the request body.
	 */
	private JSONObject  sellinfo; 
	/**
	 * amount is the fee in fen as a 12-digit zero-padded string, e.g. "12.5" gives 1250 and
	 * "000000001250"; callback goes back to the caller only on a saved sale.
	 */
	private String amount,callback;
	
	private static boolean DISABLE=false,ENABLE=true;//定义是否可用
	/**
	 * Written by onActivityResult and read by onResume: code 200 for RESULT_OK, 500 for
	 * RESULT_CANCELED, 0 for any other result; erro holds the cancel reason or "".
	 */
	public static JSONObject res;
	private boolean isBack;
	private boolean payed,refunded; 
	public boolean isRefund;
	private boolean isSaved;
	
 	private Button btnEnsure,btnCancel,btnRefund,btnReSave; 
 	public  StringObservable Fee=new StringObservable("");
 	public  StringObservable TraceNo=new StringObservable("");
 	public  StringObservable TerminalId=new StringObservable("");
 	public  StringObservable PayType=new StringObservable("");
 	public  StringObservable PayMessage=new StringObservable("");
 	/**
 	 * Cleared from the window flags in onAttachedToWindow.
 	 */
 	public static final int FLAG_NEEDS_MENU_KEY=0x08000000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);   
		isBack=false;payed=false;refunded=false;isRefund=false;isSaved=false;//是否调用返回,是否已经支付,有无退款,是否已经保存

    	// res is static, so it is replaced here to keep a result from an earlier instance from
    	// being read.
    	res=new JSONObject();
    	
		Bundle bundle=this.getIntent().getExtras();  
 		this.setAndBindRootView(R.layout.ldpay_view,this);//布局文件必须放在前面
		try {
			// On a JSON error the method returns before the prompt is set and before any button
			// group is shown.
			JSONObject jo=new JSONObject(bundle.getString("params"));
			sellinfo=jo.getJSONObject("data"); 
			String fee=String.valueOf(sellinfo.get("f_preamount"));
			Fee.set(fee);
			amount=int2StrByLength(yuan2Fen(fee),12);  
			callback=jo.getString("callback");
		} catch (JSONException e) {
			e.printStackTrace(); 
			return;
		} 
		PayMessage.set("请先确认支付金额,再点击“确认支付”按钮");
		 
		btnCancel=(Button)findViewById(R.id.btnCancel);  
		btnEnsure=(Button)findViewById(R.id.btnEnsure); 
		btnRefund=(Button)findViewById(R.id.btnRefund);
		btnReSave=(Button)findViewById(R.id.btnReSave); 
		showButtonGroup(R.id.btns1); 
	}
	
	//界面控制
	public void showButtonGroup(int viewid){
		int[] viewIds={R.id.btns1,R.id.btns2};
		for(int i=0;i<viewIds.length;i++){
			if(viewid==viewIds[i]){
				this.findViewById(viewIds[i]).setVisibility(View.VISIBLE);
			}else{
				this.findViewById(viewIds[i]).setVisibility(View.GONE);
			}
		}		
	}
	
	@Override
	public void onAttachedToWindow() {
		// 清除菜单键标记，并将窗口设为锁屏对话框类型，以拦截Home键
		this.getWindow()
				.clearFlags(FLAG_NEEDS_MENU_KEY);
		// From Android 4.0 the type of an added window can no longer change; the change throws.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			this.getWindow().setType(
					WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		super.onAttachedToWindow();
	}
	
	/**
	 * Returns the id stored by a successful save and clears it, so a second call gets "".
	 */
	public static String getsellSId(){  
		String id=MainActivity.sellgas_id;
		MainActivity.sellgas_id="";
		return id;
	}
	
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent e) {             
    	switch(keyCode){          
    	case KeyEvent.KEYCODE_HOME :                         
    	case KeyEvent.KEYCODE_CLEAR : 
    		return true;                         
    	default: 
    		return super.onKeyDown(keyCode,e);                 
    	}         
    }
	
	/**
	 * Turns the four buttons off or on together; they are turned off while a payment or save is
	 * pending, and onResume or a failed save turns them back on.
	 */
	public void ableControl(boolean enabled){ 
		int[] btns={R.id.btnEnsure,R.id.btnCancel,R.id.btnReSave,R.id.btnRefund};
		for(int i=0;i<btns.length;i++){
			findViewById(btns[i]).setEnabled(enabled);
		} 
	}
	
	/**
	 * 处理POS刷卡程序返回的结果
	 */
	@Override
	protected void onResume(){
		super.onResume();
		LDDevice.logout();
		try{
			// isBack is set only in onActivityResult, so a resume that does not follow a POS
			// result stops here.
			if(!isBack) return;
			ableControl(ENABLE); 
			//判断是退款还是预支付
			if(!isRefund){
				//预支付  
				if(res.has("code") && res.getInt("code") == 200){ 
					payed=true; 
					Message msg = new Message();
					msg.what=0; 
					mHandler.sendMessage(msg);  
				}else{
					Toast.makeText(PayTransferActivity.this, "支付失败:"+res.get("erro"), Toast.LENGTH_LONG).show();
				}
			} else { // 退款
				// A successful refund posts what 1; toFinish then finishes without setting a
				// result because the sale was never saved.
				if ( res.has("code") && res.getInt("code") == 200) {
						refunded=true;
						Message msg = new Message();
						msg.what = 1;
						mHandler.sendMessage(msg); 
				} else {
					Toast.makeText(PayTransferActivity.this, "退款失败:"+res.get("erro"), Toast.LENGTH_LONG).show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
	} 
	
	//处理信息
	private final Handler mHandler =new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what==0){
				ableControl(DISABLE); 
				toSaveSellGas("支付成功，正在入账请稍等...");
			}else if(msg.what==1){ 
				toFinish();	
			} else if(msg.what==2){
				PayMessage.set("入账成功，准备返回写卡...");
				toFinish();
			} else if (msg.what ==3) { 
				showButtonGroup(R.id.btns2);
				alert("入账失败，请点击重新保存或退款返回...");
				// msg.obj is the HTTP status or one of the error tags set in toSaveSellGas.
				PayMessage.set("入账失败，请点击重新保存或退款返回..."+"("+msg.obj+")");
				ableControl(ENABLE);
			}else if (msg.what ==4){
				
			}
		}
	}; 

	/**
	 * A dialog that cannot be cancelled and has only an OK button.
	 */
	public void alert(String msg){ 
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle("系统提示");
		builder.setMessage(msg); 
		builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
			        dialog.dismiss();
			}
		});
		builder.setCancelable(false);
		builder.create();
		builder.show();
	}

	/**
	 * 重写对返回键的处理
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			if(event.getAction()==KeyEvent.ACTION_DOWN){
				confirmBack();
			}
			// Back leaves only through the confirm dialog.
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Not paid: finish with no result. Paid and saved: RESULT_OK with callback. Paid, unsaved and
	 * refunded: finish with no result. Paid, unsaved and not refunded: alert and stay open.
	 */
	public void toFinish(){
		if(!payed){	
		}else{
			if(isSaved){
				Intent intent=new Intent(); 
				intent.putExtra("callback", callback); 
				setResult(RESULT_OK,intent);
			} else { 
				if(!refunded){
					alert("你的该笔账单尚未退款请先退款");
					return;
				}
			}
		}
		this.finish();
	}
	
	public void confirmBack(){
		String message="尚未支付，确认要返回吗？";
		Dialog alertDialog=new AlertDialog.Builder(this,R.style.AlertDialog)
		.setMessage(message)
		.setTitle("提示")
		.setPositiveButton("确定",new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) { 
				toFinish();
			}
		}).setNegativeButton("取消",null).create();
		alertDialog.setCancelable(false);
		alertDialog.show();
	}
	
 
	/**
	 * Posts the same sellinfo again, including the trace number from the original payment.
	 */
	public Command onReSave=new Command() {
		
		@Override
		public void Invoke(View view, Object... args) {
			ableControl(DISABLE);
			toSaveSellGas("正在重新发起入账请求，请稍候...");			
		}
	};
	
	public void toSaveSellGas(String msg){
		PayMessage.set(msg);
		 
		// The request must not run on the UI thread; the outcome comes back through mHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url;
				HttpClient httpClient;
				HttpPost httpPost;
				// This local res shadows the static field, so the server reply does not overwrite
				// the POS result.
				JSONObject  res; 
		
				try{
					sellinfo.put("f_serial_id", TraceNo.get());
					sellinfo.put("f_terminal_id", TerminalId.get());
				
					// The base address comes from the shared preference cc_base_url.
					url=CommUtil.getSharedPreference(MainActivity.context,"cc_base_url")+"/rs/logic/saveSellGas";
					httpClient=CommUtil.getTimeoutHttpClient();  			
					httpPost=new HttpPost(url);   
					StringEntity strEntity=new StringEntity(sellinfo.toString(),"utf-8");
					httpPost.setEntity(strEntity);
					HttpResponse httpResponse=httpClient.execute(httpPost);				
					int code=httpResponse.getStatusLine().getStatusCode(); 
					// Success needs both HTTP 200 and a body code of 200; HTTP 200 with any other
					// body code falls through to what 3 with obj 200.
					if(code==200){ 	
						String jsonData =EntityUtils.toString(httpResponse.getEntity(),"UTF8");  
						res=new JSONObject(jsonData); 
						if(res.getInt("code")==200){
							// Stored for getsellSId, which reads it once and clears it.
							MainActivity.sellgas_id=res.get("id").toString();
							isSaved=true;
							Message msg2 = new Message();
							msg2.what=2; 
							mHandler.sendMessage(msg2);
							return;
						}
					}
					// Any failure posts what 3, which shows the second button group. obj is the HTTP
					// status, or "001" for bad JSON, "002" for I/O, "003" for anything else.
					Message msg2 = new Message();
					msg2.what=3;  
					msg2.obj=code;
					mHandler.sendMessage(msg2);  
				}catch(JSONException e){
					Message msg2 = new Message();
					msg2.what=3;  
					msg2.obj="001";
					mHandler.sendMessage(msg2);   
				}catch(IOException e){
					Message msg2 = new Message();
					msg2.what=3;  
					msg2.obj="002";
					mHandler.sendMessage(msg2); 
				}catch(Exception e){
					Message msg2 = new Message();
					msg2.what=3;  
					msg2.obj="003";
					mHandler.sendMessage(msg2); 
				}
			}
		}).start();
	}
	  
	@Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
		 isBack=true;
		 // icode stays 0 for result codes other than OK and CANCELED, and onResume treats 0 as a
		 // failure.
		 int icode=0;
		 String msg="";
		 switch (resultCode) {
		 case RESULT_OK:
			 icode=200;
			 PayType.set(data.getStringExtra("type"));
			 TraceNo.set(data.getStringExtra("traceNo"));
			 TerminalId.set(data.getStringExtra("terminalId"));
			 break;
		 case RESULT_CANCELED:
			 icode=500;
			 // A cancel may return no intent, so a null data gives an empty reason.
			 msg=data == null ? "" : data.getStringExtra("reason"); 
			 break;
		 default:
			 break; 
		 } 
		 try {
		 	 res.put("code", icode);
			 res.put("erro", msg); 
		 } catch (JSONException e) {
			 e.printStackTrace();
	     }			 
	}
	 
	
	/**
	 * Only a paid sale can be refunded; setting isRefund makes toPay build a reversal and makes
	 * onResume treat the outcome as a refund.
	 */
	public Command onRefund=new Command() {
		
		@Override
		public void Invoke(View view, Object... args) {	
			ableControl(DISABLE);
			if(!payed){
				alert("没有支付记录无法退款");
				return;
			}else{
				isRefund=true;
				toPay();
			}
		}
	}; 
	
	public Command onCancel=new Command() {
		
		@Override
		public void Invoke(View view, Object... args) {
			confirmBack();	
		}
	}; 
	 

	/**
	 * Left-pads with zeros up to length; a longer string is returned unchanged.
	 */
	private String int2StrByLength(int i,int length){
    	String str=String.valueOf(i);
    	while(str.length()<length){
    		str="0"+str;
    	}
    	return str;
    } 
	/**
	 * Multiplies by 100 and truncates, e.g. "12.5" becomes 1250 and "0.125" becomes 12.
	 */
	private int yuan2Fen(Object fee){
		if(fee==null) return 0;
		
		BigDecimal f=new BigDecimal(fee.toString());
		f=f.multiply(new BigDecimal(100)); 
		return f.intValue();
	}

	/**
	 * Blocks a second payment while a payment stands unrefunded; after a refund a new payment is
	 * allowed.
	 */
	public Command onEnsure=new Command() {
		
		@Override
		public void Invoke(View view, Object... args) {
			ableControl(DISABLE);// 按钮不可用
			if(payed&&!refunded){
				alert("已经支付成功，请不要重复支付");
			}else{
				toPay();
			}
		}
	};

	/**
	 * For a paid or refunding sale, a card sale of type "消费" is reversed by its old trace number
	 * and any other type is returned by amount; otherwise a new sale is requested. The outcome
	 * arrives in onActivityResult with request code 0.
	 */
	public void toPay(){
		Intent intent=new Intent();
		intent.setComponent(new ComponentName("com.landicorp.android.unionpay","com.landicorp.android.unionpay.MainActivity"));
		if(payed||isRefund){
			String type=PayType.get();
			if("消费".equals(type)){
				intent.putExtra("transName", "消费撤销");
				intent.putExtra("oldTrace", TraceNo.get());
			}else{
				intent.putExtra("transName", "扫码付消费退货"); 
				intent.putExtra("amount", amount);
			}
		}else{  
			intent.putExtra("transName", "消费"); 
			intent.putExtra("amount", amount);
		}
		startActivityForResult(intent,0);
	}
}
