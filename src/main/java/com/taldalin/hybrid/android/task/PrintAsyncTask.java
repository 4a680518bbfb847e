/*
 * Prints a string through AFApplication.printer on a background thread, showing a printing dialog
 * meanwhile, and returns the printer's JSON reply to the page. The printer is initialised on
 * demand, and a failure becomes a JSON object with code 500 and a msg. onPostExecute builds a
 * callback script only when backresult is 1.
 */
package com.taldalin.hybrid.android.task;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.taldalin.hybrid.activity.HybridActivity;
import com.taldalin.hybrid.application.AFApplication;
import com.taldalin.hybrid.pos.reader.CardAgent;
import com.taldalin.hybrid.util.CommUtil;

import org.json.JSONObject;

/**
 * 打印字符串JSON格式
 *
 */

public class PrintAsyncTask extends AsyncTask<String, String, JSONObject> {

	/** 容器对象 */
	@SuppressLint("StaticFieldLeak")
	protected HybridActivity hybridActivity;

	/** 回调函数 */
	protected String callback;

	/** 字符串参数 */
	protected String params;

	/** 回调参数类型 0：params  1：整个json */
	protected int backresult = 0;

	/**
	 * 初始化，设置一些基础信息
	 *
	 * @param hybridActivity
	 * @param params
	 * @param callback
	 * @param backresult
	 */
	public PrintAsyncTask(HybridActivity hybridActivity, String params, String callback, int backresult) {

		this.hybridActivity = hybridActivity;
		this.callback = callback;
		this.params = params;
		this.backresult = backresult;
	}

	@Override
	protected JSONObject doInBackground(String... params) {

		JSONObject data = new JSONObject();
		try {
			// initPos runs only when no printer exists yet; the print call below runs in both
			// cases.
			if(AFApplication.printer==null)
				AFApplication.initPos(this.hybridActivity);
				String result=AFApplication.printer.print(this.params);
				// The printer reply must be JSON object text, otherwise parsing throws into the
				// code 500 path.
				data= new JSONObject(result);
				CardAgent.log("调用业务返回值"+data.toString());
				return data;
		} catch (Exception e) {
			try {
				data.put("code", 500);
				String msg = "错误内容:";
				// The cause's message is preferred, so a wrapped exception whose cause says X
				// gives 错误内容:X; without a cause, the exception's own message or class is used.
				if (e.getCause() != null) {
					Throwable cause = e.getCause();
					if (cause.getMessage() != null) {
						msg += cause.getMessage();
					} else {
						msg += cause.getClass();
					}
				} else if (e.getMessage() == null) {
					msg += e.getClass();
				} else {
					msg += e.getMessage();
				}
				data.put("msg", msg);
				return data;
			} catch (Exception ex){}
		}finally{
			// postlog2 runs after every attempt, whether it succeeded or failed.
			CardAgent.postlog2();
		}
		return null;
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
		hybridActivity.setMessage("正在打印，请等待...");
		hybridActivity.showProgress();
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);

		this.hybridActivity.closeProgress();

		if (callback != null && result != null) {
			try {

				String js = "";

				if (callback.contains("()")) {
					callback = callback.substring(0, callback.indexOf("("));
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
