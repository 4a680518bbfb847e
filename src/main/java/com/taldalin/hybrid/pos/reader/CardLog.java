/*
 * Background thread that POSTs one log string as a UTF-8 body to the /rs/log address under a base
 * URL. The base is the constructor argument or, when that is null, the cc_base_url shared
 * preference, read when the thread runs rather than when the object is built. An empty log sends
 * nothing, and so does an empty base. Every failure is only logged, so callers never see an
 * exception.
 */
package com.taldalin.hybrid.pos.reader;

import android.util.Log;

import com.taldalin.hybrid.activity.PreludeActivity;
import com.taldalin.hybrid.util.CommUtil;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

/**
 * 在后台线程把读写卡日志提交到 <cc_base_url>/rs/log
 */
public class CardLog extends Thread {
    private String log;
    private String ccBaseUrl;

    public CardLog(String log) {
        this(log, null);
    }

    public CardLog(String log, String ccBaseUrl) {
        this.log = log;
        this.ccBaseUrl = ccBaseUrl;
    }

    @Override
    public void run() {
        if (log == null || log.length() == 0) {
            return;
        }
        try {
            String base = ccBaseUrl;
            if (base == null) {
                base = CommUtil.getSharedPreference(PreludeActivity.context, "cc_base_url");
            }
            if (base.length() == 0) {
                return;
            }
            HttpClient client = CommUtil.getTimeoutHttpClient();
            HttpPost post = new HttpPost(base + "/rs/log");
            post.setEntity(new StringEntity(log, "UTF-8"));
            // The response is neither read nor checked; only exceptions are noticed.
            client.execute(post);
        } catch (Exception e) {
            Log.e("CardLog", "post log fail", e);
        }
    }
}
