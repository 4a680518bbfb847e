/*
 * Posts a Runnable to the main looper after a delay, so code on any thread can queue UI work.
 */
package com.taldalin.hybrid.plugin;

import android.os.Handler;
import android.os.Looper;

/**
 * 在UI线程上执行任务。
 */
public class TaskExecutor {

    /**
     * 延迟delayMs毫秒后在UI线程上执行task。
     *
     * @param delayMs
     * @param task
     */
    public static void scheduleTaskOnUiThread(long delayMs, Runnable task) {
        new Handler(Looper.getMainLooper()).postDelayed(task, delayMs);
    }
}
