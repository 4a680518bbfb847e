/*
 * Runs a named logic module through LogicService off the UI thread, passing the first execute
 * argument parsed as a JSON object, then reports back to the page through a JavaScript callback. A
 * HintPlugin registered as the hint service lets the running logic push progress text, which
 * reaches the dialog through publishProgress and onProgressUpdate. The outcome is wrapped with
 * state ok or nok and delivered either as params or as the whole wrapper, depending on backresult.
 */
package com.taldalin.hybrid.android.task;

import android.os.AsyncTask;
import android.util.Log;

import com.taldalin.hybrid.activity.HybridActivity;
import com.taldalin.hybrid.service.LogicService;
import com.taldalin.hybrid.util.CommUtil;

import org.json.JSONObject;

/**
 * 任务异步调用类<br>
 * 可传入一个String类型的参数。
 */
public class GenericAsyncTask extends AsyncTask<String, String, JSONObject> {

	/** 容器对象 */
	protected HybridActivity hybridActivity;

	/** 回调函数 */
	protected String callback;
	
	/** 逻辑服务模块 */
	protected String logic;
	
	/** 回调参数类型 0：params  1：整个json */
	protected int backresult = 0;

	/**
	 * 初始化，设置一些基础信息
	 * 
	 * @param hybridActivity
	 * @param logic
	 * @param callback
	 */
	public GenericAsyncTask(HybridActivity hybridActivity, String logic, String callback) {

		this.hybridActivity = hybridActivity;
		this.callback = callback;
		this.logic = logic;
	}
	
	/**
	 * 初始化
	 * 
	 * @param hybridActivity
	 * @param logic
	 * @param callback
	 * @param backresult 回调参数类型 0：params  1：整个json 
	 */
	public GenericAsyncTask(HybridActivity hybridActivity, String logic, String callback, int backresult){
		this.hybridActivity = hybridActivity;
		this.callback = callback;
		this.logic = logic;
		this.backresult = backresult;
	}

	@Override
	protected JSONObject doInBackground(String... params) {

		JSONObject data = null;
		try {
			data = new JSONObject();

			LogicService logicService = new LogicService(this.hybridActivity);

			// A new LogicService and plugin are built for each run, so hints from this run reach
			// only this task's dialog.
			HintPlugin plugin = new HintPlugin(this);
			logicService.addService("hint", plugin);
			
			// params[0] must hold JSON object text, and run must return a JSONObject, or the cast
			// fails into the nok path.
			JSONObject r = (JSONObject) logicService.run(logic, new JSONObject(params[0]));
			data.put("state", "ok");
			data.put("result", r.toString());
			data.put("params", r.toString());

			Log.d("调用业务返回值", data.toString());
		} catch (Exception e) {
			 try {
				data.put("state", "nok");
				 String msg = "";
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
