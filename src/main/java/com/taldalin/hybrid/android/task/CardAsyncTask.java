/*
 * Runs a card-reader call described by a JSON string on a background thread and hands the outcome
 * back to the page's JavaScript. The constructor stores the activity, the method JSON, the
 * callback name and the result mode. onPreExecute shows a progress dialog. doInBackground resolves
 * each typed argument through resolveMethodParam and invokes the named method by reflection on
 * AFApplication.card. onPostExecute closes the dialog and evaluates the callback in the WebView,
 * while hint lets running code replace the dialog message through publishProgress and
 * onProgressUpdate.
 */
package com.taldalin.hybrid.android.task;

import android.os.AsyncTask;
import android.util.Log;

import com.taldalin.hybrid.activity.HybridActivity;
import com.taldalin.hybrid.application.AFApplication;
import com.taldalin.hybrid.pos.reader.Chip;
import com.taldalin.hybrid.util.CommUtil;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 执行刷卡业务
 *
 */
public class CardAsyncTask extends AsyncTask<String, String, JSONObject> {

	/** 容器对象 */
	protected HybridActivity hybridActivity;

	/** 回调函数 */
	protected String callback;
	
	/** 方法json数据 */
	protected String method;
	
	/** 回调参数类型 0：params  1：整个json */
	protected int backresult = 0;

	/**
	 * 初始化，设置一些基础信息
	 * 
	 * @param hybridActivity
	 * @param method
	 * @param callback
	 * @param backresult
	 */
	public CardAsyncTask(HybridActivity hybridActivity, String method, String callback, int backresult) {

		this.hybridActivity = hybridActivity;
		this.callback = callback;
		this.method = method;
		this.backresult = backresult;
	}

	@Override
	protected JSONObject doInBackground(String... params) {

		JSONObject data = null;
		try {
			data = new JSONObject();
			// The method JSON needs a name and an args field whose value is JSON array text, each
			// element carrying type and value strings.
			JSONObject json = new JSONObject(method);
			JSONArray array = new JSONArray(json.getString("args"));
			Class c = Class.forName("com.taldalin.hybrid.pos.reader.CardAgent");
			Class[] argsClass = new Class[array.length()];
			Object[] objs = new Object[array.length()];
			JSONObject item=null;
			for(int i=0;i<array.length();i++)
			{
				item=array.getJSONObject(i);
				item=resolveMethodParam(item.getString("type"),item.getString("value"));
				// resolveMethodParam yields boxed classes such as Integer.class, and getMethod
				// matches parameter types exactly, so the target method must declare Integer or
				// Double, not int or double.
				argsClass[i]=(Class) item.get("type");
				objs[i]=item.get("value");
			}
			Method method = c.getMethod(json.getString("name"), argsClass);
			// The returned object's toString must be JSON object text; result and params both
			// carry that same text.
			Object back=method.invoke(AFApplication.card, objs);
			JSONObject result = new JSONObject(back.toString());
			data.put("state", "ok");
			data.put("result", result.toString());
			data.put("params", result.toString());
			Log.d("调用业务返回值", data.toString());
		} catch (Exception e) {
			 try {
				data.put("state", "nok");
				 String msg = "";
				 // With no message the exception's class is used, giving text like class
				 // java.lang.NullPointerException.
				 if (e.getMessage() == null) {
					 msg += e.getClass();
				 } else {
					 msg += e.getMessage();
				 }
				 data.put("err_msg", msg);
			} catch (Exception e2){
				return null;
			}
		}
		
		return data;
	}
	
	/**
	 * 解析参数类型和值
	 */
	private JSONObject resolveMethodParam(String type, String value) throws JSONException{
		JSONObject result=new JSONObject();
		if (type == null || "".equals(type.trim())) {
			throw new RuntimeException("配置方法type不能为空!");
		}
		if (value == null) {
			throw new RuntimeException("配置方法value不能为空!");
		}
		type=type.trim();
		value=value.trim();
		// Type names are trimmed and matched case-sensitively, e.g. type int with value " 5 "
		// becomes Integer.class and 5; an unparsable number throws and ends in the nok result.
		if(type.equals("string") || type.equals("String"))
		{
			result.put("type", String.class);
			result.put("value", value);
			
		}
		else if(type.equals("int") || type.equals("Integer"))
		{
			result.put("type", Integer.class);
			result.put("value", Integer.parseInt(value));
		}
		else if(type.equals("double") || type.equals("Double"))
		{
			result.put("type", Double.class);
			result.put("value", Double.parseDouble(value));
		}
		else if(type.equals("chip") ||type.equals("Chip"))
		{
			result.put("type", Chip.class);
			Chip chip=new Chip(Integer.parseInt(value));
			result.put("value", chip);
		}
		else if(type.equals("JSONObject") || type.contains("json"))
		{
			result.put("type", JSONObject.class);
			result.put("value", new JSONObject(value));
		}
		else
		{
			throw new RuntimeException("无法捕获的参数类型!");
		}
		return result;
	}

	/**
	 * 任务执行中提示
	 * 
	 * @param msg
	 */
	public void hint(String msg) {
		
		this.publishProgress(msg);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		this.hybridActivity.createProgressDialog(0);
		hybridActivity.setTitle("提示");
		hybridActivity.setMessage("正在工作，请等待...");
		hybridActivity.showProgress();
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);

		this.hybridActivity.closeProgress();

		if (callback != null && result != null) {
			try {
				
				String js = "";

				// A callback such as done() is cut to done so the argument list can be appended.
				if (callback.contains("()")) {
					callback = callback.substring(0, callback.indexOf("("));
				}
				
				//不关注结果，回调结果参数
				if (result.has("params") && backresult == 0) {
					js = "javascript:" + callback + "(" + result.getString("params") + ");";
				}
				//关注所有结果，回调整个json
				if(backresult == 1)
				{
					js = "javascript:" + callback + "(" +  result.toString() + ");";
				}
				
				CommUtil.evaluateJavascript(this.hybridActivity.mWebView, js);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);

		hybridActivity.setMessage(values[0]);
	}

}
