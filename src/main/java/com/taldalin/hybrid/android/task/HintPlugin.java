/*
 * Forwards prompt text to the owning GenericAsyncTask as progress, or logs it when no task is
 * attached.
 */
package com.taldalin.hybrid.android.task;

import android.util.Log;

/**
 * 提示插件
 */
public class HintPlugin {

	/** 异步任务 */
	GenericAsyncTask task;
	
	/**
	 * 构造初始化
	 * 
	 * @param task 异步任务
	 */
	public HintPlugin(GenericAsyncTask task) {
		this.task = task;
	}
	
	public void prompt(String msg) {
		if (this.task != null) {
			this.task.hint(msg);
		} else {
			Log.d("提示信息", msg);
		}
	}
}
