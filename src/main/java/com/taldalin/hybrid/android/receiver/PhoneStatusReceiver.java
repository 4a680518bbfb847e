/*
 * Keeps one process-wide instance that feeds device state into shared preferences for PhoneStatus
 * to read. A signal-strength listener writes a band from 0 to 4 under signalStrength. An AMap
 * location client writes coordinates, speed, bearing and provider after each fix passes a quality
 * filter, and zeros them on a failed fix. setupReceivers starts the signal listener, and
 * setupGPSReceiver(true) starts location once a location permission is granted. The static
 * isStartState flag ties the parts together: startLocation builds a client only when none exists
 * or the flag is 0, and the callback sets the flag to 1 on success and 0 on failure, so a failed
 * fix makes the next startLocation rebuild the client.
 */
package com.taldalin.hybrid.android.receiver;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.AMapLocationQualityReport;
import com.amap.api.maps.MapsInitializer;
import com.taldalin.hybrid.R;
import com.taldalin.hybrid.util.CommUtil;
import com.taldalin.hybrid.util.LogUtil;
import com.taldalin.hybrid.util.amap.AmapCurrencyUtil;

public class PhoneStatusReceiver {
    private Context context;
    private Handler mainHandler;
    /**
     * Counts location results that carried an advise message, and throttles the toast in
     * getGpsQualityReport.
     */
    private long sendMsgCount = 0;
    /**
     * Is 1 while location is considered running, and 0 after a stop, a failed start or a failed
     * fix; startLocation rebuilds the client whenever it reads 0.
     */
    private static volatile int isStartState = 0;

    private static volatile PhoneStatusReceiver instance = null;

    /**
     * Number of location callbacks received, used only in log lines.
     */
    private long locationCount;

    /**
     * The Handler is bound to the context's main looper, so the teardown that errorLocation posts
     * runs on the main thread after the callback has returned.
     */
    private PhoneStatusReceiver(Context context) {
        this.context = context;
        mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * Double-checked locking on a volatile field yields a single instance; the context from the
     * first call is kept and later contexts are ignored.
     */
    public static PhoneStatusReceiver getInstance(Context context) {
        if (instance == null) {
            synchronized (PhoneStatusReceiver.class) {
                if (instance == null) {
                    instance = new PhoneStatusReceiver(context);
                }
            }
        }
        return instance;
    }

    public void setupReceivers() {
        setupPhoneStateReceiver();
    }

    /**
     * Receives each result from the client built in startLocation, and uses getGpsQualityReport to
     * decide whether that result replaces the stored position.
     */
    AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            sendLocationBroadcast(aMapLocation);
        }

        // An error code of 0 means the fix succeeded. The flag is set to 1 even when the quality
        // filter rejects the fix, because the client is still delivering results. Any exception
        // here sets the flag to 0, so the next startLocation rebuilds the client.
        private void sendLocationBroadcast(AMapLocation aMapLocation) {
            try {
                locationCount++;
                long callbackTime = System.currentTimeMillis();
                LogUtil.i("定位完成：", ("第" + locationCount + "次"));
                LogUtil.i("回调时间：", ("第" + AmapCurrencyUtil.formatUTC(callbackTime, null) + "次"));

                if (null != aMapLocation) {
                    if (aMapLocation.getErrorCode() == 0) {
                        //定位成功回调信息，设置相关消息
                        successLocation(aMapLocation);
                        isStartState = 1;
                    } else {
                        LogUtil.e("定位失败：", "location is null!!!!!!!");
                        errorLocation(aMapLocation);
                        isStartState = 0;
                    }
                } else {
                    LogUtil.e("定位失败：", "location is null!!!!!!!");
                    errorLocation(aMapLocation);
                    isStartState = 0;
                }
            } catch(Exception e) {
                isStartState = 0;
                LogUtil.e("定位回调异常，关闭定位", e.toString());
            }
        }

        // Writes the fix only when the quality filter accepts it. A rejected fix leaves the
        // previously stored values in place, including zeros written by errorLocation. The address
        // is also stored here, alongside the keys PhoneStatus reads.
        private synchronized void successLocation(AMapLocation aMapLocation) throws Exception {
            boolean isGpsOK = getGpsQualityReport(aMapLocation);
            if (isGpsOK) {
                LogUtil.i("位置存储", "位置监听开始");
                LogUtil.e("存入位置信息", ("位置监听开始：" + "\n"
                                                  + aMapLocation.getLongitude() + "\n"
                                                  + aMapLocation.getLatitude() + "\n"
                                                  + aMapLocation.getSpeed() + "\n"
                                                  + aMapLocation.getBearing())
                );
                CommUtil.setSharedPreference(context, "longitude", aMapLocation.getLongitude() + "");
                CommUtil.setSharedPreference(context, "latitude", aMapLocation.getLatitude() + "");
                CommUtil.setSharedPreference(context, "altitude", aMapLocation.getAltitude() + "");
                CommUtil.setSharedPreference(context, "speed", aMapLocation.getSpeed() + "");
                CommUtil.setSharedPreference(context, "bearing", aMapLocation.getBearing() + "");
                CommUtil.setSharedPreference(context, "provider", aMapLocation.getProvider());
                CommUtil.setSharedPreference(context, "address", aMapLocation.getAddress());
            }
        }

        // Zeros the stored location so that readers stop reporting a stale position after a
        // failure.
        private synchronized void errorLocation(AMapLocation aMapLocation) throws Exception {
            LogUtil.e("位置监听失败", "定位失败，location is null!!!!!!!");
            CommUtil.setSharedPreference(context, "longitude", "0");
            CommUtil.setSharedPreference(context, "latitude", "0");
            CommUtil.setSharedPreference(context, "altitude", "0");
            CommUtil.setSharedPreference(context, "speed", "0");
            CommUtil.setSharedPreference(context, "bearing", "0");
            CommUtil.setSharedPreference(context, "provider", "0");
            // Runs after this callback returns, and only while the failed client is still the
            // current one. Once mLocationClient is null, the next startLocation builds a new client.
            final AMapLocationClient failed = mLocationClient;
            mainHandler.post(() -> {
                if (failed == null || failed != mLocationClient) return;
                mLocationClient.stopLocation();
                mLocationClient.onDestroy();
                mLocationClient = null;
            });
            LogUtil.e("高德定位失败或位置信息不可用!", "错误码：" + aMapLocation.getErrorCode() + ";错误信息:" + aMapLocation.getErrorInfo() + ";错误描述:" + aMapLocation.getLocationDetail());
        }

        // Returns whether a successful fix is good enough to store. In modes other than high
        // accuracy and device sensors, only accuracy counts, up to 300 m. In those two modes the
        // GPS status must be 0, the location type must be 1 to 6, a type 1 fix needs at least 4
        // satellites, and accuracy must be at most 150 m. For example, type 1 with 3 satellites
        // fails, type 5 at 120 m passes, and type 8 or 9 fails.
        private synchronized boolean getGpsQualityReport(AMapLocation aMapLocation) throws Exception {
            AMapLocationQualityReport aMapLocationQualityReport = aMapLocation.getLocationQualityReport();
            if (null == aMapLocationQualityReport) {
                LogUtil.e("没有获取到GPS状态信息，错误", "aMapLocationQualityReport对象为null");
                return false;
            } else {
                //如果当前WIFI开关未开启，
                if (!aMapLocationQualityReport.isWifiAble()) {
                    LogUtil.d("GPS信息获取", "当前WIFI已关闭" + "--建议打开wifi开关,以提高定位质量");
                }

                String adviseMessage = aMapLocationQualityReport.getAdviseMessage();
                if (!"".equals(adviseMessage) && null != adviseMessage) {
                    //前几次都提示，之后每60次提示一次
                    LogUtil.d("高德GPS给出建议：", adviseMessage);
                    // The toast shows while the count is 0 to 3, which covers the first four
                    // messages, and later only at counts 60, 120 and so on. The count grows only
                    // for non-empty messages.
                    if (sendMsgCount <= 3) {
                        LogUtil.d("高德建议提示", "sendMsgCount计数器为<=3提示");
                        Toast.makeText(context, adviseMessage, Toast.LENGTH_SHORT).show();
                    } else if (sendMsgCount % 60 == 0) {
                        LogUtil.d("高德建议提示", "sendMsgCount计数器%60==0时提示");
                        Toast.makeText(context, adviseMessage, Toast.LENGTH_SHORT).show();
                    }
                    sendMsgCount++;
                }

                //既非高精度模式也非仅设备模式时，只按精度筛选
                if (AMapLocationClientOption.AMapLocationMode.Hight_Accuracy != mLocationOption.getLocationMode()
                        && AMapLocationClientOption.AMapLocationMode.Device_Sensors != mLocationOption.getLocationMode()) {
                    float accuracy = aMapLocation.getAccuracy();
                    LogUtil.i("低功耗模式", "低功耗模式，定位精度：" + accuracy);
                    LogUtil.d("GPS精度", "此时精度" + accuracy);
                    if (accuracy > 300.0F) {
                        LogUtil.d("GPS精度，低功耗模式", "当前精度大于300米不启用");
                        return false;
                    } else {
                        return true;
                    }
                } else {
                    //非低电耗模式，需分析所有的结果条件
                    int type = aMapLocationQualityReport.getGPSStatus();//获取当前GPS状态
                    switch (type) {
                        case 0://GPS状态正常
                            float accuracy = aMapLocation.getAccuracy();
                            int locationType = aMapLocation.getLocationType();
                            LogUtil.d("高精度模式或仅设备模式", "卫星定位状态--正常:");
                            int satellites = aMapLocationQualityReport.getGPSSatellites();
                            LogUtil.e("GpsListener:", "搜索到=>" + satellites + "颗卫星");
                            // The satellite count is stored for every status-0 result, before the
                            // type and accuracy checks run.
                            CommUtil.setSharedPreference(context, "satellite", satellites + "");
                            /**
                             * 足够高精度和GPS定位类型
                             */
                            if (locationType != 0 && locationType <= 6) {
                                if (locationType == 1 && satellites < 4) {
                                    LogUtil.e("高精度模式或仅设备模式:", "当前搜索到卫星信号较少，筛选掉此条,卫星数:" + satellites);
                                    return false;
                                } else {
                                    //gps精度判断
                                    LogUtil.d("GPS精度", "此时精度" + accuracy);
                                    if (accuracy > 150.0F) {
                                        LogUtil.d("GPS精度", "当前精度大于150米不启用");
                                        return false;
                                    } else {
                                        return true;
                                    }
                                }
                            } else {
                                LogUtil.e("高精度模式或仅设备模式:", "当前GPS获取8离线定位结果或9最后位置缓存，排除:" + locationType);
                                return false;
                            }
                        // Every non-zero status rejects the fix, including 3, which falls through
                        // to default.
                        case 1://没有GPS Provider
                            LogUtil.e("gpsStatus", "卫星定位状态--手机中没有GPS Provider，无法进行卫星定位");
                            return false;
                        case 2://GPS开关关闭
                            LogUtil.e("gpsStatus", "卫星定位状态--GPS开关关闭");
                            return false;
                        case 4://没有GPS定位权限
                            LogUtil.d("gpsStatus", "卫星定位状态--没有GPS定位权限");
                            return false;
                        default:
                            return false;
                    }
                }
            }
        }
    };

    /**
     * Destroys the client and clears the field so that startLocation creates a new one; the flag
     * is reset even when no client exists.
     */
    void stopLocation() {
        if (null != mLocationClient) {
            mLocationClient.stopLocation();//停止定位
            mLocationClient.onDestroy();
            mLocationClient = null;
        }
        isStartState = 0;
    }

    /**
     * Only ever starts location: passing false does nothing and does not stop a running client. On
     * API 23 and later, either fine or coarse permission is enough, and no permission is requested
     * here when both are missing.
     */
    public void setupGPSReceiver(boolean isEnable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //权限列表
            permissions = new String[]{
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION
            };
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                if (isEnable) {
                    startLocation();
                }
            }
        } else {
            if (isEnable) {
                startLocation();
            }
        }
    }

    private String[] permissions;
    private AMapLocationClientOption mLocationOption;
    private AMapLocationClient mLocationClient;

    /**
     * 开始定位
     */
    AMapLocationClient startLocation() {
        // Returns the existing client when one is present and the flag is 1. Otherwise it first
        // tears down any old client. After a failed fix the flag is 0 while the old client may
        // still be set, so stopLocation destroys it. The teardown queued in errorLocation then
        // finds a different client and does nothing. Privacy consent is declared to both the
        // location and map SDKs before the client is constructed.
        try {
            if (null == mLocationClient || isStartState == 0) {
                //每次创建前，确定先前的已销毁
                stopLocation();
                AMapLocationClient.updatePrivacyShow(context, true, true);
                AMapLocationClient.updatePrivacyAgree(context, true);
                mLocationClient = new AMapLocationClient(context.getApplicationContext());
                //初始化定位参数
                mLocationOption = new AMapLocationClientOption();
                MapsInitializer.updatePrivacyShow(context, true, true);
                MapsInitializer.updatePrivacyAgree(context, true);
                //设置定位模式为高精度模式
                mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                //需要返回地址信息
                mLocationOption.setNeedAddress(true);
                //连续定位
                mLocationOption.setOnceLocation(false);
                mLocationOption.setOnceLocationLatest(false);
                //关闭定位缓存
                mLocationOption.setLocationCacheEnable(false);
                //主动扫描wifi
                mLocationOption.setWifiScan(true);
                //不允许模拟定位
                mLocationOption.setMockEnable(false);
                // The update interval is the gpsUpdatecycle string resource parsed as a long
                // number of milliseconds. A non-numeric value throws, and the catch then returns
                // null and leaves the flag at 0.
                mLocationOption.setInterval(Long.parseLong(context.getResources().getString(R.string.gpsUpdatecycle)));
                //开启传感器
                mLocationOption.setSensorEnable(true);
                //不优先返回GPS定位结果
                mLocationOption.setGpsFirst(false);

                //给定位客户端对象设置定位参数
                mLocationClient.setLocationOption(mLocationOption);
                //给定位客户端对象设置定位监听接口
                mLocationClient.setLocationListener(locationListener);
                //启动定位
                mLocationClient.startLocation();
                isStartState = 1;
            }
            return mLocationClient;
        } catch (Exception e) {
            isStartState = 0;
            LogUtil.e("开启定位失败,将当前定位状态改为关闭", e.toString());
            return null;
        }
    }

    /**
     * Each call registers another listener for signal-strength changes. The stored band is seeded
     * with 0 so that readers find a number before the first callback arrives.
     */
    private void setupPhoneStateReceiver() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(new AFPhoneStateListener(), PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        CommUtil.setSharedPreference(context, "signalStrength", "0");//初始化信号值为0
    }

    /**
     * Maps dBm to bands using strict comparisons: -60 gives 4, exactly -65 gives 3, -85 gives 2,
     * -95 gives 1, and -99 or lower gives 0.
     */
    private int get4DegreeSignalStrength(int dbm) {
        int strength = 0;
        if (dbm > -65) {
            strength = 4;//"信号很好";
        } else if (dbm > -79) {
            strength = 3;//"信号较好";
        } else if (dbm > -89) {
            strength = 2;//"信号一般";
        } else if (dbm > -99) {
            strength = 1;//"信号较差";
        } else {
            strength = 0;//"信号很差";
        }

        return strength;
    }

    /**
     * Converts each signal update into a dBm value for the phone type and stores its band. Phone
     * types other than GSM and CDMA keep dbm at 0, which maps to band 4.
     */
    private class AFPhoneStateListener extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);

            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            /**
             * TelephonyManager.PHONE_TYPE_GSM
             * TelephonyManager.PHONE_TYPE_CDMA
             */
            int pt = tm.getPhoneType();

            int dbm = 0;

            if (pt == TelephonyManager.PHONE_TYPE_GSM) {
                // 获取当前GSM信号强度，ASU换算为dBm
                // ASU 99 means unknown, stored as the weakest band like the seeded "0".
                dbm = signalStrength.getGsmSignalStrength() == 99 ? -113 : 2 * signalStrength.getGsmSignalStrength() - 113;
            } else if (pt == TelephonyManager.PHONE_TYPE_CDMA) {
                // 获取当前CDMA信号强度
                dbm = signalStrength.getCdmaDbm();
            }

            CommUtil.setSharedPreference(context, "signalStrength", get4DegreeSignalStrength(dbm) + "");
        }


    }
}
