/*
 * Builds JSON snapshots of device state: battery percent, free data-partition space, the telephony
 * device id, this app's daily traffic, and values other code stores in shared preferences, such as
 * signalStrength and longitude. Traffic lives in preferences as a per-day pair:
 * traffic_<yyyyMMdd>_base holds the last raw byte counter seen, and traffic_<yyyyMMdd>_acc holds
 * the bytes counted for that day. getTraffic must run before an acc key is read, since it creates
 * or advances today's pair from this uid's TrafficStats counters.
 */
package com.taldalin.hybrid.android.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import com.taldalin.hybrid.util.CommUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class PhoneStatus {
    /**
     * The date only selects which acc key is read, while getTraffic always updates the current
     * clock day. Integer.valueOf throws on a stored value that is not an int, and that exception
     * leaves this method.
     */
    public static JSONObject getPhoneStatus(Context context, Date date) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("f_battery_level",    PhoneStatus.getBatteryLevel(context));
        jo.put("f_internal_quote",   PhoneStatus.getFreeInternalSDCapacity());
        jo.put("f_sn",               PhoneStatus.getDeviceId(context));

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String ymdToday = sdf.format(date);
        PhoneStatus.getTraffic(context);
        jo.put("f_traffic",          Integer.valueOf(PhoneStatus.getPrefValue(context, "traffic_" + ymdToday + "_acc")));

        jo.put("f_signal_strength",  Integer.valueOf(PhoneStatus.getPrefValue(context, "signalStrength")));
        jo.put("f_longitude",        PhoneStatus.getPrefValue(context, "longitude"));
        jo.put("f_latitude",         PhoneStatus.getPrefValue(context, "latitude"));
        jo.put("f_altitude",         PhoneStatus.getPrefValue(context, "altitude"));
        jo.put("f_provider",         PhoneStatus.getPrefValue(context, "provider"));
        jo.put("f_speed",            PhoneStatus.getPrefValue(context, "speed"));
        jo.put("f_bearing",          PhoneStatus.getPrefValue(context, "bearing"));
        return jo;
    }

    /**
     * Dashes are removed, so yyyy-MM-dd and yyyyMMdd pick the same key.
     */
    public static JSONObject getDailyPhoneStatus(Context context, String ymd) throws Exception{
        JSONObject map = new JSONObject();
        PhoneStatus.getTraffic(context);
        map.put("f_traffic",	    Integer.valueOf(PhoneStatus.getPrefValue(context, "traffic_" + ymd.replace("-", "") + "_acc")));
        map.put("f_sn",				PhoneStatus.getDeviceId(context));
        return map;
    }

    /**
     * Registering a null receiver returns the last sticky BATTERY_CHANGED intent without keeping a
     * registration. Integer division truncates, so level 1 on scale 3 gives 33.
     */
    public static int getBatteryLevel(Context context) {
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        int level = batteryIntent.getIntExtra("level", 0);
        int scale = batteryIntent.getIntExtra("scale", 100);
        int batteryLevel = level * 100 / scale;
        return batteryLevel;
    }

    /**
     * Any failure, such as an unparsable stored value, returns "0", and the preferences keep
     * whatever was written before the failure.
     */
    private static String getTraffic(Context context) {
        try {
            PackageManager pm = context.getPackageManager();// 获得PackageManager对象
            ApplicationInfo ai = pm.getApplicationInfo(context.getApplicationContext().getPackageName(), 0);// 获取本应用的ApplicationInfo，从中取uid
            int uid = ai.uid;

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

            Date dt = new Date();
            String ymdToday = sdf.format(dt);
            boolean hasToday = hasPrefValue(context, "traffic_" + ymdToday + "_base");

            dt = new Date(new Date().getTime() - 24 * 3600 * 1000);
            String ymdYesterday = sdf.format(dt);
            boolean hasYesterday = hasPrefValue(context, "traffic_" + ymdYesterday + "_base");

            if (hasToday)//有今天
            {
                updateTodayTraffic(context, ymdToday, uid);
            } else {
                createTodayAndUpdateYesterdayTraffic(context, ymdToday, ymdYesterday, uid, hasYesterday);
            }

            eliminateRedundancy(context, ymdToday);

            long traffic = Long.parseLong(getPrefValue(context, "traffic_" + ymdToday + "_acc"));
            // acc is in bytes, so a stored 2,097,152 gives "2048".
            return traffic / 1024 + "";
        } catch (Exception e) {
            return "0";
        }
    }

    private static void eliminateRedundancy(Context context, String ymdToday) {
    }

    /**
     * Starts the day with base at the current counter and acc at 0. Growth past yesterday's base
     * is split evenly between the two days: base 1000 and counter 3000 add 1000 to yesterday's acc
     * and set today's acc to 1000. An odd difference loses one byte to integer division.
     * Yesterday's base is not moved.
     */
    private static void createTodayAndUpdateYesterdayTraffic(Context context, String ymdToday, String ymdYesterday, int uid, boolean hasYesterday) {
        long t2 = getTrafficByUid(uid);
        setPrefValue(context, "traffic_" + ymdToday + "_base", t2);
        setPrefValue(context, "traffic_" + ymdToday + "_acc", 0);

        if (hasYesterday)//有昨天 重新算昨天的acc
        {
            long t1 = Long.parseLong(getPrefValue(context, "traffic_" + ymdYesterday + "_base"));
            if (t2 > t1) {
                long dif = t2 - t1;
                long yestAcc = Long.parseLong(getPrefValue(context, "traffic_" + ymdYesterday + "_acc"));
                setPrefValue(context, "traffic_" + ymdYesterday + "_acc", yestAcc + (dif / 2));
                setPrefValue(context, "traffic_" + ymdToday + "_acc", dif / 2);
            }
        }
    }

    /**
     * A counter below base means TrafficStats restarted counting at boot, so the whole counter
     * counts as new: base 5000, acc 800 and counter 300 give acc 1100 and base 300. Otherwise only
     * the growth since base is added.
     */
    private static void updateTodayTraffic(Context context, String ymdToday, int uid) {
        long t2 = getTrafficByUid(uid);
        long t1 = Long.parseLong(getPrefValue(context, "traffic_" + ymdToday + "_base"));
        long acc = Long.parseLong(getPrefValue(context, "traffic_" + ymdToday + "_acc"));

        long baseNew;
        long dif;
        if(t2 < t1) {
            baseNew = t2;
            dif = baseNew;
            setPrefValue(context, "traffic_" + ymdToday + "_base", baseNew);
        }else {
            dif = t2 - t1;
        }
        //update acc
        setPrefValue(context, "traffic_" + ymdToday + "_acc", dif + acc);

        //update base
        setPrefValue(context, "traffic_" + ymdToday + "_base", t2);
    }

    private static void setPrefValue(Context context, String key, long value) {
        CommUtil.setSharedPreference(context, key, value + "");
    }

    private static long getTrafficByUid(int uid) {
        return TrafficStats.getUidTxBytes(uid) + TrafficStats.getUidRxBytes(uid);
    }

    /**
     * An empty string from CommUtil counts as no value stored.
     */
    private static boolean hasPrefValue(Context context, String key) {
        return !CommUtil.getSharedPreference(context, key).equals("");
    }

    private static String getPrefValue(Context context, String key) {
        return CommUtil.getSharedPreference(context, key);
    }

    /**
     * Available blocks times block size, divided by 1024 twice, gives MiB: 262,144 blocks of 4096
     * bytes give 1024.
     */
    public static long getFreeInternalSDCapacity() {
        StatFs sf = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = sf.getBlockSize();
        long numBlocks = sf.getAvailableBlocks();

        long f_quote = numBlocks * blockSize;

        f_quote = f_quote / 1024;
        f_quote = f_quote / 1024;

        return f_quote;
    }

    public static String getDeviceId(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    }
}
