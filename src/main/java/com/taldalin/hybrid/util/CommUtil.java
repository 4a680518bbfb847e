/*
 * Groups unrelated static helpers: a network check, SharedPreferences access, asset and file
 * reading, version lookup, HTTP clients with fixed timeouts, JavaScript calls into the
 * com.tencent.smtt WebView, local notifications and reflective resource ID lookup. The helpers
 * share no fields. Their only common state is the preferences file named after the package, which
 * getSharedPreference, the setSharedPreference overloads, delSharedPreference and getHybridContext
 * all read or write. savePreference and getPreference instead take the file name from the caller.
 */
package com.taldalin.hybrid.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class CommUtil {
  /**
   * True only when a Wi-Fi or mobile network reports CONNECTED; other network types, or networks
   * still connecting, give false.
   */
  public static boolean hasNetwork(Context context) {
    //判断网络连接是否存在
    boolean hasNetwork = false;
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo[] nwis = cm.getAllNetworkInfo();
    for (NetworkInfo nwi : nwis) {
      if (nwi.getState() == NetworkInfo.State.CONNECTED) {
        if (nwi.getType() == ConnectivityManager.TYPE_WIFI) {
          hasNetwork = true;
          break;
        }
        if (nwi.getType() == ConnectivityManager.TYPE_MOBILE) {
          hasNetwork = true;
          break;
        }
      }
    }

    return hasNetwork;
  }


  /**
   * 保存数据
   */
  public static void savePreference(Context context, String sharedPreferencesName, String key, String value) {
    // commit writes synchronously and its result is ignored.
    SharedPreferences.Editor prefEditor = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE).edit();
    prefEditor.putString(key, value);
    prefEditor.commit();
  }

  /**
   * 读取数据
   */
  public static String getPreference(Context context, String sharedPreferencesName, String key) {
    // A missing key gives null here, unlike getSharedPreference, which gives an empty string.
    SharedPreferences pref = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
    return pref.getString(key, null);
  }

  /**
   * 读取assets中的文件内容
   */
  public static String getFromAssets(Context context, String fileName) {
    // Lines are joined with no separator, so a file holding "a\nb" returns "ab". Any failure is
    // printed, and what was read so far is returned; that is "" if the open fails.
    String result = "";
    try {
      InputStreamReader inputReader = new InputStreamReader(context.getResources().getAssets().open(fileName));
      BufferedReader bufReader = new BufferedReader(inputReader);
      String line = "";
      while ((line = bufReader.readLine()) != null) {
        result += line;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * 获取版本号
   */
  public static int getVersionCode(Context context, String packageName) {
    try {
      // A package that is not installed gives -1.
      PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
      return info.versionCode;
    } catch (Exception e) {
      return -1;
    }
  }

  //设置统一的timeout
  public static HttpClient getTimeoutHttpClient() {
    // 30 s connect and 120 s read timeout. The three client factories differ only in these two
    // values (10 s/50 s and 3 s/30 s below), and SSLClient.initHttpClient builds each client.
    HttpParams httpParameters = new BasicHttpParams();
    int timeoutConnection = 30000;
    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
    int timeoutSocket = 120000;
    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
    return SSLClient.initHttpClient(httpParameters);
  }

  public static HttpClient getCardServiceHttpClient() {
    HttpParams httpParameters = new BasicHttpParams();
    int timeoutConnection = 10000;
    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
    int timeoutSocket = 50000;
    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
    return SSLClient.initHttpClient(httpParameters);
  }

  public static HttpClient getClient() {
    HttpParams httpParameters = new BasicHttpParams();
    int timeoutConnection = 3000;
    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
    int timeoutSocket = 30000;
    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
    return SSLClient.initHttpClient(httpParameters);
  }


  /**
   * Runs the script as given, without the javascript: check of the two-argument overload.
   * resultCallback is used only on the evaluateJavascript path; loadUrl never calls it.
   */
  public static void evaluateJavascript(WebView mWebview, String script, ValueCallback<String> resultCallback) {
    // The native path needs API 19 (KITKAT) or later and the DevConfig.isJsNative switch;
    // otherwise the script is loaded as a javascript: URL.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DevConfig.isJsNative()) {
      mWebview.evaluateJavascript(script, resultCallback);
    } else {
      mWebview.loadUrl(script);
    }
  }

  public static void evaluateJavascript(WebView mWebview, String script) {
    // Everything before the first "javascript:" is dropped, so "xjavascript:f()" runs as
    // "javascript:f()". On the evaluateJavascript path, JavaScript reads the kept prefix as a
    // statement label.
    if (script.indexOf("javascript:") == -1) {
      // A script without the prefix is only logged and never run.
      Log.e("evaluateJavascript", "没有javascript,无法执行,页面加载请使用loadUrl");
      return;
    }
    script = script.substring(script.indexOf("javascript:"));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DevConfig.isJsNative()) {
      // The script's return value is only logged.
      mWebview.evaluateJavascript(script, new ValueCallback<String>() {
        @Override
        public void onReceiveValue(String s) {
          Log.d("evaluateJavascript", "onReceiveValue: " + s);
        }
      });
    } else {
      mWebview.loadUrl(script);
    }
  }

  public static String getFilePath(Context context) {
    // Ends with a separator so that a file name can be appended directly.
    return context.getFilesDir().getAbsolutePath() + File.separator;
  }

  /**
   * Lines are joined with "\n", so a trailing newline is dropped: "a\nb\n" returns "a\nb". Any
   * error, including a missing file, returns "", the same as an empty file.
   */
  public static String readFile(String path) {
    BufferedReader br = null;
    try {
      br = new BufferedReader(new InputStreamReader(
          new FileInputStream(path)));
      String line;
      String buf = "";
      while ((line = br.readLine()) != null) {
        // Leading empty lines are lost because buf is still "": "\n\nx" returns "x".
        if (buf.equals("")) {
          buf = line;
        } else {
          buf += "\n" + line;
        }
      }
      return buf;
    } catch (Exception e) {
      LogUtil.d("CommUtil", "读取文件出错。");
      return "";
    } finally {
      if (br != null) {
        try {
          br.close();
        } catch (Exception e) {
          LogUtil.d("CommUtil", "关闭文件出错。");
        }
      }
    }
  }

  public static String getSharedPreference(Context context, String key) {
    SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    // A missing key gives an empty string.
    return sp.getString(key, "");
  }

  public static void setSharedPreference(Context context, String key, String value) {
    SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
    editor.putString(key, value);
    editor.commit();
  }

  public static void setSharedPreference(Context context, JSONObject jo) throws JSONException {
    SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
    for (Iterator<String> itr = jo.keys(); itr.hasNext(); ) {
      String key = itr.next();
      // Null values are skipped, not removed, so an earlier stored value stays. Other values are
      // stored as text, so 5 becomes "5" and true becomes "true"; one commit writes all keys.
      if (!jo.isNull(key))
        editor.putString(key, jo.get(key) + "");
    }
    editor.commit();
  }

  public static void delSharedPreference(Context context, String key) {
    SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
    editor.remove(key);
    editor.commit();
  }


  /**
   * 获取版本号
   */
  public static int getVersionCode(Context context) {
    // Same as getVersionCode(context, packageName) for the app's own package.
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(
          context.getApplicationInfo().packageName, 0);
      return info.versionCode;
    } catch (Exception e) {
      return -1;
    }
  }

  public static boolean hasConfig(Context context) {
    // Only checks that globals.txt exists in the files directory; its content is not read.
    String path = context.getFilesDir().toString() + "/" + "globals.txt";
    File config = new File(path);
    return config.exists();
  }

  public static boolean checkIP(String ip) {
    String rg = "^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\." +
        "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\." +
        "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\." +
        "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$";
    return ip.matches(rg);
  }

  public static JSONObject getHybridContext(Context ctx) throws JSONException {
    JSONObject jo = new JSONObject();
    SharedPreferences sp = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
    // Every entry of the package-named file is copied, and values keep their stored types.
    Map<String, ?> allEntries = sp.getAll();
    for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
      String key = entry.getKey();
      jo.put(key, entry.getValue());
    }
    return jo;
  }

  public static void notify(Context context, int notificationId, String title, String msg, boolean insistent, int smallIconId, int largeIconId, int soundId) {
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
    Notification notification = builder
        .setContentTitle(title)
        .setContentText(msg)
        .setWhen(System.currentTimeMillis())
        .setSmallIcon(smallIconId)
        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIconId))
        .build();
    notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + soundId);
    // FLAG_INSISTENT repeats the sound until the notification is cancelled or the notification
    // panel is opened.
    if (insistent)
      notification.flags |= Notification.FLAG_INSISTENT;

    // Posting again with the same notificationId replaces the earlier notification.
    manager.notify(notificationId, notification);
  }

  public static int getId(String resourceName, Class<?> c) {
    try {
      // Reads the static int field named resourceName from c; the argument to getInt is ignored
      // for a static field. A missing field becomes a RuntimeException naming the resource and
      // class.
      Field idField = c.getDeclaredField(resourceName);
      return idField.getInt(idField);
    } catch (Exception e) {
      throw new RuntimeException("No resource ID found for: "
          + resourceName + " / " + c, e);
    }
  }
}
