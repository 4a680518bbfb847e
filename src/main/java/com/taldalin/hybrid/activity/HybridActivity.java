/*
 * Hosts a WebView page and lets it call public methods of a native class named in H5Param through
 * a prompt-based bridge. onCreate reads the intent extras, sets up the window and the WebView,
 * collects the bridge methods by reflection, installs the clients and then loads the URL. After
 * each page load the injected script defines window.HostApp. Each HostApp call becomes a
 * synchronous prompt that onJsPrompt answers through dispatch, call and convertArgs. JS functions
 * passed as arguments reach native code as NativeCallJS keys. The activity also runs scripts
 * returned by child activities and manages one progress dialog.
 */
package com.taldalin.hybrid.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.taldalin.hybrid.plugin.H5Param;
import com.taldalin.hybrid.plugin.NativeCallJS;
import com.taldalin.hybrid.util.CommUtil;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * H5容器：WebView加载页面，页面通过HostApp对象调用本地方法类（H5Param中的类名）的方法。
 * <p>
 * 页面调用 HostApp.name(args) 时，注入的脚本发出 prompt("HostApp:" + {"name":..,"args":[..]})，
 * JS函数参数换成 {"__fn__": key}；本地回复 {"ok":true,"value":..} 或 {"ok":false,"error":".."}。
 * 本地推送走 HostApp.__callback__(key, value)：key是登记过的JS函数时调用该函数，否则交给 HostApp.onEvent(key, value)。
 */
public class HybridActivity extends Activity {

    private static final String TAG = "HybridActivity";

    /** prompt消息前缀 */
    private static final String PROMPT_PREFIX = "HostApp:";

    /** 参数类型不匹配的标记 */
    private static final Object NO_MATCH = new Object();

    /** 屏幕方向："0" 感应横屏，"1" 竖屏，"2" 横屏，"-1" 不指定 */
    public static String SCREEN_ORIENTATION = "-1";

    public WebView mWebView;

    private ProgressDialog progressDialog;

    /** 页面可调用的方法，按方法名 */
    private final Map<String, List<Method>> bridgeMethods = new LinkedHashMap<String, List<Method>>();

    /** 本地方法类 */
    private Class<?> hostClass;

    /** 本地方法类的实例，供非静态方法使用 */
    private Object hostInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without extras, param stays null: no bridge methods are collected and no URL is loaded,
        // so the WebView stays empty.
        H5Param param = null;
        String fullScreen = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            param = (H5Param) extras.getSerializable("param");
            String orientation = extras.getString("SCREEN_ORIENTATION");
            if (orientation != null) {
                // SCREEN_ORIENTATION is static, so an orientation given once also applies to later
                // launches that omit the extra.
                SCREEN_ORIENTATION = orientation;
            }
            fullScreen = extras.getString("full_screen");
        }
        applyOrientation(SCREEN_ORIENTATION);
        if ("true".equals(fullScreen)) {
            // requestWindowFeature must run before setContentView further down, or Android refuses
            // to add the feature.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        mWebView = new WebView(this);
        setContentView(mWebView);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);

        // Methods are collected before installBridge and loadUrl because bridgeScript reads
        // bridgeMethods when the page finishes loading. The list of names is fixed at injection
        // time.
        if (param != null) {
            loadBridgeMethods(param.getNativeClassName());
        }
        installBridge();
        if (param != null) {
            mWebView.loadUrl(param.getUrl());
        }
    }

    /**
     * Any other value leaves the current requested orientation unchanged.
     */
    private void applyOrientation(String orientation) {
        if ("0".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if ("1".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if ("2".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if ("-1".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * 收集本地方法类（含父类）中第一个参数为WebView的公共方法；子类的同签名方法隐藏父类的。
     */
    private void loadBridgeMethods(String className) {
        // If the class is missing, hostClass stays null and bridgeMethods stays empty, so every
        // page call gets the no-match error reply.
        try {
            hostClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "本地方法类不存在: " + className);
            return;
        }
        Set<String> signatures = new HashSet<String>();
        // The loop walks from the class up to, but not including, Object, so a subclass method
        // registers its name and parameter types first. For example, Sub.print(WebView,String)
        // hides Base.print(WebView,String), while Base.print(WebView,int) is still kept as an
        // overload in the same list.
        for (Class<?> c = hostClass; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                Class<?>[] types = m.getParameterTypes();
                // The leading WebView parameter is never sent by the page; convertArgs fills it
                // with mWebView. Static methods qualify as well.
                if (!Modifier.isPublic(m.getModifiers()) || types.length == 0 || types[0] != WebView.class) {
                    continue;
                }
                if (!signatures.add(m.getName() + Arrays.toString(types))) {
                    continue;
                }
                List<Method> list = bridgeMethods.get(m.getName());
                if (list == null) {
                    list = new ArrayList<Method>();
                    bridgeMethods.put(m.getName(), list);
                }
                list.add(m);
            }
        }
    }

    private void installBridge() {
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                // Prompts without the prefix get the normal dialog handling, so ordinary page
                // prompts still work.
                if (message != null && message.startsWith(PROMPT_PREFIX)) {
                    // The JSON reply becomes the return value of the page's prompt() call, which
                    // the script parses immediately.
                    result.confirm(dispatch(message));
                    return true;
                }
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The script runs after every page load. Its own guard makes it do nothing when
                // HostApp.__callback__ already exists, so the fns table of a page that already has
                // the bridge is kept.
                CommUtil.evaluateJavascript(mWebView, bridgeScript());
            }
        });
    }

    /**
     * 定义 window.HostApp 的脚本。
     */
    private String bridgeScript() {
        JSONArray names = new JSONArray();
        for (String name : bridgeMethods.keySet()) {
            names.put(name);
        }
        // In the script, arg stores each function argument in fns under 'fn'+seq and sends
        // {__fn__:key} instead, and undefined becomes null. For example,
        // HostApp.scan(function(v){}, 3) sends {"name":"scan","args":[{"__fn__":"fn1"},3]}. A
        // failed call logs to the console and returns {error:..} rather than throwing. An existing
        // window.HostApp, for example one that already has onEvent, is extended rather than
        // replaced.
        return "javascript:(function(){"
                + "if(window.HostApp&&window.HostApp.__callback__)return;"
                + "var h=window.HostApp||{},fns={},seq=0;"
                + "function arg(a){if(typeof a==='function'){var k='fn'+(++seq);fns[k]=a;return {__fn__:k};}return a===undefined?null:a;}"
                + "function call(n,a){var l=[];for(var i=0;i<a.length;i++)l.push(arg(a[i]));"
                + "var r=JSON.parse(prompt('" + PROMPT_PREFIX + "'+JSON.stringify({name:n,args:l}),''));"
                + "if(r.ok)return r.value;"
                + "if(window.console)console.error('HostApp.'+n+': '+r.error);"
                + "return {error:r.error};}"
                + "var names=" + names.toString() + ";"
                + "for(var i=0;i<names.length;i++)(function(n){h[n]=function(){return call(n,arguments);};})(names[i]);"
                + "h.__callback__=function(k,v){var f=fns[k];if(f)return f(v);"
                + "if(typeof h.onEvent==='function')return h.onEvent(k,v);};"
                + "window.HostApp=h;})();";
    }

    /**
     * 执行页面的一次 HostApp 调用。
     *
     * @param message {"name":"方法名","args":[..]}，可带 "HostApp:" 前缀；JS函数参数写作 {"__fn__":"key"}
     * @return {"ok":true,"value":返回值} 或 {"ok":false,"error":"错误信息"}
     */
    public String dispatch(final String message) {
        // Callers outside the WebView can pass the same request text, with or without the prefix.
        return call(message);
    }

    private String call(String message) {
        try {
            if (message.startsWith(PROMPT_PREFIX)) {
                message = message.substring(PROMPT_PREFIX.length());
            }
            JSONObject request = new JSONObject(message);
            String name = request.getString("name");
            JSONArray args = request.optJSONArray("args");
            // A request without "args" is treated as a call with zero arguments.
            if (args == null) {
                args = new JSONArray();
            }

            // Every overload with this name is tried, and exactly one may accept the arguments.
            // For example, f(WebView,int) and f(WebView,long) both accept 5, which gives the
            // ambiguous error, while 5.5 matches neither and gives the no-match error.
            Method target = null;
            Object[] targetArgs = null;
            List<Method> candidates = bridgeMethods.get(name);
            if (candidates != null) {
                for (Method m : candidates) {
                    Object[] values = convertArgs(m, args);
                    if (values == null) {
                        continue;
                    }
                    if (target != null) {
                        return errorReply("调用不明确: " + name + "/" + args.length());
                    }
                    target = m;
                    targetArgs = values;
                }
            }
            if (target == null) {
                return errorReply("没有匹配的方法: " + name + "/" + args.length());
            }

            // Static methods are invoked without a receiver. Instance methods all share one lazily
            // created instance of hostClass, so state kept in its fields persists between calls.
            Object receiver = Modifier.isStatic(target.getModifiers()) ? null : getHostInstance();
            Object value = target.invoke(receiver, targetArgs);
            JSONObject reply = new JSONObject();
            reply.put("ok", true);
            // A null result is stored as JSON null so the reply always carries the "value" key.
            reply.put("value", value == null ? JSONObject.NULL : value);
            return reply.toString();
        } catch (InvocationTargetException e) {
            Log.e(TAG, "本地方法出错", e.getCause());
            return errorReply(describe(e.getCause()));
        } catch (Exception e) {
            Log.e(TAG, "调用出错", e);
            return errorReply(describe(e));
        }
    }

    /**
     * Needs an accessible no-argument constructor; otherwise every instance-method call fails with
     * an error reply.
     */
    private Object getHostInstance() throws Exception {
        if (hostInstance == null) {
            hostInstance = hostClass.getDeclaredConstructor().newInstance();
        }
        return hostInstance;
    }

    /**
     * 按参数类型转换页面参数，第一个参数为 mWebView；不匹配时返回null。
     */
    private Object[] convertArgs(Method m, JSONArray args) {
        Class<?>[] types = m.getParameterTypes();
        // The Java parameters include the WebView, so (WebView,String,int) accepts exactly two
        // page arguments.
        if (types.length - 1 != args.length()) {
            return null;
        }
        Object[] values = new Object[types.length];
        values[0] = mWebView;
        for (int i = 0; i < args.length(); i++) {
            Object v = convertArg(types[i + 1], args.opt(i));
            if (v == NO_MATCH) {
                return null;
            }
            values[i + 1] = v;
        }
        return values;
    }

    /**
     * JSON null maps to null for reference types and never to primitives. Strings only match
     * String, and booleans only match primitive boolean, not Boolean. Numbers only match int, long
     * or double. A JSONArray never matches.
     */
    private Object convertArg(Class<?> type, Object arg) {
        if (arg == null || arg == JSONObject.NULL) {
            return type.isPrimitive() ? NO_MATCH : null;
        }
        if (arg instanceof String) {
            return type == String.class ? arg : NO_MATCH;
        }
        if (arg instanceof Boolean) {
            return type == boolean.class ? arg : NO_MATCH;
        }
        if (arg instanceof Number) {
            Number n = (Number) arg;
            // A number counts as integral when it is Integer or Long or equals its own rounding.
            // So 3.0 passes to int as 3, and 3.5 matches only double.
            boolean integral = n instanceof Integer || n instanceof Long || n.doubleValue() == Math.rint(n.doubleValue());
            if (type == int.class) {
                // Values outside int range are rejected here; for example, 2147483648 fails int
                // but still matches long.
                return integral && n.longValue() >= Integer.MIN_VALUE && n.longValue() <= Integer.MAX_VALUE ? (Object) n.intValue() : NO_MATCH;
            }
            if (type == long.class) {
                return integral ? (Object) n.longValue() : NO_MATCH;
            }
            if (type == double.class) {
                return n.doubleValue();
            }
            return NO_MATCH;
        }
        if (arg instanceof JSONObject) {
            JSONObject jo = (JSONObject) arg;
            if (jo.length() == 1 && jo.has("__fn__")) {
                // Only an object whose single key is __fn__ is treated as a callback. It becomes a
                // NativeCallJS carrying the key that the page's fns table maps to the function.
                return type == NativeCallJS.class ? new NativeCallJS(mWebView, jo.optString("__fn__")) : NO_MATCH;
            }
            return type == JSONObject.class ? jo : NO_MATCH;
        }
        return NO_MATCH;
    }

    private static String describe(Throwable e) {
        // Falls back to the exception class name when there is no message, so the error text is
        // never null.
        return e.getMessage() == null ? e.getClass().getName() : e.getMessage();
    }

    private static String errorReply(String error) {
        // quote escapes the text so the reply stays valid for the script's JSON.parse.
        return "{\"ok\":false,\"error\":" + JSONObject.quote(error) + "}";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled results and results without data are ignored.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        String script = data.getStringExtra("callback");
        // The extra holds script text, such as the formatted callback from ActionPickActivity. The
        // special value "phoneImg" is replaced by the stored "baseUrl" preference, which is then
        // run as script.
        if ("phoneImg".equals(script)) {
            script = CommUtil.getSharedPreference(this, "baseUrl");
        }
        if (script != null && !script.isEmpty()) {
            CommUtil.evaluateJavascript(mWebView, script);
        }
    }

    /**
     * 创建进度框（已有进度框显示时沿用）。
     *
     * @param style 进度条类型
     */
    public void createProgressDialog(int style) {
        // A dialog that is still showing is reused as it is, without applying the new style.
        // Otherwise a new dialog is built, which the page then fills with setTitle and setMessage
        // and opens with showProgress.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(style);
            progressDialog.setCancelable(false);
        }
    }

    /**
     * 设置进度框标题。
     */
    public void setTitle(String title) {
        // This overloads Activity.setTitle(CharSequence); a String argument resolves here, so it
        // titles the dialog, not the activity. It does nothing before createProgressDialog.
        if (progressDialog != null) {
            progressDialog.setTitle(title);
        }
    }

    /**
     * 设置进度框信息。
     */
    public void setMessage(String msg) {
        if (progressDialog != null) {
            progressDialog.setMessage(msg);
        }
    }

    public void showProgress() {
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    public void closeProgress() {
        // The isShowing check makes repeated closes harmless.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
