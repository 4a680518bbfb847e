/*
 * Static switches filled by load from an asset JSON file. load first resets every value to its
 * default, so a repeated call never keeps values from an earlier read. Each key is read with
 * optBoolean or optString using the current default as fallback, so an absent key keeps its
 * default. Text that is not valid JSON fails in the JSONObject constructor before any key is read,
 * so it is only logged and all values stay at their defaults. Nothing is synchronized, so load
 * must finish before other threads read the switches.
 */
package com.taldalin.hybrid.util;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

/**
 * Development switches read once at start-up from assets/devconfig.json. A missing file or key
 * keeps the default.
 */
public class DevConfig {

    public static final String FILE_NAME = "devconfig.json";

    private static boolean update = false;
    /**
     * jsNative is the only switch whose default is true.
     */
    private static boolean jsNative = true;
    private static boolean album = false;
    private static boolean encrypt = false;
    private static String encryptType = "";
    private static String encryptKey = "";
    private static boolean decry = false;
    private static String decryType = "";
    private static String decryKey = "";

    public static void load(Context context) {
        update = false;
        jsNative = true;
        album = false;
        encrypt = false;
        encryptType = "";
        encryptKey = "";
        decry = false;
        decryType = "";
        decryKey = "";

        String text = CommUtil.getFromAssets(context, FILE_NAME);
        // A null or blank text keeps the defaults without logging anything.
        if (text == null || text.trim().length() == 0) {
            return;
        }
        try {
            JSONObject jo = new JSONObject(text);
            update = jo.optBoolean("update", update);
            jsNative = jo.optBoolean("jsNative", jsNative);
            album = jo.optBoolean("album", album);
            encrypt = jo.optBoolean("encrypt", encrypt);
            encryptType = jo.optString("encryptType", encryptType);
            encryptKey = jo.optString("encryptKey", encryptKey);
            decry = jo.optBoolean("decry", decry);
            decryType = jo.optString("decryType", decryType);
            decryKey = jo.optString("decryKey", decryKey);
        } catch (Exception e) {
            Log.e("DevConfig", "读取" + FILE_NAME + "出错：" + e.getMessage());
        }
    }

    /** Open the bundled pages and skip the sync. */
    public static boolean isUpdate() {
        return update;
    }

    /** Run page scripts with evaluateJavascript rather than loadUrl. */
    public static boolean isJsNative() {
        return jsNative;
    }

    /** Pick camera pages from the gallery instead. */
    public static boolean isAlbum() {
        return album;
    }

    /**
     * The encrypt and decry groups each pair a flag with a type string and a key string. They are
     * returned exactly as read, and nothing here checks them against each other.
     */
    public static boolean isEncrypt() {
        return encrypt;
    }

    public static String getEncryptType() {
        return encryptType;
    }

    public static String getEncryptKey() {
        return encryptKey;
    }

    public static boolean isDecry() {
        return decry;
    }

    public static String getDecryType() {
        return decryType;
    }

    public static String getDecryKey() {
        return decryKey;
    }
}
