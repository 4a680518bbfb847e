/*
 * Provides two helpers: the colon-separated SHA1 fingerprint of the app's signing certificate, and
 * formatting of a millisecond time with a pattern. The fingerprint reads the package's signatures
 * through PackageManager, digests the first one and renders it as hex. Formatting builds a new
 * SimpleDateFormat on each call.
 */
package com.taldalin.hybrid.util.amap;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 高德相关的通用方法
 */
public class AmapCurrencyUtil {

    private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * 应用签名证书的SHA1（高德控制台填写的安全码格式，如 "AB:CD:..."）；取不到时返回 null。
     */
    @SuppressWarnings("deprecation")
    public static String sHA1(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // Only the first signature is digested. If there are none, the result is null, as it
            // is on a lookup failure.
            if (info.signatures == null || info.signatures.length == 0) {
                return null;
            }
            byte[] digest = MessageDigest.getInstance("SHA1").digest(info.signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                if (i > 0) {
                    sb.append(':');
                }
                // Masking with 0xFF keeps negative bytes in 0..255, so each becomes exactly two
                // uppercase digits. The 20 bytes of SHA-1 give 59 characters.
                sb.append(String.format("%02X", digest[i] & 0xFF));
            }
            return sb.toString();
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 格式化时间（本地时区）；pattern 为空时用 yyyy-MM-dd HH:mm:ss。
     */
    public static String formatUTC(long millis, String pattern) {
        if (TextUtils.isEmpty(pattern)) {
            pattern = DEFAULT_PATTERN;
        }
        // Locale.CHINA fixes the month and day names for text patterns. An invalid pattern throws
        // an IllegalArgumentException. Example: pattern "HH:mm" gives something like "08:30".
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }
}
