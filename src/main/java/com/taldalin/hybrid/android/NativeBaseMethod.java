/*
 * Static bridge that pages in the WebView call to reach native features: payment and scanner
 * screens, page navigation, notifications, preferences, location, POS printer and card reader,
 * Bluetooth, audio, dialogs and background business logic. Most methods use the WebView only to
 * get its Context, and many cast that Context to Activity or HybridActivity, so callers must pass
 * a WebView hosted in such an activity. Some calls are linked through static state. json_str is
 * filled chunk by chunk through param_cache, then read and cleared by syncLogic, syncPrintWithHint
 * or syncBzLogic. organizeJSON builds logic_param and devices_array, which runSyncLogic then
 * submits. Scan results stay in each scanner activity's static codeStr until getCode or
 * getPhoneCode reads and clears them. POS objects in AFApplication are initialised lazily on first
 * use.
 */
package com.taldalin.hybrid.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.taldalin.hybrid.activity.HybridActivity;
import com.taldalin.hybrid.activity.MainActivity;
import com.taldalin.hybrid.activity.PreludeActivity;
import com.taldalin.hybrid.android.peripheral.AutoQuickScanActivity;
import com.taldalin.hybrid.android.peripheral.CapturesActivity;
import com.taldalin.hybrid.android.peripheral.LDScanActivity;
import com.taldalin.hybrid.android.peripheral.PointRenderingActivity;
import com.taldalin.hybrid.android.peripheral.PointSelectionActivity;
import com.taldalin.hybrid.android.peripheral.ScanActivity;
import com.taldalin.hybrid.android.peripheral.SignActivity;
import com.taldalin.hybrid.android.receiver.PhoneStatus;
import com.taldalin.hybrid.android.service.Player;
import com.taldalin.hybrid.android.service.PlayersTwo;
import com.taldalin.hybrid.android.task.CardAsyncTask;
import com.taldalin.hybrid.android.task.GenericAsyncTask;
import com.taldalin.hybrid.android.task.HintPlugin;
import com.taldalin.hybrid.android.task.PrintAsyncTask;
import com.taldalin.hybrid.android.task.SimpleAsyncTask;
import com.taldalin.hybrid.application.AFApplication;
import com.taldalin.hybrid.plugin.H5Param;
import com.taldalin.hybrid.plugin.NativeCallJS;
import com.taldalin.hybrid.plugin.TaskExecutor;
import com.taldalin.hybrid.pos.device.LDDevice;
import com.taldalin.hybrid.pos.device.ZTDevice;
import com.taldalin.hybrid.pos.reader.CTNativeReader;
import com.taldalin.hybrid.pos.reader.CardAgent;
import com.taldalin.hybrid.pos.reader.PrmtReader;
import com.taldalin.hybrid.service.GenericService;
import com.taldalin.hybrid.service.LogicService;
import com.taldalin.hybrid.service.PathService;
import com.taldalin.hybrid.sync.SyncDBAndPagesTask;
import com.taldalin.hybrid.util.AndroidIdentification;
import com.taldalin.hybrid.util.AudioClipManager;
import com.taldalin.hybrid.util.BluetoothTools;
import com.taldalin.hybrid.util.CommUtil;
import com.taldalin.hybrid.util.DevConfig;
import com.taldalin.hybrid.util.LogUtil;
import com.taldalin.hybrid.util.OkhttpUtil;
import com.taldalin.hybrid.util.amap.OpenThirdPartyMap;
import com.taldalin.hybrid.util.common.ThirdPartyAppWakeUp;
import com.tencent.smtt.sdk.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeBaseMethod {
    /**
     * Cache of service instances keyed by the raw "type" string sent from JavaScript.
     * _executeAsyncTask and _executeTask both fill and read it, so each service class is built by
     * reflection once and then reused by every later call with the same type. Nothing here ever
     * removes an entry.
     */
    private static Map<String, Object> services = new HashMap<String, Object>();

    /**
     * Starts at 0 and is post-incremented by notify, so each notification gets a new id and does
     * not replace the one shown before it.
     */
    private static int NOTIFICATION_ID;

    private final static String LD_BANKOFHEBEI = "LD_BANKOFHEBEI";

    private final static String LD_BANKOFCHINA = "LD_BANKOFCHINA";

    private final static String CT_CHINAUMS = "CT_CHINAUMS";

    /**
     * Sentinel that getPayWay returns for an unknown key; pay compares against this string rather
     * than against null.
     */
    private final static String NOT_EXISTS = "NOTEXSITS";

    /**
     * Maps pay-way keys to fully qualified activity class names, which pay resolves with
     * Class.forName; it is filled once in the static block below.
     */
    private static final HashMap<String, String> PayWayMap = new HashMap();

    /**
     * Lazily created by voicePromptOnce and voicePrompts, and set back to null by stopPlayer so
     * that the next prompt builds a fresh Player.
     */
    private static Player player;

    /**
     * Holds the engine created by the latest textToAudio call; the init listener reads this field
     * to speak once the engine is ready.
     */
    private static TextToSpeech tts;

    /**
     * Set by organizeJSON (reset on isStart, replaced on isJSON) and read by runSyncLogic, which
     * expects a "row" entry inside it.
     */
    public static JSONObject logic_param = null;

    /**
     * Device objects added one at a time by organizeJSON calls with isDevice; it stays null until
     * a call with isStart creates it.
     */
    public static JSONArray devices_array = null;

    static {
        // The keys used here are the only pay ways pay accepts; adding a new one means adding its
        // activity class name here.
        PayWayMap.put(LD_BANKOFHEBEI, "com.taldalin.hybrid.activity.PayTransferActivity");
        PayWayMap.put(LD_BANKOFCHINA, "com.taldalin.hybrid.activity.BOCPayActivity");
        PayWayMap.put(CT_CHINAUMS, "com.taldalin.hybrid.activity.ChinaUmsPayActivity");
    }

    /**
     * A null key falls back to the LD_BANKOFHEBEI activity, a known key returns its class name,
     * and any other key returns NOT_EXISTS. For example, "CT_CHINAUMS" gives the
     * ChinaUmsPayActivity name, while "XYZ" gives the sentinel.
     */
    public static String getPayWay(String payway) {
        if (payway == null) {
            return PayWayMap.get(LD_BANKOFHEBEI);
        } else {
            if (PayWayMap.containsKey(payway)) {
                return PayWayMap.get(payway);
            } else {
                return NOT_EXISTS;
            }
        }
    }

    public static void pay(WebView view, JSONObject json, String pay_way) throws ClassNotFoundException {
        String pay_page = getPayWay(pay_way);
        // An unknown pay way only shows an alert and returns, so Class.forName is never reached
        // with the sentinel string.
        if (NOT_EXISTS.equals(pay_page)) {
            alert(view, "未知支付方式");
            return;
        }

        // The context is cast to Activity for startActivityForResult, so the result comes back to
        // that activity's onActivityResult with request code 555. The JSON is sent as the string
        // extra "params", not "param" as in the other launchers.
        Context context = view.getContext();
        Intent intent = new Intent(context, Class.forName(pay_page));

        Bundle bundle = new Bundle();
        bundle.putString("params", json.toString());

        intent.putExtras(bundle);
        ((Activity) context).startActivityForResult(intent, 555);
    }

    public static void pay(WebView view, JSONObject json) throws ClassNotFoundException {
        // Passes a null pay way, which getPayWay maps to the LD_BANKOFHEBEI activity.
        pay(view, json, null);
    }

    /**
     * 这里是调用扫码方法
     * 1.打开扫码页面，并将需要的参数集合传过去
     *
     * @param webView
     * @param params
     */
    public static void scanPhoneCode(WebView webView, JSONObject params) {
        // Always opens CapturesActivity, whatever the device, unlike scanCode. The matching read
        // is getPhoneCode, which looks at CapturesActivity.codeStr. Request code 0 is also used by
        // scanCode and amapPointSelection, so their results come back under the same code.
        Intent intent = new Intent(webView.getContext(), CapturesActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString("param", params.toString());

        intent.putExtras(bundle);
        ((Activity) webView.getContext()).startActivityForResult(intent, 0);
    }

    /**
     * 回调扫码返回的结果，取出后清空
     *
     * @param webView
     * @return
     */
    public static String getPhoneCode(WebView webView) throws JSONException {
        // Read-and-clear: the first call after a scan returns the code, and any later call returns
        // "" until a new scan writes codeStr again.
        String codeStr = CapturesActivity.codeStr;
        CapturesActivity.codeStr = "";
        return codeStr;
    }

    public static String getVersion(WebView view) {
        try {//获取手机当前版本号
            //获取软件版本号，对应AndroidManifest.xml下android:versionCode
            PackageInfo packageInfo = view.getContext().getPackageManager()
                    .getPackageInfo(view.getContext().getApplicationInfo().packageName, 0);
            return packageInfo.versionCode + "." + packageInfo.versionName;
        } catch (Exception e) {
            return "获取版本信息错误:" + e.getMessage();
        }
    }

    public static boolean needUpdate(WebView view, JSONObject appVer) {
        try {
            // The preference "appVer" holds the name of the key to read in the server JSON; when
            // it is empty, the literal key "appVer" is used. For example, if the preference is
            // empty and the server sends {"appVer":13} while the installed versionCode is 12, the
            // method returns true at once.
            String appVerName = (("".equals(CommUtil.getSharedPreference(view.getContext(), "appVer"))) ? "appVer" : CommUtil.getSharedPreference(view.getContext(), "appVer"));
            int serverVersion = appVer.getInt(appVerName);
            int appVersion = CommUtil.getVersionCode(view.getContext());
            if (appVersion < serverVersion) {
                return true;
            }

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The same indirection applies to the timestamp key: the "hybrid_version" preference,
            // or the literal "hybrid_version" when that preference is empty.
            String version = (("".equals(CommUtil.getSharedPreference(view.getContext(), "hybrid_version"))) ? "hybrid_version" : CommUtil.getSharedPreference(view.getContext(), "hybrid_version"));
            LogUtil.d("Async server timestamp", appVer.getString(version));
            // The stored value is epoch milliseconds as a string, while the server value is a
            // "yyyy-MM-dd HH:mm:ss" text, so only the server side goes through sdf.parse.
            String lastModifiedTime = CommUtil.getSharedPreference(view.getContext(), SyncDBAndPagesTask.UPDATE_MOST_RECENT_TIME);
            LogUtil.d("Async client timestamp", sdf.format(new Date(Long.parseLong(lastModifiedTime))));
            Date newModifiedDate = sdf.parse(appVer.getString(version));
            // True when the last local sync time is before the server's modification time, meaning
            // the pages or database need a new sync even though the app version is current.
            return new Date(Long.parseLong(lastModifiedTime)).before(newModifiedDate);
        } catch (Exception e) {
            // Any failure, such as a missing key, an unparsable date or no stored sync time, is
            // reported as "no update needed".
            return false;
        }
    }

    public static void updateSystem(WebView view) throws ClassNotFoundException {
        Context context = view.getContext();
        String page = "com.taldalin.hybrid.activity.PreludeActivity";

        Intent intent = new Intent(context, Class.forName(page));
        // With CLEAR_TOP, if a PreludeActivity already sits in the task, the activities above it
        // are finished and it is brought back to the front, instead of stacking a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ((Activity) context).startActivity(intent);
    }

    public static void back_home(WebView view) {
        // The WebView argument is not used; the static MainActivity.context is passed instead.
        MainActivity.backHome(MainActivity.context);
    }

    public static String getSellId(WebView view) {
        return MainActivity.getsellSId();
    }

    public static void notify2(
            WebView webView, String title, String msg, String insistent
    ) throws Exception {
        // Uses the launcher icon for both icons and the raw sound "ding", keeping only title,
        // message and the insistent flag from the caller.
        notify(webView, title, msg, insistent, "ic_launcher", "ic_launcher", "ding");
    }

    public static void notify(
            WebView webView, String title, String msg, String insistent,
            String smallIconName, String largeIconName, String soundRawName
    ) throws Exception {
        Context ctx = webView.getContext();
        Resources res = ctx.getResources();
        // getIdentifier returns 0 when no resource has that name, so a wrong icon or sound name
        // reaches CommUtil.notify as id 0 rather than failing here.
        int smallIconId = res.getIdentifier(smallIconName, "drawable", ctx.getPackageName());
        int largeIconId = res.getIdentifier(largeIconName, "drawable", ctx.getPackageName());
        int soundId = res.getIdentifier(soundRawName, "raw", ctx.getPackageName());
        // Only the exact string "true" turns on insistent mode; "TRUE" or "1" count as false.
        CommUtil.notify(webView.getContext(), NOTIFICATION_ID++,
                title, msg, insistent.equals("true"), smallIconId, largeIconId, soundId);
    }

    public static void setPreference(WebView webView, String key, String value) {
        CommUtil.setSharedPreference(webView.getContext(), key, value);
    }

    public static String getPreference(WebView webView, String key) {
        return CommUtil.getSharedPreference(webView.getContext(), key);
    }

    public static int getAppVersion(WebView webView) {
        return CommUtil.getVersionCode(webView.getContext());
    }

    /**
     * 返回手机状态信息
     *
     * @param webView
     * @return
     */
    public static JSONObject getPhoneStatus(WebView webView) throws Exception {
        Context context = webView.getContext();
        //获取当前时间
        Date date = new Date();
        // Takes the time once here and passes it in, so every field in the status object refers to
        // the same moment.
        return PhoneStatus.getPhoneStatus(context, date);
    }

    /**
     * 读取已保存的定位地址
     */
    public static String getGpsDetailAddress(WebView webView) {
        try {
            Context context = webView.getContext();
            String longitude = CommUtil.getSharedPreference(context, "longitude");
            String latitude = CommUtil.getSharedPreference(context, "latitude");
            String address = CommUtil.getSharedPreference(context, "address");
            // An empty or "0" value in any of the three preferences counts as "not located". For
            // example, longitude "0" with a valid address still shows the toast and returns the
            // not-found text.
            if ("".equals(longitude) || "0".equals(longitude) || "".equals(latitude) || "0".equals(latitude) || "".equals(address) || "0".equals(address)) {
                Toast.makeText(webView.getContext(), "定位服务未开启，定位失败", Toast.LENGTH_LONG).show();
                return "未获取到地址";
            }
            // A located address is returned with "(附近)" appended, for example "X路" becomes
            // "X路(附近)".
            return address + "(附近)";
        } catch (Exception e) {
            Toast.makeText(webView.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            return "未获取到地址";
        }
    }

    public static void startExternalViewer(WebView view, String url) {
        Uri uri = Uri.parse(url);//parse将字符串转换为Uri的实例
        //启动了一个浏览器
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // ACTION_VIEW lets the system choose a handler by URI scheme, such as a browser for http
        // URLs.
        view.getContext().startActivity(intent);
    }

    /**
     * 读取已保存的定位地址
     */
    public static String getDetailAddress(WebView webView) {
        try {
            // Same checks and results as getGpsDetailAddress, read from the same three preference
            // keys.
            Context context = webView.getContext();
            String longitude = CommUtil.getSharedPreference(context, "longitude");
            String latitude = CommUtil.getSharedPreference(context, "latitude");
            String address = CommUtil.getSharedPreference(context, "address");
            if ("".equals(longitude) || "0".equals(longitude) || "".equals(latitude) || "0".equals(latitude) || "".equals(address) || "0".equals(address)) {
                Toast.makeText(webView.getContext(), "定位服务未开启，定位失败", Toast.LENGTH_LONG).show();
                return "未获取到地址";
            }
            return address + "(附近)";
        } catch (Exception e) {
            Toast.makeText(webView.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            return "未获取到地址";
        }
    }

    /**
     * The Geocoder uses the context argument; the WebView argument is not used. Only the first of
     * at most one result is looked at.
     */
    public static String getAddress(WebView webView, double latitude, double longitude, Context context) {
        //1.获取Geocoder
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        try {
            //2.调用方法去解析，返回来的就是address集合
            List<Address> addressList = geocoder.getFromLocation(latitude, longitude, 1);
            if (addressList.size() > 0) {
                Address address = addressList.get(0);
                //3.从地址的文本形式中截取城市名和地点名
                String data = address.toString();
                // The city and place are cut out of Address.toString() text. The city is the
                // characters after the first 1:" up to the next quote, and the place is the text
                // after "feature=" up to the next comma; the two are joined with no separator.
                int startCity = data.indexOf("1:\"") + ("1:\"").length();
                int endCity = data.indexOf("\"", startCity);
                String city = data.substring(startCity, endCity);

                int startPlace = data.indexOf("feature=") + ("feature=").length();
                int endPlace = data.indexOf(",", startPlace);
                String place = data.substring(startPlace, endPlace);

                return city + place;
            } else {
                return "获取失败";
            }
        } catch (IOException e) {
            return "获取失败";
        }
    }

    /**
     * 获取Location
     */
    public static Location getLocation(Context context) {
        // 获取位置管理服务
        LocationManager locationManager;
        String serviceName = Context.LOCATION_SERVICE;
        // Finds the first enabled provider through getProvider; with none enabled, it shows a
        // toast and returns null.
        locationManager = (LocationManager) context.getSystemService(serviceName);
        // 查找到服务信息
        String provider = getProvider(locationManager);
        if (provider == null) {
            Toast.makeText(context, "定位失败", Toast.LENGTH_SHORT).show();
            return null;
        }
        // 判断权限
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The location is returned only when fine or coarse location is granted; this method
            // never asks for permission and just returns null without it.
            return null;
        }
        @SuppressLint("MissingPermission")
        Location location = locationManager.getLastKnownLocation(provider);
        // getLastKnownLocation gives a cached fix and can be null when the provider has none yet.
        return location;
    }

    /**
     * 选择可用的定位方式，优先网络定位，其次GPS
     */
    private static String getProvider(LocationManager locationManager) {
        // getProviders(true) lists only enabled providers; network is preferred over GPS, and null
        // means neither is on.
        List<String> providerList = locationManager.getProviders(true);
        if (providerList.contains(LocationManager.NETWORK_PROVIDER)) {
            return LocationManager.NETWORK_PROVIDER;
        } else if (providerList.contains(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        } else {
            return null;
        }
    }

    /**
     * 数据库备份
     * @param webView
     */
    public static void backupDatabase(WebView webView) {
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            //hybrid.db为数据库名称
            File dbFile = webView.getContext().getDatabasePath("hybrid.db");
            //存放备份数据的路径
            File exportDir = new File(Environment.getExternalStorageDirectory(), "dbBackup");
            //如果该路径下的文件不存在，就新建一个
            if (!exportDir.exists()) {
                exportDir.mkdirs();
            }
            // Backs up to dbBackup/hybrid.db on external storage. createNewFile does nothing if
            // the file exists, and FileOutputStream then truncates it, so each backup overwrites
            // the previous one.
            File backup = new File(exportDir, "hybrid.db");
            backup.createNewFile();
            inChannel = new FileInputStream(dbFile).getChannel();
            outChannel = new FileOutputStream(backup).getChannel();
            // Copies the whole database in one transferTo call, from position 0 for the full input
            // size.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } catch (Exception e) {
            // Failures are only printed; the caller gets no sign that the backup did not happen.
            e.printStackTrace();
        } finally {
            try {
                if (inChannel != null) {
                    inChannel.close();
                }
                if (outChannel != null) {
                    outChannel.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 应用上下文环境
     *
     * @param webView
     * @return
     * @throws JSONException
     */
    public static JSONObject getAppContext(WebView webView) throws JSONException {
        Context ctx = webView.getContext();
        // Returns the shared hybrid configuration object, the same one getProxyUrl and
        // getTerminalCode read cc_base_url from.
        return CommUtil.getHybridContext(ctx);
    }

    /**
     * 打印并显示进度条
     */
    public static void printWithHint(WebView webView, JSONObject jo) throws Exception {
        try {
            //需要打印的参数
            String params = jo.getString("params");
            //需要进行的打印回调
            String callback = jo.getString("callback");
            //异步任务的初始化
            PrintAsyncTask dat = null;
            //backpesult是否给打印完成之后的回调。
            if (jo.has("backresult") && !jo.isNull("backresult")) {
                int backresult = jo.getInt("backresult");
                //异步的打印
                dat = new PrintAsyncTask((HybridActivity) webView.getContext(), params, callback, backresult);
            } else {
                // Without a non-null "backresult", nothing is printed and no callback fires; the
                // call returns quietly.
                return;
            }
            //执行异步任务
            dat.execute();
        } catch (Exception e) {
            LogUtil.d("NativeBaseMethod", "printWithHint执行带进度的打印出错。");
            alert(webView, "异步调用print相关方法异常,请联系系统管理员,异常原因:" + e.getMessage());
            throw e;
        }
    }

    /**
     * 打印并显示进度条，打印参数取自之前分段缓存的json数组
     */
    public static void syncPrintWithHint(WebView webView, JSONObject jo) throws Exception {
        try {
            // The chunk buffer is taken and cleared before any check, so a rejected attempt drops
            // the cached chunks and they must be sent again through param_cache.
            String temp_json = json_str;
            json_str = "";

            if (temp_json.equals("")) {
                alert(webView, "异步调用打印失败,请先传入参数");
                return;
            }

            //校验参数是否为json数组
            JSONArray param = null;
            try {
                // The buffer must parse as a JSON array; the parsed array itself is only used as a
                // check, and the raw string goes to PrintAsyncTask.
                param = new JSONArray(temp_json);
            } catch (JSONException e) {
                alert(webView, "异步调用打印失败,参数不是jsonArray：" + temp_json);
                return;
            }
            //需要进行的打印回调
            String callback = jo.getString("callback");
            //异步任务的初始化
            PrintAsyncTask dat = null;
            if (jo.has("backresult") && !jo.isNull("backresult")) {
                int backresult = jo.getInt("backresult");
                //异步的打印
                dat = new PrintAsyncTask((HybridActivity) webView.getContext(), temp_json, callback, backresult);
            } else {
                // As in printWithHint, a missing "backresult" ends the call after the buffer has
                // already been cleared.
                return;
            }
            //执行异步任务
            dat.execute();
        } catch (Exception e) {
            LogUtil.d("NativeBaseMethod", "printWithHint执行带进度的打印出错。");
            alert(webView, "异步调用print相关方法异常,请联系系统管理员,异常原因:" + e.getMessage());
            throw e;
        }
    }

    /**
     * 卡操作并显示进度条
     */
    public static void cardWithHint(WebView webView, JSONObject jo) throws Exception {
        try {
            //需要执行的卡操作
            String method = jo.getString("method");
            //需要进行的回调
            String callback = jo.getString("callback");
            //异步任务的初始化
            CardAsyncTask dat = null;
            if (jo.has("backresult") && !jo.isNull("backresult")) {
                int backresult = jo.getInt("backresult");
                dat = new CardAsyncTask((HybridActivity) webView.getContext(), method, callback, backresult);
            } else {
                return;
            }
            //执行异步任务
            dat.execute();
        } catch (Exception e) {
            LogUtil.d("NativeBaseMethod", "cardWithHint执行带进度的逻辑出错。");
            alert(webView, "异步调用card相关方法异常,请联系系统管理员,异常原因:" + e.getMessage());
            throw e;
        }
    }

    /**
     * 执行业务逻辑并显示进度条
     */
    public static void logicWithHint(WebView webView, JSONObject jo) throws Exception {
        try {
            String logic = jo.getString("logic");
            String callback = jo.getString("callback");
            // logic and callback are removed so that the rest of the object becomes the payload.
            // For example, {"logic":"L","callback":"cb","a":1} runs L with {"a":1}.
            jo.remove("logic");
            jo.remove("callback");
            //异步任务的初始化
            GenericAsyncTask dat = null;
            // The backresult variant is chosen only for a non-null value; the key itself stays in
            // jo and is sent along unless "data" is present.
            if (jo.has("backresult") && !jo.isNull("backresult")) {
                int backresult = jo.getInt("backresult");
                dat = new GenericAsyncTask((HybridActivity) webView.getContext(), logic, callback, backresult);
            } else {
                dat = new GenericAsyncTask((HybridActivity) webView.getContext(), logic, callback);
            }
            //有data时只传data，否则传整个参数
            if (jo.has("data")) {
                // When "data" exists, only its string form is sent and all other keys are dropped.
                dat.execute(jo.getString("data"));
            } else {
                dat.execute(jo.toString());
            }
        } catch (Exception e) {
            LogUtil.d("NativeBaseMethod", "logicWithHint执行带进度的逻辑出错。");
            alert(webView, "异步调用logic异常,请联系系统管理员,异常原因:" + e.getMessage());
            throw e;
        }
    }

    /**
     * 执行业务逻辑，返回一个json对象，出错时返回包含错误信息的json
     */
    public static JSONObject logic(WebView webView, JSONObject jo) throws Exception {
        try {
            // Removing "logic" makes the rest of the object the input of LogicService.run; the
            // result is cast to JSONObject, so a logic that returns another type ends in the error
            // branch.
            String logic = jo.getString("logic");
            jo.remove("logic");

            LogicService ls = new LogicService(webView.getContext());
            // Registers a HintPlugin under "hint" with a null argument, since this synchronous
            // path has no progress display to drive.
            ls.addService("hint", new HintPlugin(null));
            return (JSONObject) ls.run(logic, jo);
        } catch (Exception e) {
            JSONObject error = new JSONObject();
            // Any failure, including a missing "logic" key, is returned as
            // {"state":"nok","err_msg":...} instead of being thrown.
            error.put("state", "nok");
            error.put("err_msg", e.getMessage());
            return error;
        }
    }

    public static JSONObject bzLogic(WebView webView, JSONObject jo) throws Exception {
        try {
            String logic = jo.getString("logic");
            jo.remove("logic");

            LogicService ls = new LogicService(webView.getContext());
            ls.addService("hint", new HintPlugin(null));
            // Unlike logic, only the nested "data" object is passed to the logic; a missing data
            // object is reported through the nok error object.
            return (JSONObject) ls.run(logic, jo.getJSONObject("data"));
        } catch (Exception e) {
            JSONObject error = new JSONObject();
            error.put("state", "nok");
            error.put("err_msg", e.getMessage());
            return error;
        }
    }

    public static JSONObject bzLogic(WebView webView, String param) throws Exception {
        // A param string that is not valid JSON throws here, before bzLogic's own error handling
        // can turn it into a nok object.
        JSONObject jo = new JSONObject(param);
        return bzLogic(webView, jo);
    }

    public static JSONObject syncBzLogic(WebView webView) throws Exception {
        // Takes and clears the chunks cached by param_cache; if nothing was cached, parsing throws
        // and the exception goes to the caller.
        String temp_json = json_str;
        json_str = "";
        JSONObject params = new JSONObject(temp_json);
        return bzLogic(webView, params);
    }

    /**
     * 点赞，分享，收藏操作
     *
     * @param webView
     * @param jo
     * @return
     * @throws Exception
     */
    public static JSONObject path(WebView webView, JSONObject jo) throws Exception {
        try {
            PathService ps = new PathService(webView.getContext());
            // Failures are logged and rethrown unchanged.
            return ps.action(jo);
        } catch (Exception e) {
            LogUtil.d("NativeBaseMethod", "执行逻辑出错。");
            throw e;
        }
    }

    /**
     * 标题页的跳转（带参数 或 不带参数）
     */
    @SuppressLint("DefaultLocale")
    public static void _open_a_page(WebView webView, JSONObject jo) throws Exception {
        try {
            Context context = webView.getContext();

            // The type is compared in lower case, so "H5" and "Native" also match; any other type
            // does nothing and raises no error.
            String pageType = jo.getString("type").toLowerCase();
            if (pageType.equals("native")) {
                startupNativePage(jo.getString("page"), jo.getJSONObject("param"), context);
            } else if (pageType.equals("h5")) {
                startupH5Page(jo.getString("page"), jo.getString("method"), context);
            } else if (pageType.equals("boomerang")) {
                //根据检查项加载模式，相机加载或相册选择
                if ("com.taldalin.hybrid.android.peripheral.CameraActivity".equals(jo.getString("page")) && DevConfig.isAlbum()) {
                    startupBoomerangPage("com.taldalin.hybrid.android.peripheral.ActionPickActivity", jo.getJSONObject("param"), context);
                } else {
                    startupBoomerangPage(jo.getString("page"), jo.getJSONObject("param"), context);
                }
            }
        } catch (Exception e) {
            LogUtil.d("NativeBaseMethod", "打开新页面出错。");
            throw e;
        }
    }

    /**
     * 扫描蓝牙设备
     *
     * @param webView
     * @param isScan
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static void scanBle(WebView webView, boolean isScan) {
        // Scans without a UUID filter for the default time of 30.
        BluetoothTools.scanBle(webView, isScan, null, 30L);
    }

    /**
     * 扫描蓝牙设备
     *
     * @param webView
     * @param isScan
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static void scanBle(WebView webView, boolean isScan, String uuid) {
        BluetoothTools.scanBle(webView, isScan, uuid, 30L);
    }

    /**
     * 扫描蓝牙设备
     *
     * @param webView
     * @param isScan
     * @param scanTime //扫描时间
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static void scanBle(WebView webView, boolean isScan, long scanTime) {
        BluetoothTools.scanBle(webView, isScan, null, scanTime);
    }

    /**
     * 扫描蓝牙设备
     *
     * @param webView
     * @param isScan
     * @param uuid       //蓝牙的uuid，非必需，设置为null，只按照时间扫描蓝牙设备
     * @param scanTime   //扫描时间
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static void scanBle(WebView webView, boolean isScan, String uuid, long scanTime) {
        BluetoothTools.scanBle(webView, isScan, uuid, scanTime);
    }

    /**
     * 连接蓝牙
     *
     * @param webView
     * @param address
     * @param WUUID   //16个8位传输的uuid码
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static void connectBle(WebView webView, String address, String WUUID) {
        // The WebView is not used, and no read UUID is given; the four-argument form sets RUUID.
        BluetoothTools.connectBle(address, WUUID, null);
    }

    /**
     * 连接蓝牙
     *
     * @param webView
     * @param address
     * @param WUUID   //16个8位传输的uuid码
     * @param RUUID   //16个8位读取的uuid码
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static void connectBle(WebView webView, String address, String WUUID, String RUUID) {
        BluetoothTools.connectBle(address, WUUID, RUUID);
    }

    /**
     * 蓝牙数据发送
     *
     * @param webView
     * @param data    //需要发送的十进制数据
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static void wirteBle(WebView webView, String data) {
        // Passes the data string as it is; BluetoothTools does any conversion.
        BluetoothTools.writeBle(data);
    }

    /**
     * 蓝牙断开连接
     *
     * @param webView
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static void unconnectBle(WebView webView) {
        BluetoothTools.unconnectBle(webView);
    }

    /**
     * pos打印
     *
     * @param params
     * @return
     * @throws JSONException
     */
    public static JSONObject print(WebView view, String params) throws JSONException {
        // The printer is created lazily on first use; if initPos throws, a code 500 JSON asks for
        // a device restart instead of throwing.
        if (AFApplication.printer == null) {
            try {
                AFApplication.initPos(view.getContext());
            } catch (Exception e) {
                Log.e("erro", "NativeBaseMethod，初始化pos失败" + e.getMessage());
                return new JSONObject("{\"code\":500, \"msg\":\"调用打印机失败，需要重启设备\"}");
            }
        }
        // The printer returns a JSON string, which is parsed into the result object.
        return new JSONObject(AFApplication.printer.print(params));
    }

    /**
     * pos读取SN
     *
     * @return
     */
    public static String getSN(WebView view) {
        // The "pos" preference is compared in lower case with "true"; on a device not marked as
        // POS, the Android unique id is returned instead of a terminal SN.
        if (!"true".equals(CommUtil.getSharedPreference(view.getContext(), "pos").toLowerCase())) {
            return AndroidIdentification.getUniqueId();
        }
        if (AFApplication.device == null) {
            try {
                AFApplication.initPos(view.getContext());
            } catch (Exception e) {
                Log.e("erro", "NativeBaseMethod，初始化pos失败" + e.getMessage());
                return "";
            }
        }
        // An initPos failure returns "" rather than an error object.
        return AFApplication.device.getSN();
    }

    /**
     * pos读取 IP
     *
     * @return
     */
    public static String getIP(WebView view) {
        if (!"true".equals(CommUtil.getSharedPreference(view.getContext(), "pos").toLowerCase())) {
            // On a non-POS device this returns the Android unique id rather than an IP address,
            // the same fallback getSN uses.
            return AndroidIdentification.getUniqueId();
        }
        if (AFApplication.device == null) {
            try {
                AFApplication.initPos(view.getContext());
            } catch (Exception e) {
                Log.e("erro", "NativeBaseMethod，初始化pos失败" + e.getMessage());
                return "";
            }
        }
        return AFApplication.device.getIP();
    }

    /**
     * pos读取 Address
     *
     * @return
     */
    public static String getAddress(WebView view) {
        if (!"true".equals(CommUtil.getSharedPreference(view.getContext(), "pos").toLowerCase())) {
            // Same non-POS fallback as getSN and getIP: the unique id is returned in place of an
            // address.
            return AndroidIdentification.getUniqueId();
        }
        if (AFApplication.device == null) {
            try {
                AFApplication.initPos(view.getContext());
            } catch (Exception e) {
                Log.e("erro", "NativeBaseMethod，初始化pos失败" + e.getMessage());
                return "";
            }
        }
        return AFApplication.device.getAddress();
    }

    /*建立可以多个player同时占用，并且可以进行一次播放的方法*/
    private static PlayersTwo playersTwo = null;

    @SuppressLint("SdCardPath")
    public static void voiceOnce(WebView view, String voiceName) {
        Context ctx = view.getContext();
        // One lazily created PlayersTwo is shared by voice and voiceOnce until stop sets it back
        // to null.
        if (playersTwo == null) {
            playersTwo = new PlayersTwo();
        }
        // Voice files live under the app's files directory, so "a.mp3" plays
        // filesDir/www/static/voice/a.mp3.
        playersTwo.playByPathOnce(ctx, ctx.getFilesDir().getAbsolutePath() + "/www/static/voice/" + voiceName);
    }

    @SuppressLint("SdCardPath")
    public static void voice(WebView view, String voiceName) {
        Context ctx = view.getContext();
        if (playersTwo == null) {
            playersTwo = new PlayersTwo();
        }
        playersTwo.playByPath(ctx, ctx.getFilesDir().getAbsolutePath() + "/www/static/voice/" + voiceName);
    }

    public static void stop(WebView view) {
        if (playersTwo != null) {
            // Setting the field to null after stop means the next voice call creates a new
            // PlayersTwo.
            playersTwo.stop();
            playersTwo = null;
        }
    }

    @SuppressLint("SdCardPath")
    public static void voicePromptOnce(WebView view, String voiceName) {
        Context ctx = view.getContext();
        // Player is a separate instance from PlayersTwo, so stop() does not stop prompts started
        // here, and stopPlayer does not stop voice().
        if (player == null) {
            player = new Player();
        }
        player.playByPathOnce(ctx, ctx.getFilesDir().getAbsolutePath() + "/www/static/voice/" + voiceName);
    }

    @SuppressLint("SdCardPath")
    public static void voicePrompts(WebView view, String voiceName) {
        Context ctx = view.getContext();
        if (player == null) {
            player = new Player();
        }
        player.playByPath(ctx, ctx.getFilesDir().getAbsolutePath() + "/www/static/voice/" + voiceName);
    }

    public static void stopPlayer(WebView view) {
        if (player != null) {
            player.stop();
            player = null;
        }
    }

    /**
     * Unlike the other methods, this one is an instance method. It creates a new engine on every
     * call, and speaking happens later, in onInit.
     */
    public void textToAudio(WebView webView, final String text) {
        tts = new TextToSpeech(webView.getContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // Speaks in Chinese only when init did not fail; QUEUE_FLUSH drops anything still
                // queued on this engine.
                if (status != TextToSpeech.ERROR) {
                    tts.setLanguage(Locale.CHINESE);
                    tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
                }
            }
        });
    }

    /**
     * pos读卡
     *
     * @return
     * @throws JSONException
     */
    public static JSONObject read(WebView view) throws JSONException {
        // Initialises the POS objects when either the card agent or the device is missing, then
        // reads with an empty area string.
        if (AFApplication.card == null || AFApplication.device == null) {
            try {
                AFApplication.initPos(view.getContext());
            } catch (Exception e) {
                Log.e("erro", "NativeBaseMethod，初始化pos失败" + e.getMessage());
                return new JSONObject("{\"code\":500, \"msg\":\"调用读卡器失败，需要重启设备\"}");
            }
        }
        String json = AFApplication.card.read("");
        return new JSONObject(json);
    }

    /**
     * Same lazy init and error object as read(view), with a caller-chosen area.
     */
    public static JSONObject read(WebView view, String Area) throws JSONException {
        if (AFApplication.card == null || AFApplication.device == null) {
            try {
                AFApplication.initPos(view.getContext());
            } catch (Exception e) {
                Log.e("erro", "NativeBaseMethod，初始化pos失败" + e.getMessage());
                return new JSONObject("{\"code\":500, \"msg\":\"调用读卡器失败，需要重启设备\"}");
            }
        }
        String json = AFApplication.card.read(Area);
        return new JSONObject(json);
    }

    public static JSONObject read(WebView view, String Area, String mdmCode) throws JSONException {
        if (AFApplication.card == null || AFApplication.device == null) {
            try {
                AFApplication.initPos(view.getContext());
            } catch (Exception e) {
                Log.e("erro", "NativeBaseMethod，初始化pos失败" + e.getMessage());
                return new JSONObject("{\"code\":500, \"msg\":\"调用读卡器失败，需要重启设备\"}");
            }
        }
        String json = "";
        // A mdmCode that does not start with "{" is a plain code. A JSON mdmCode with a "mdmCode"
        // key gives that code and also passes the whole object; a JSON value without it uses the
        // area-and-object overload. For example, {"mdmCode":"M1","k":"v"} calls read(Area, "M1",
        // thatObject).
        if (!mdmCode.startsWith("{")) {
            json = AFApplication.card.read(Area, mdmCode, null);
        } else {
            JSONObject encry = new JSONObject(mdmCode);
            if (encry.has("mdmCode")) {
                String code = encry.getString("mdmCode");
                json = AFApplication.card.read(Area, code, encry);
            } else {
                json = AFApplication.card.read(Area, encry);
            }
        }
        return new JSONObject(json);
    }

    /**
     * pos写卡
     *
     * @return
     * @throws JSONException
     */
    public static JSONObject sell(WebView view, String params) throws JSONException {
        if (AFApplication.card == null || AFApplication.device == null) {
            try {
                AFApplication.initPos(view.getContext());
            } catch (Exception e) {
                Log.e("erro", "NativeBaseMethod，初始化pos失败" + e.getMessage());
                return new JSONObject("{\"code\":500, \"msg\":\"调用读卡器失败，需要重启设备\"}");
            }
        }
        // params must be a JSON object string; a malformed one throws JSONException to the caller.
        String result = AFApplication.card.sell(new JSONObject(params));
        return new JSONObject(result);
    }

    public static JSONObject sell(WebView view, String params, String encry) throws JSONException {
        if (AFApplication.card == null || AFApplication.device == null) {
            try {
                AFApplication.initPos(view.getContext());
            } catch (Exception e) {
                Log.e("erro", "NativeBaseMethod，初始化pos失败" + e.getMessage());
                return new JSONObject("{\"code\":500, \"msg\":\"调用读卡器失败，需要重启设备\"}");
            }
        }
        String result = "";
        // Only an encry starting with "{" is parsed and passed; any other value falls back to the
        // one-argument sell.
        if (encry.startsWith("{")) {
            result = AFApplication.card.sell(new JSONObject(params), new JSONObject(encry));
        } else {
            result = AFApplication.card.sell(new JSONObject(params));
        }
        return new JSONObject(result);
    }

    /**
     * 扫蓝牙读卡器
     */
    public static void searchPRMT(WebView view) {
        // Requires AFApplication.card to be set and its reader to be a PrmtReader; otherwise the
        // cast or the call throws.
        PrmtReader pr = (PrmtReader) AFApplication.card.getReader();
        pr.ScanBluetooth(view.getContext());
    }

    /**
     * 判断是否连接，蓝牙
     */
    public static boolean isConnect(WebView view) {
        if (AFApplication.card == null || AFApplication.device == null) {
            try {
                AFApplication.initPos(view.getContext());
            } catch (Exception e) {
                Log.e("error", "NativeBaseMethod，初始化pos失败" + e.getMessage());
                return false;
            }
        }
        // Being connected is judged only by whether PrmtReader's static device field is set.
        return PrmtReader.device != null;
    }

    public static boolean hasCard(WebView view) {
        if (AFApplication.card == null || AFApplication.device == null) {
            try {
                AFApplication.initPos(view.getContext());
            } catch (Exception e) {
                Log.e("error", "NativeBaseMethod，初始化pos失败" + e.getMessage());
                return false;
            }
        }
        // An initPos failure is reported as "no card" rather than as an error.
        return AFApplication.card.hasCard();
    }

    public static JSONObject issue(WebView view, String params) throws JSONException {
        // Calls the card agent directly with no lazy init, so AFApplication.card must already
        // exist.
        return new JSONObject(AFApplication.card.issue(new JSONObject(params)));
    }


    /**
     * 跳转到设置页
     *
     * @param webView
     * @throws ClassNotFoundException
     */
    public static void toSet(WebView webView) throws ClassNotFoundException {
        Context context = webView.getContext();
        String page = "com.taldalin.hybrid.activity.SetActivity";
        Intent intent = new Intent(context, Class.forName(page));
        Bundle bundle = new Bundle();
        // Passes the current screen orientation so the settings page can use the same one.
        bundle.putString("SCREEN_ORIENTATION", HybridActivity.SCREEN_ORIENTATION);
        intent.putExtras(bundle);
        ((Activity) context).startActivity(intent);
    }

    /**
     * JavaScript循环调用AsyncTask(异步运行)
     */
    public static void _executeAsyncTask(
            WebView webView, JSONObject jo, final NativeCallJS jsCallback
    ) throws Exception {

        try {
            // The type becomes a class name by upper-casing its first letter, so "card" loads
            // com.taldalin.hybrid.service.CardService. The class needs a public constructor taking
            // a Context and must be a GenericService.
            String className = jo.getString("type");
            final Object service;
            if (!services.containsKey(className)) {
                String mangledName = "com.taldalin.hybrid.service." + className.substring(0, 1).toUpperCase() + className.substring(1) + "Service";

                Class<?> clazz = Class.forName(mangledName);
                Constructor<?> ctor = clazz.getConstructor(new Class[]{Context.class});
                // The cached service gets the application context, so the instance kept in
                // services does not hold on to the calling activity.
                service = ctor.newInstance(webView.getContext().getApplicationContext());
                services.put(className, service);
            } else {
                service = services.get(className);
            }

            // Hands the work to TaskExecutor with delay 0; this method returns before the service
            // action runs.
            TaskExecutor.scheduleTaskOnUiThread(0, new Runnable() {
                @Override
                public void run() {
                    try {
                        // The action's result goes to jsCallback. If the action throws, the error
                        // is only logged and the callback is never called.
                        jsCallback.apply(((GenericService) service).action(jo.getJSONObject("data")));
                    } catch (Exception e) {
                        LogUtil.d("NativeBaseMethod", "调用服务出错。");
                    }
                }
            });
        } catch (Exception e) {
            LogUtil.d("NativeBaseMethod", "调用服务出错。");
            throw e;
        }
    }


    /**
     * 开始（停止）录音
     */
    public static JSONObject startOrStopAudioClip(WebView webView, String fileName, String state) throws Exception {
        boolean recorderState = false;
        JSONObject jsonObject = new JSONObject();
        AudioClipManager audioClipManager = AudioClipManager.getInstance();
        // The state must be one of the three exact Chinese strings; any other value leaves
        // recorderState false.
        if ("开始录音".equals(state)) {
            recorderState = audioClipManager.startRecorder((HybridActivity) webView.getContext(), fileName);
        } else if ("停止录音".equals(state)) {
            recorderState = audioClipManager.stopRecorder(false);
        } else if ("停止并删除录音".equals(state)) {
            recorderState = audioClipManager.stopRecorder(true);
        }

        // Success gives {"code":200,"data":true}, and failure or an unknown state gives
        // {"code":555,"data":false}.
        if (recorderState) {
            jsonObject.put("code", 200);
            jsonObject.put("data", true);
        } else {
            jsonObject.put("code", 555);
            jsonObject.put("data", false);
        }

        return jsonObject;
    }


    /**
     * 这里是对网页传入的简单的异步任务的调用。
     *
     * @param webView
     * @param jo
     * @throws Exception
     */
    public static void simpleTask(WebView webView, JSONObject jo) throws Exception {
        try {
            // The whole object goes to the task constructor; the callback name, or null when
            // absent or null, is the only execute argument.
            SimpleAsyncTask dat = new SimpleAsyncTask((HybridActivity) webView.getContext(), jo);
            String callback = null;
            if (jo.has("callback") && !jo.isNull("callback")) {
                //需要进行的回调
                callback = jo.getString("callback");
            }
            //执行异步任务
            dat.execute(callback);
        } catch (Exception e) {
            LogUtil.d("NativeBaseMethod", "执行简单异步任务出错。");
            throw e;
        }
    }

    /**
     * JavaScript调用复杂业务码
     */
    public static JSONObject _executeTask(WebView webView, JSONObject jo) throws Exception {

        try {
            String className = jo.getString("type");
            final Object service;
            if (!services.containsKey(className)) {
                // Same type-to-class lookup and caching as _executeAsyncTask, but the action runs
                // on the calling thread and its result is returned directly.
                String mangledName = "com.taldalin.hybrid.service." + className.substring(0, 1).toUpperCase() + className.substring(1) + "Service";

                Class<?> clazz = Class.forName(mangledName);
                Constructor<?> ctor = clazz.getConstructor(new Class[]{Context.class});
                service = ctor.newInstance(webView.getContext().getApplicationContext());
                services.put(className, service);
            } else {
                service = services.get(className);
            }

            return ((GenericService) service).action(jo.getJSONObject("data"));
        } catch (Exception e) {
            LogUtil.d("NativeBaseMethod", "调用服务出错。");
            throw e;
        }
    }


    /**
     * javascript调用 -> alert '哈喽'
     */
    public static void alert(WebView webView, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(webView.getContext());

        builder.setTitle("系统提示");
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The dialog cannot be dismissed by back or an outside tap; only the OK button closes it.
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

    public static void alert(WebView webView, int msg) {
        // Shows the number as text, for example 42 appears as "42".
        alert(webView, String.valueOf(msg));
    }

    /**
     * javascript调用 -> alert false
     *
     * @param webView
     * @param msg
     */
    public static void alert(WebView webView, boolean msg) {
        alert(webView, String.valueOf(msg));
    }

    /**
     * toast 一般展示
     */
    public static void toast(WebView webView, String message) {
        Toast.makeText(webView.getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * toast 一般展示
     */
    public static void toast(WebView webView, JSONObject jo) {
        // Shows the raw JSON text of the object.
        Toast.makeText(webView.getContext(), jo.toString(), Toast.LENGTH_SHORT).show();
    }

    /**
     * toast
     *
     * @param isShowLong 是否显示长或者短时间
     *                   1：显示Toast.LENGTH_LONG
     *                   非1 显示Toast.LENGTH_SHORT
     */
    public static void toast(WebView webView, String message, int isShowLong) {
        // The int goes straight through as the Toast duration.
        Toast.makeText(webView.getContext(), message, isShowLong).show();
    }


    public static void goBack(WebView view) {
        // Finishes the hosting activity only when the context is an Activity; otherwise nothing
        // happens.
        if (view.getContext() instanceof Activity) {
            ((Activity) view.getContext()).finish();
        }
    }


    // Private

    private static void startupNativePage(
            String page, JSONObject param, Context context
    ) throws Exception {
        LogUtil.d("NativeBaseMethod", page);
        // Opens the named activity class with the param JSON as the string extra "param", and
        // expects no result back.
        Intent intent = new Intent(context, Class.forName(page));

        Bundle bundle = new Bundle();
        bundle.putString("param", param.toString());

        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    private static void startupBoomerangPage(
            String page, JSONObject param, Context context
    ) throws Exception {
        LogUtil.d("NativeBaseMethod", page);
        // Like startupNativePage, but the result comes back to the calling activity, using the
        // "requestCode" value inside param; a missing requestCode throws.
        Intent intent = new Intent(context, Class.forName(page));

        Bundle bundle = new Bundle();
        bundle.putString("param", param.toString());

        intent.putExtras(bundle);
        ((Activity) context).startActivityForResult(intent, param.getInt("requestCode"));
    }

    private static void startupH5Page(String page, String method, Context context) {
        Intent intent = new Intent(context, HybridActivity.class);
        Bundle bundle = new Bundle();
        if (!page.startsWith("http://")) {
            page = "file://" + context.getFilesDir().getAbsolutePath() + File.separator +
                    "www" + "/" + page;
        }
        LogUtil.d("NativeBaseMethod", page);

        // HybridActivity gets the page and method together as a serializable H5Param under
        // "param".
        bundle.putSerializable("param", new H5Param(page, method));

        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * 打电话
     *
     * @param webView
     * @param phoneNumber
     */
    public static void makeAPhoneCall(WebView webView, String phoneNumber) {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + phoneNumber));
        // The permission check and request use the static PreludeActivity.context, not the
        // WebView's context. When permission is missing, the call is not placed; the user must
        // trigger it again after granting.
        if (ActivityCompat.checkSelfPermission(PreludeActivity.context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(((Activity) PreludeActivity.context), new String[]{Manifest.permission.CALL_PHONE}, 1);
            return;
        }
        // ACTION_CALL dials at once, without showing the dialer first.
        webView.getContext().startActivity(callIntent);
    }

    /**
     * 删除某个文件
     *
     * @param webView
     * @param path
     */
    public static void delfile(WebView webView, String path) {
        if (path.startsWith("file://")) {
            path = path.substring("file://".length());
        }
        int n = path.indexOf("?");
        // n > 0 means a "?" at position 0 is left in place; the result of delete is ignored.
        if (n > 0) {
            path = path.substring(0, n);
        }
        File file = new File(path);
        file.delete();
    }

    /**
     * 查看大图
     *
     * @param webView
     * @param path
     */
    public static void viewPic(WebView webView, String path) {
        // 使用第三方应用打开
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(path), "image/*");
        webView.getContext().startActivity(intent);
    }

    /**
     * 确认
     *
     * @param webView
     * @param msg
     * @param js
     * @throws Exception
     */
    public static void confirm(final WebView webView, String msg, final String js) throws Exception {
        AlertDialog.Builder builder = new AlertDialog.Builder(webView.getContext());

        builder.setTitle("系统确认");
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The given JavaScript runs only when OK is pressed; cancel just closes the
                // dialog.
                CommUtil.evaluateJavascript(webView, js);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

    /**
     * 签名
     *
     * @param webView
     * @param jo
     * @throws Exception
     */
    public static void getSignature(WebView webView, JSONObject jo) throws Exception {
        Context context = webView.getContext();
        // The signature result comes back to the hosting activity with request code 421.
        Intent intent = new Intent(context, SignActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("param", jo.toString());
        intent.putExtras(bundle);
        ((Activity) context).startActivityForResult(intent, 421);
    }

    /**
     * 返回代理的url根路径
     *
     * @param webView
     * @return
     * @throws Exception
     */
    public static String getProxyUrl(WebView webView) throws Exception {
        Context context = webView.getContext();
        JSONObject config = CommUtil.getHybridContext(context);
        // Throws if the configuration has no cc_base_url.
        return config.getString("cc_base_url");
    }

    /**
     * 获取指定文件的完整路径
     *
     * @return 返回指定文件的完整路径
     * @throws Exception
     */
    public static String getFullFileName(WebView webView, String fileName) throws Exception {
        String fullFileName = "";
        if (fileName.trim().length() > 0) {
            fullFileName = "file://" + Environment.getExternalStorageDirectory() + File.separator
                    + "safecheck" + File.separator + fileName;
        }
        return fullFileName;
    }

    /**
     * 删除指定文件
     *
     * @param webView
     * @param FileName
     * @throws Exception
     */
    public static void delFileName(WebView webView, String FileName) throws Exception {
        // The name is appended directly to APP_DATA, and only an existing regular file is deleted.
        String Path = AFApplication.APP_DATA + FileName;
        if (Path.trim().length() > 0) {
            File file = new File(Path);
            if (file.exists() && file.isFile()) {
                file.delete();
            }
        }
    }

    /**
     * 扫描条形码(二维码)
     *
     * @param webView
     * @param params
     */
    public static void scanCode(WebView webView, JSONObject params) {
        Intent intent = null;
        // The scanner is chosen in a fixed order: a CTNativeReader reader first, then an LDDevice,
        // then a ZTDevice, and otherwise the camera CapturesActivity. getCode must check in the
        // same order to read the codeStr of the activity that actually scanned.
        if (AFApplication.card.getReader() instanceof CTNativeReader) {
            intent = new Intent(webView.getContext(), AutoQuickScanActivity.class);
        } else if (AFApplication.device instanceof LDDevice) {
            intent = new Intent(webView.getContext(), LDScanActivity.class);
        } else if (AFApplication.device instanceof ZTDevice) {
            intent = new Intent(webView.getContext(), ScanActivity.class);
        } else {
            intent = new Intent(webView.getContext(), CapturesActivity.class);
        }
        Bundle bundle = new Bundle();
        bundle.putString("param", params.toString());
        intent.putExtras(bundle);
        ((Activity) webView.getContext()).startActivityForResult(intent, 0);
    }

    /**
     * 获取条形码(二维码)
     *
     * @param webView
     * @return
     * @throws JSONException
     */
    public static String getCode(WebView webView) throws JSONException {
        // Read-and-clear, with the same precedence as scanCode; a second call returns "" until the
        // next scan.
        if (AFApplication.card.getReader() instanceof CTNativeReader) {
            String codeStr = AutoQuickScanActivity.codeStr;
            AutoQuickScanActivity.codeStr = "";
            return codeStr;
        } else if (AFApplication.device instanceof LDDevice) {
            String codeStr = LDScanActivity.codeStr;
            LDScanActivity.codeStr = "";
            return codeStr;
        } else if (AFApplication.device instanceof ZTDevice) {
            String codeStr = ScanActivity.codeStr;
            ScanActivity.codeStr = "";
            return codeStr;
        } else {
            String codeStr = CapturesActivity.codeStr;
            CapturesActivity.codeStr = "";
            return codeStr;
        }
    }

    /**
     * 高德自选点位
     * 1.打开点位选择页面，并将需要的参数集合传过去
     *
     * @param webView
     * @param param
     */
    public static void amapPointSelection(WebView webView, JSONObject param) throws JSONException {
        Intent intent = new Intent(webView.getContext(), PointSelectionActivity.class);
        // Result request code 0 is shared with scanCode and scanPhoneCode.
        intent.putExtra("param", param.toString());
        ((Activity) webView.getContext()).startActivityForResult(intent, 0);
    }

    /**
     * 高德打开点位页面
     *
     * @param webView
     * @param param
     */
    public static void openAMap(WebView webView, JSONObject param) throws JSONException {
        Intent intent = new Intent(webView.getContext(), PointRenderingActivity.class);
        // Without a "points" array, nothing is opened and no error is raised.
        if (param.has("points")) {
            intent.putExtra("points", param.getJSONArray("points").toString());
            ((Activity) webView.getContext()).startActivity(intent);
        }
    }

    /**
     * 本地指定文件读取
     *
     * @param webView
     * @param fileName
     * @return
     * @throws JSONException
     * @throws IOException
     */
    public static JSONObject readLocalFile(WebView webView, String fileName) throws JSONException, IOException {
        BufferedReader reader = null;
        JSONObject result = new JSONObject();
        try {
            // Only files under filesDir/www/static/ are read; a name such as "../x" resolves
            // outside that directory and is skipped.
            File baseDir = new File(webView.getContext().getFilesDir().getAbsolutePath() + "/www/static/");
            File file = new File(baseDir, fileName);
            // A missing file, or one outside the directory, returns an empty object with no "code"
            // key.
            if (file != null && file.exists() && isInsideDir(baseDir, file)) {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                String str = "";
                String mLine;
                while ((mLine = reader.readLine()) != null) {
                    // Lines are joined with no line breaks, so "a\nb" comes back as "ab".
                    str += mLine;
                }
                result.put("code", 200);
                result.put("data", str);
            }
        } catch (Exception e) {
            // Read errors give {"code":500,"err":...}; the reader is still closed in the finally
            // block.
            result.put("code", 500);
            result.put("err", e.getMessage());
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        Log.d("读取文件返回给前台的json=>", result.toString());
        return result;
    }

    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        // Compares canonical paths, which resolve ".." and links. The trailing separator stops a
        // sibling such as /f/www/static2/a from matching the base /f/www/static.
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * 组织json
     *
     * @param webView
     * @param jo
     * @return
     */
    public static JSONObject organizeJSON(WebView webView, JSONObject jo) throws JSONException {
        JSONObject result = null;
        try {
            result = new JSONObject();
            // Expected order is a call with isStart, then one call per device with isDevice, then
            // one with isJSON, and finally runSyncLogic. isDevice is checked before isJSON, so a
            // call setting both only adds a device.
            if (!jo.isNull("isStart") && jo.getBoolean("isStart") == true) {
                logic_param = new JSONObject();
                devices_array = new JSONArray();
            }
            if (!jo.isNull("isDevice") && jo.getBoolean("isDevice") == true) {
                // A device call before any isStart call finds devices_array null; the error is
                // returned as code 500.
                devices_array.put(new JSONObject(jo.getString("device")));
            } else if (!jo.isNull("isJSON") && jo.getBoolean("isJSON") == true) {
                // isJSON replaces logic_param entirely but keeps the devices collected so far.
                logic_param = new JSONObject(jo.getString("jsonstr"));
            }
            result.put("code", 200);
        } catch (Exception e) {
            // Any failure gives {"code":500,"err":...} instead of throwing.
            result.put("code", 500);
            result.put("err", e.getMessage());
        }
        return result;
    }

    /**
     * 改良版带进度，同步取数，异步处理
     * 这里是有分步骤取参数，然后由另一个方法进行调用
     * 这个是先行取出参数，然后在执行
     * javascript调用业务逻辑码
     * 并将最前面取得的数据全部组装成一个json
     */
    public static void runSyncLogic(WebView webView, JSONObject jo) throws Exception {
        try {
            String logic = jo.getString("logic");
            String callback = jo.getString("callback");
            jo.remove("logic");
            jo.remove("callback");
            //异步任务的初始化
            GenericAsyncTask dat = null;
            //backpesult是否给打印完成之后的回调。
            if (jo.has("backresult") && !jo.isNull("backresult")) {
                int backresult = jo.getInt("backresult");
                //异步的业务逻辑
                dat = new GenericAsyncTask((HybridActivity) webView.getContext(), logic, callback, backresult);
            } else {
                dat = new GenericAsyncTask((HybridActivity) webView.getContext(), logic, callback);
            }
            //执行异步任务

            JSONObject row = new JSONObject(logic_param.getString("row"));
            // The devices are put into the "row" entry as f_devices, and row is stored back as an
            // object. For example, row {"id":1} with two devices becomes
            // {"id":1,"f_devices":[d1,d2]}.
            row.put("f_devices", devices_array);
            logic_param.put("row", row);
            // The whole logic_param, not jo, is the task input; the state is not reset here, so it
            // stays until the next isStart.
            dat.execute(logic_param.toString());
        } catch (Exception e) {
            // Errors are alerted but not rethrown, unlike logicWithHint.
            LogUtil.d("NativeBaseMethod", "runSyncLogic执行异常:" + e.getMessage());
            alert(webView, "异步调用logic异常,请联系系统管理员,异常原因:" + e.getMessage());
        }
    }


    /**
     * Buffer that param_cache appends to; it is cleared by syncLogic, syncPrintWithHint and
     * syncBzLogic when they take it.
     */
    public static String json_str = "";


    public static void param_cache(WebView webView, String splitStr) {
        // Chunks are joined with no separator, so they must be sent in order and together form one
        // JSON text.
        json_str += splitStr;
    }

    /**
     * 改良版带进度，同步取数，异步处理
     * 这里是有分步骤取参数，然后由另一个方法进行调用
     * 这个是先行取出参数，然后在执行
     * javascript调用业务逻辑码
     */
    public static void syncLogic(WebView webView, JSONObject jo) throws Exception {
        try {
            // If logic or callback is missing, the exception is thrown before the buffer is taken,
            // so the cached chunks are kept for a retry.
            String logic = jo.getString("logic");
            String callback = jo.getString("callback");
            jo.remove("logic");
            jo.remove("callback");
            //异步任务的初始化
            GenericAsyncTask dat = null;
            //backpesult是否给打印完成之后的回调。
            if (jo.has("backresult") && !jo.isNull("backresult")) {
                int backresult = jo.getInt("backresult");
                //异步的业务逻辑
                dat = new GenericAsyncTask((HybridActivity) webView.getContext(), logic, callback, backresult);
            } else {
                dat = new GenericAsyncTask((HybridActivity) webView.getContext(), logic, callback);
            }
            //执行异步任务

            String temp_json = json_str;
            // From here on the buffer is cleared, so an empty or invalid buffer must be sent again
            // in full.
            json_str = "";

            if (temp_json.equals("")) {
                alert(webView, "异步调用logic失败,请先传入参数");
                return;
            }

            JSONObject param = null;
            try {
                // The buffer must parse as a JSON object; the parsed form is turned back into a
                // string for the task.
                param = new JSONObject(temp_json);
            } catch (JSONException e) {
                alert(webView, "异步调用logic失败,参数不是json格式：" + temp_json);
                return;
            }
            dat.execute(param.toString());
        } catch (Exception e) {
            LogUtil.d("NativeBaseMethod", "syncLogic执行异常:" + e.getMessage());
            alert(webView, "异步调用logic异常,请联系系统管理员,异常原因:" + e.getMessage());
        }
    }

    /**
     * 执行post请求，body中的参数拼接到url上
     *
     * @throws JSONException
     */
    public static JSONObject postUrl(WebView webView, String url, String token, String body) throws Exception {
        JSONObject jsonObject = new JSONObject();
        try {
            if (body != null && !"".equals(body)) {
                // Body fields are merged into the URL by CardAgent.parseUrl, and the POST itself
                // is sent with an empty body and the token.
                url = CardAgent.parseUrl(url, new JSONObject(body));
            }
            CardAgent.log("posturl 返回 url = " + url);
            String result = OkhttpUtil.post(url, "", token);
            jsonObject.put("code", 200);
            CardAgent.log("posturl 返回 result = " + result);

            // If the response is not JSON, the object returned already holds code 200 but no
            // "data"; a failed request returns an empty object.
            jsonObject.put("data", new JSONObject(result));
        } catch (Exception e) {
            CardAgent.log("post执行异常:" + e.getMessage());
        } finally {
            CardAgent.log("posturl 返回 jsonObject = " + jsonObject);
            // The finally block sends the collected log with postlog2 on every path.
            CardAgent.postlog2();
        }
        return jsonObject;
    }


    /**
     * 打开第三方地图应用
     */
    public static void openThirdPartyMap(WebView view, JSONObject jo) throws Exception {
        //传入地图需要的点位
        try {
            // Missing lon, lat or address is only logged; the caller gets no error.
            double lon = jo.getDouble("lon");
            double lat = jo.getDouble("lat");
            String address = jo.getString("address");
            OpenThirdPartyMap.work(view.getContext(), lon, lat, address);
        } catch (Exception e) {
            Log.e("打开第三方地图应用异常", e.toString());
        }
    }

    /**
     * 唤醒第三方应用并传递参数
     */
    public static String openThirdOtherApp(WebView view, JSONObject jo) {
        //这里是传入app包名，app的服务key和对应的json数据
        try {
            String apppackage = jo.getString("apppackage");
            String serviceKey = jo.getString("servicekey");
            // After removing the package and service key, the remaining keys of jo are the data
            // passed to the other app.
            jo.remove("apppackage");
            jo.remove("servicekey");
            return ThirdPartyAppWakeUp.wakeUpAppIntentForPackage(view.getContext(), apppackage, serviceKey, jo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only when apppackage or servicekey is missing.
        return "单点登录app调用异常";
    }

    /**
     * 向服务端请求指定的配置文件，返回其中sn对应的终端编码，失败时返回空串
     * filename是配置文件名称，sn是设备的编号
     */
    public static String getTerminalCode(WebView webView, String filename, String sn) throws Exception {
        CardAgent.log("getTerminalCode filename = " + filename);
        try {
            Context context = webView.getContext();
            JSONObject config = CommUtil.getHybridContext(context);
            String url = config.getString("cc_base_url");
            String dir = config.getString("REMOTE_WWW_PREFIX");
            String fileDownloadUrl = url + "/rs/dir";
            // The POST body is just the remote path text: REMOTE_WWW_PREFIX, then "static\" and
            // the file name, sent to cc_base_url + "/rs/dir".
            String path = dir + "static\\" + filename;
            HttpClient client = CommUtil.getTimeoutHttpClient();
            HttpPost post = new HttpPost(fileDownloadUrl);
            post.setEntity(new StringEntity(path, "UTF-8"));
            HttpResponse response = client.execute(post);
            int code = response.getStatusLine().getStatusCode();
            // Any status other than 200 returns "".
            if (code != 200) {
                return "";
            }
            String result = EntityUtils.toString(response.getEntity());
            JSONObject jsonObject = new JSONObject(result);
            // The response must be a JSON object keyed by SN; a missing SN throws and ends as "".
            return jsonObject.getString(sn);
        } catch (Exception e) {
            CardAgent.log("loadContextByAssets  Assets not " + filename);
            CardAgent.log("错误 " + e.getMessage());
        } finally {
            // Runs after every return above, so the log is always posted.
            CardAgent.postlog2();
        }
        return "";
    }


    /**
     * 日志打印服务器
     */
    public static void log(WebView webView, String message) throws Exception {
        CardAgent.log(message);
        // Adds the message to CardAgent's log and posts the log straight away.
        CardAgent.postlog2();
    }

    //中天获取SN
    public static String getZTSN(WebView webView) throws Exception {
        // Same result as getSN, including its non-POS fallback to the unique id.
        return NativeBaseMethod.getSN(webView);
    }

    //关闭应用
    public static void closeApp(WebView webView) {
        AFApplication.finishAll();
        // The process ends right after all activities are told to finish, so nothing after this
        // line runs.
        System.exit(0);
    }
}
