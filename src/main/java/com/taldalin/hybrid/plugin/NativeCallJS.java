/*
 * Stands for a JavaScript callback that a page registered under a key. apply sends a JSON result
 * back into that page by calling HostApp.__callback__(key, result) through
 * CommUtil.evaluateJavascript.
 */
package com.taldalin.hybrid.plugin;

import com.taldalin.hybrid.util.CommUtil;
import com.tencent.smtt.sdk.WebView;

import org.json.JSONObject;

/**
 * 页面传入的JS函数在本地的代表，apply时把结果交回该函数。
 */
public class NativeCallJS {

    /** 页面所在的WebView */
    private final WebView webView;

    /** 页面登记该函数时用的键 */
    private final String key;

    public NativeCallJS(WebView webView, String key) {
        this.webView = webView;
        this.key = key;
    }

    /**
     * 调用页面函数，参数为result。
     *
     * @param result
     */
    public void apply(JSONObject result) {
        // A null result is sent as the JavaScript literal null rather than an empty argument.
        String value = result == null ? "null" : result.toString();
        // JSONObject.quote makes the key a valid JS string literal, so a key such as a"b arrives
        // as "a\"b".
        CommUtil.evaluateJavascript(webView, "javascript:HostApp.__callback__(" + JSONObject.quote(key) + "," + value + ");");
    }
}
