/*
 * Hosts the app's main web view screen and ties it to POS hardware and kiosk-style controls. On
 * creation it reads shared preferences to decide whether the Home, Back and Clear keys are
 * swallowed and the window goes full screen. It also creates a shared spinner dialog, registers a
 * listener that reapplies immersive mode, requests runtime permissions, and sets up the card
 * reader and phone-status receiver. Each resume re-hides the system bars for ZTDevice setups,
 * rebuilds any missing POS objects on AFApplication and logs in CTYSDevice. Public static fields
 * hold state that other code can read.
 */
package com.taldalin.hybrid.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.taldalin.hybrid.android.receiver.PhoneStatusReceiver;
import com.taldalin.hybrid.application.AFApplication;
import com.taldalin.hybrid.pos.device.CTYSDevice;
import com.taldalin.hybrid.pos.reader.PrmtReader;
import com.taldalin.hybrid.util.CheckBluetooth;
import com.taldalin.hybrid.util.CommUtil;
import com.taldalin.hybrid.util.amap.AmapCurrencyUtil;
import com.taldalin.hybrid.util.amap.LocalPointTrajectoryProcessing;

import java.lang.reflect.Method;

/**
 * 主界面。
 */
public class MainActivity extends HybridActivity {

    private static final String TAG = MainActivity.class.getCanonicalName();

    /**
     * Set to this activity in onCreate; dispatchKeyEvent starts the home intent through it.
     */
    public static Context context;
    /**
     * Assigned only when the "reader" preference names PrmtReader; otherwise it stays null.
     */
    private static PrmtReader pr;
    /**
     * Single spinner dialog created in each onCreate. It is not cancelable, so it stays up until
     * code dismisses it.
     */
    public static ProgressDialog pd;
    private View decorView;
    public static String sellgas_id = "";//APP的sellgas_id
    /**
     * onCreate sets this to the "start" value each time the activity is created.
     */
    public static String beginGps = "";//开始或结束

    /**
     * Read-once accessor: it returns the current id and resets the field to "0". A second call
     * with no new assignment therefore yields "0", not the initial empty string.
     */
    public static String getsellSId() {
        String sId = sellgas_id;
        sellgas_id = "0";
        return sId;
    }

    /**
     * True only when both the "pos" and "full_screen" preferences equal "true", ignoring case; it
     * gates the key swallowing and full-screen flags.
     */
    private boolean disenable_bar = false;// 是否屏蔽虚拟按键

    /**
     * 没有虚拟按键时，强制手机显示menu，HOME键以及BACK键
     */
    public static final int FLAG_NEEDS_MENU_KEY = 0x08000000;

    /**
     * The window flag and disenable_bar are set before super.onCreate so they exist before the
     * parent class builds its view. decorView must be fetched before init(), which registers a
     * listener on it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        beginGps = "开始";

        disenable_bar = "true".equalsIgnoreCase(CommUtil.getSharedPreference(this, "pos")) && "true".equalsIgnoreCase(CommUtil.getSharedPreference(this, "full_screen"));
        getWindow().setFlags(FLAG_NEEDS_MENU_KEY, FLAG_NEEDS_MENU_KEY);
        // 加载父类配置
        super.onCreate(savedInstanceState);
        // 进度窗体
        MainActivity.pd = new ProgressDialog(this);
        MainActivity.pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置进度条类型
        MainActivity.pd.setCancelable(false);

        decorView = this.getWindow().getDecorView();
        init();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkBlePermission();
        }

        new CheckBluetooth(context);

        enableUIThread();
        String readerRefl = CommUtil.getSharedPreference(this, "reader");
        if (PrmtReader.class.getCanonicalName().equals(readerRefl)) {
            pr = (PrmtReader) AFApplication.card.getReader();
        }
        PhoneStatusReceiver phoneStatusReceiver = PhoneStatusReceiver.getInstance(this);
        // The GPS receiver is enabled unless the "stopPhoneState" preference equals "true",
        // ignoring case.
        phoneStatusReceiver.setupGPSReceiver(!CommUtil.getSharedPreference(this, "stopPhoneState").toLowerCase().equals("true"));

        AFApplication.addActivity(this);
        System.out.println("===========================================");
        // Prints the value AmapCurrencyUtil.sHA1 returns for this activity, between separator
        // lines on standard output.
        System.out.println(AmapCurrencyUtil.sHA1(this));
        System.out.println("===========================================");
    }

    /**
     * 设置当前线程启用网络访问。
     */
    private void enableUIThread() {
        // permitAll lifts every StrictMode check on the calling thread, which is the main thread
        // here, so network and disk work there is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    @Override
    public void onAttachedToWindow() {
        // Undoes the menu-key flag set in onCreate and switches to full screen, but only when keys
        // are locked.
        if (disenable_bar) {
            this.getWindow().clearFlags(FLAG_NEEDS_MENU_KEY);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.onAttachedToWindow();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key, so the parent never sees Home, Back or Clear while
        // locked.
        if (disenable_bar) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_HOME:
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_CLEAR:
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Time of the last unconfirmed Back press. Because it starts at 0, the first press always
     * shows the toast.
     */
    private long preTime = 0;//只有在2秒内按两次返回游览器才会退出

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {   //处理 手机虚拟按键
        // With the bar disabled keys go on as usual; onKeyDown swallows Home, Back and Clear.
        if (disenable_bar) {
            return super.dispatchKeyEvent(event);
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            String url = mWebView.getUrl();
            // Goes back in history unless the four characters before the last slash are "main".
            // For example, ".../main/index.html" gives "main", so that page falls through to the
            // exit logic.
            if (mWebView.canGoBack() && !"main".equals(url.substring(url.lastIndexOf("/") - 4, url.lastIndexOf("/")))) {
                mWebView.goBack();
            } else {
                // Example: a first press at 10000 ms stores preTime. A second press at 11500 ms
                // gives 1500 < 2000 and opens the launcher, while one at 12500 ms only toasts
                // again.
                if (System.currentTimeMillis() - preTime < 2000) {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    context.startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                    preTime = System.currentTimeMillis();
                }
            }
            // Every Back key-down is consumed here, whichever branch ran.
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the bars are hidden again after another app or the launcher
        // showed them.
        disable(this);
        init();
        // POS objects are rebuilt only if any of the three is null. A failure is logged and
        // swallowed, so the activity keeps running without them.
        if (AFApplication.card == null || AFApplication.device == null || AFApplication.printer == null) {
            try {
                AFApplication.initPos(this);
            } catch (Exception e) {
                Log.e("erro", "MainActivity，初始化pos失败" + e.getMessage());
            }
        }

        String deviceRefl = CommUtil.getSharedPreference(this, "device");
        // CTYSDevice setups log in again on every resume, not only on first creation.
        if (CTYSDevice.class.getCanonicalName().equals(deviceRefl)) {
            CTYSDevice.login(this);
        }
    }

    /**
     * 屏蔽系统状态栏
     *
     * @param context
     */
    public static void disable(Context context) {
        String deviceRefl = CommUtil.getSharedPreference(context, "device");
        // Only a "device" preference naming ZTDevice sends the three hide broadcasts; any other
        // value does nothing.
        if ("com.taldalin.hybrid.pos.device.ZTDevice".equals(deviceRefl)) {
            Intent intent = new Intent();
            intent.setAction("szzt.action.service.NAV_BAR_HIDE");
            context.sendBroadcast(intent);

            Intent intent1 = new Intent();
            intent1.setAction("szzt.action.service.DROP_STATUS_DISABLE");
            context.sendBroadcast(intent1);

            Intent intent2 = new Intent();
            intent2.setAction("szzt.action.service.STATUS_BAR_HIDE");
            context.sendBroadcast(intent2);
        }
    }

    /**
     * 取消屏蔽系统状态栏
     *
     * @param context
     */
    public static void enable(Context context) {
        String deviceRefl = CommUtil.getSharedPreference(context, "device");
        // Mirror of disable: the same three areas are shown again, only for the ZTDevice
        // preference.
        if ("com.taldalin.hybrid.pos.device.ZTDevice".equals(deviceRefl)) {
            Intent intent = new Intent();
            intent.setAction("szzt.action.service.NAV_BAR_SHOW");
            context.sendBroadcast(intent);

            Intent intent1 = new Intent();
            intent1.setAction("szzt.action.service.DROP_STATUS_ENABLE");
            context.sendBroadcast(intent1);

            Intent intent2 = new Intent();
            intent2.setAction("szzt.action.service.STATUS_BAR_SHOW");
            context.sendBroadcast(intent2);
        }
    }

    public static void backHome(Context context) {
        // Bars are restored before leaving so the launcher is not left without navigation or
        // status bar.
        enable(context);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addCategory(Intent.CATEGORY_HOME);
        context.startActivity(intent);
    }

    private String[] permissions;

    /**
     * 蓝牙权限授予
     */
    public void checkBlePermission() {
        permissions = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,Manifest.permission.READ_PHONE_STATE};

        // All six permissions are checked. If any one is missing, the whole array is requested
        // again with request code 1.
        if (ContextCompat.checkSelfPermission(this, permissions[0]) ==
                PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, permissions[2]) ==
                PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, permissions[1]) ==
                PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, permissions[3]) ==
                PackageManager.PERMISSION_GRANTED
                &&ContextCompat.checkSelfPermission(this, permissions[4]) ==
                PackageManager.PERMISSION_GRANTED
                &&ContextCompat.checkSelfPermission(this, permissions[5]) ==
                PackageManager.PERMISSION_GRANTED
                ) {

            Log.i("tag", "已申请权限");
        } else {
            ActivityCompat.requestPermissions(this, permissions, 1);
        }
    }

    public boolean checkDeviceHasNavigationBar() {
        boolean hasNavigationBar = false;
        Resources rs = getResources();
        // Starts from the framework's config_showNavigationBar resource; if that resource is
        // absent, the result defaults to false.
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasNavigationBar = rs.getBoolean(id);
        }
        try {
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            // The qemu.hw.mainkeys system property overrides the resource: "1" means no navigation
            // bar and "0" forces one. Any other value leaves the resource result.
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {

        }
        return hasNavigationBar;
    }

    protected void init() {

        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {

                // A set fullscreen bit means the bars are already hidden, so nothing is done.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) {
                    return;
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // Devices without a navigation bar keep the bars visible; immersive mode
                        // is reapplied only where a bar exists.
                        if (!checkDeviceHasNavigationBar()) {
                            return;
                        }
                        // 状态栏隐藏后重新进入沉浸式全屏
                        int flag = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                        decorView.setSystemUiVisibility(flag);
                    }
                }
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes this activity from AFApplication's list, matching addActivity in onCreate.
        AFApplication.removeActivity(this);
        // Called on destroy with this activity as context, after the list removal.
        LocalPointTrajectoryProcessing.getLocalLocationStatus(this);
        System.out.println("MainActivity:表示 Activity 即将被销毁");
    }

}
