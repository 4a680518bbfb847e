/*
 * Runs a task described by a JSON object on a background thread through
 * NativeBaseMethod._executeTask and reports the outcome with a callback and alert messages. The
 * json must carry a hint array whose slots 0, 1 and 2 give the progress, success and failure
 * texts; the callback pattern arrives as the first execute argument. Subclasses can override
 * action to change the work while keeping the hint and callback handling.
 */
package com.taldalin.hybrid.android.task;

import android.os.AsyncTask;

import com.taldalin.hybrid.activity.HybridActivity;
import com.taldalin.hybrid.android.NativeBaseMethod;
import com.taldalin.hybrid.util.CommUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通用任务类
 */
public class SimpleAsyncTask extends AsyncTask<String, String, JSONObject> {

	/** 容器对象 */
	protected HybridActivity hybridActivity;
	
	/** json数据 */
	protected JSONObject json;
	
	/** 回调函数 */
	protected String callback;
	
	/** 过程提示信息串 */
	protected String progressHint;
	
	/** 成功提示信息串 */
	protected String successHint;
	
	/** 失败提示信息串 */
	protected String failureHint;
	
	/**
	 * 异步任务类
	 * 
	 * @param hybridActivity 容器
	 * @param json
	 */
	public SimpleAsyncTask(HybridActivity hybridActivity, JSONObject json) {
		this.hybridActivity = hybridActivity;
		this.json = json;
	}
	
	@Override
	protected JSONObject doInBackground(String... params) {
		try {
			this.callback = params[0];
			
			JSONArray hints = this.json.getJSONArray("hint");
			// isNull also returns true for an index past the end, so a shorter hint array simply
			// leaves the later texts null.
			if(!hints.isNull(0)) {
				this.progressHint = hints.getString(0);
			}
			if(!hints.isNull(1)) {
				this.successHint = hints.getString(1);
			}
			if(!hints.isNull(2)) {
				this.failureHint = hints.getString(2);
			}
			
			this.publishProgress(this.progressHint);
			// Any exception here, including a missing hint array, yields null and so the failure
			// hint.
			return this.action();
		} catch (Exception e) {
		}
		
		return null;
	}
	
	/**
	 * 执行动作
	 * 
	 * @return
	 * @throws Exception 
	 */
	protected JSONObject action() throws Exception {
		
		return NativeBaseMethod._executeTask(hybridActivity.mWebView, this.json);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		this.hybridActivity.createProgressDialog(0);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		
		this.hybridActivity.closeProgress();

		if (result != null) {
			try {
				// A result without code counts as success, e.g. {"code":500} shows the failure
				// hint while {"ok":1} triggers the callback.
				if(!result.has("code") || result.getInt("code") == 200) {
					if(this.callback != null) {
						// The callback is used as a format pattern, with the result's JSON text
						// substituted for its placeholder.
						CommUtil.evaluateJavascript(this.hybridActivity.mWebView, String.format(this.callback, result.toString()));
					}
					
					if(this.successHint != null) {
						NativeBaseMethod.alert(this.hybridActivity.mWebView, this.successHint);
					}
				} else {
					if(this.failureHint != null) {
						NativeBaseMethod.alert(this.hybridActivity.mWebView, this.failureHint);
					}
				}
			} catch(Exception e) {
				if(this.failureHint != null) {
					NativeBaseMethod.alert(this.hybridActivity.mWebView, this.failureHint);
				}
			}
		} else {
			if(this.failureHint != null) {
				NativeBaseMethod.alert(this.hybridActivity.mWebView, this.failureHint);
			}
		}
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);

		this.hybridActivity.setMessage(values[0]);
	}
}
