/*
 * Static methods that a WebView page calls to work a card reader and to issue cards. Each read,
 * write and password change opens the native reader, does one operation and closes it in a finally
 * block, so none of these calls leaves the reader open. Reads return a JSONObject with code 200
 * and a hex dump of the bytes, or code 500 on any failure. Writes and password changes return the
 * native boolean, or false when the reader will not open. Hex strings from the page become bytes
 * through HexDump. issue hands the work to AFApplication.card, and initReader builds the static
 * CardAgent from a Properties map.
 */
package com.taldalin.hybrid.android;

import com.taldalin.hybrid.application.AFApplication;
import com.taldalin.hybrid.pos.reader.CardAgent;
import com.taldalin.hybrid.pos.reader.ICardReader;
import com.taldalin.hybrid.pos.reader.ZTNativeReader;
import com.taldalin.hybrid.util.HexDump;
import com.tencent.smtt.sdk.WebView;

import java.lang.reflect.Constructor;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 汇总bridge，包含读写卡及发卡接口
 */
public class PosBridge extends NativeBaseMethod {
    /**
     * Set only by initReader. If initReader fails after creating the agent, this can hold a
     * CardAgent whose ICardReader was never set.
     */
    public static CardAgent reader;//发卡使用

    /**
     * 创建发卡
     * @param view
     * @param param
     * @return
     * @throws JSONException
     */
    public static JSONObject issue(WebView view,String param)throws JSONException {
        // param must be JSON object text, or JSONException reaches the caller. The value returned
        // by the card's issue call is wrapped in a new JSONObject.
        return new JSONObject(AFApplication.card.issue(new JSONObject(param)));
    }

    /**
     * 检查卡类型
     * @param view
     * @return
     */
    public static int checkCardType(WebView view) {
        // Asks the native reader directly, without the open and close pair that the other card
        // methods use.
        return ZTNativeReader.getCardType();
    }

    /**
     * 读4442卡
     * @param view
     * @param sector
     * @param length
     * @return
     * @throws JSONException
     */
    public static JSONObject read4442(WebView view, int sector, int length) throws JSONException {
        JSONObject jo = new JSONObject();
        // When the reader will not open, the method returns before the try, so closeReader is not
        // called and the result has no "data" key.
        if (false == ZTNativeReader.openReader()) {
            jo.put("code",500);

            return jo;
        }
        try {
            // Code 200 is set first and then replaced by 500 on failure, because put overwrites an
            // existing key.
            jo.put("code",200);
            // length sets both the buffer size and the byte count read. A negative length throws
            // NegativeArraySizeException, which the catch turns into code 500.
            byte[] data = new byte[length];
            if (false == ZTNativeReader.read4442(sector, data.length, data)) {
                jo.put("code",500);

                return jo;
            }

            jo.put("data",HexDump.dumpHexString(data));

        } catch (Exception ex) {
            jo.put("code",500);

        }finally{
            // Runs on the early return after a failed read as well, so the reader is closed on
            // every path that opened it.
            ZTNativeReader.closeReader();
        }
        return jo;
    }

    /**
     * 写4442卡
     * @param view
     * @param offset 偏移
     * @param length 长度
     * @param data
     * @param password
     * @return
     */
    public static boolean write4442(WebView view, int offset, int length, String data, String password) {
        if (false == ZTNativeReader.openReader()) {
            return false;
        }
        try {
            // data and password arrive as hex text and are converted to bytes here. length is
            // passed on as given and is not checked against the converted data.
            return ZTNativeReader.write4442(offset, length, HexDump.hexStringToByteArray(data),HexDump.hexStringToByteArray(password));
        } finally {
            ZTNativeReader.closeReader();
        }
    }
    /**
     * 修改4442卡密码
     * @param view
     * @param oldPass
     * @param newPass
     * @return
     */
    public static boolean changePass4442(WebView view, String oldPass, String newPass) {
        if (ZTNativeReader.openReader() == false) {
            return false;
        }
        try {
            return ZTNativeReader.change4442Pwd(HexDump.hexStringToByteArray(oldPass),HexDump.hexStringToByteArray(newPass));
        } finally {
            ZTNativeReader.closeReader();
        }

    }

    /**
     * 读24C02卡
     * @param view
     * @param zoneNum
     * @param length
     * @return
     * @throws JSONException
     */
    public static JSONObject read24C02(WebView view, int zoneNum, int length) throws JSONException {
        JSONObject jo = new JSONObject();
        if (false == ZTNativeReader.openReader()) {
            jo.put("code",500);

            return jo;
        }
        try {
            jo.put("code",200);
            byte[] data = new byte[length];
            // Same flow as read4442, with zoneNum choosing the 24C02 zone to read.
            if (false == ZTNativeReader.read24C02(zoneNum,data.length,data)) {
                jo.put("code",500);

                return jo;
            }

            jo.put("data",HexDump.dumpHexString(data));

        } catch (Exception ex) {
            jo.put("code",500);

        }finally{
            ZTNativeReader.closeReader();
        }
        return jo;
    }

    /**
     * 初始化阅读器
     * @param envMap
     */
    public static void initReader(Properties envMap) {
        try {
            // The agent is created before the reader class is loaded, so a failure below leaves it
            // in place with only the cloud URL set.
            reader = new CardAgent();
            reader.setCloudUrl(envMap.getProperty("clouduri"));

            // The "reader" property must name a class that has a public no-argument constructor
            // and implements ICardReader. Otherwise the exception is printed and swallowed.
            Class clazz = Class.forName(envMap.getProperty("reader"));
            Constructor c = clazz.getConstructor();
            ICardReader cr = (ICardReader) c.newInstance();
            reader.setReader(cr);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 写24C02卡
     * @param view
     * @param zoneNum
     * @param length
     * @param data
     * @return
     * @throws JSONException
     */
    public static boolean write24C02(WebView view, int zoneNum, int length, String data) throws JSONException {
        if (false == ZTNativeReader.openReader()) {
            return false;
        }
        try {
            // Same open, act, close pattern as write4442, with no password.
            return ZTNativeReader.write24C02(zoneNum,length,HexDump.hexStringToByteArray(data));
        } finally {
            ZTNativeReader.closeReader();

        }
    }

    /**
     * 读102卡
     * @param view
     * @param sector
     * @param length
     * @param password 为空时不校验密码
     * @return
     * @throws JSONException
     */
    public static JSONObject read102(WebView view, int sector, int length, String password) throws JSONException {
        JSONObject jo = new JSONObject();
        if (false == ZTNativeReader.openReader()) {
            jo.put("code",500);

            return jo;
        }
        try {
            jo.put("code",200);
            byte[] data = new byte[length];
            // An empty password is sent as null and any other value as hex bytes. A null password
            // throws NullPointerException here, which the catch reports as code 500.
            if (false == ZTNativeReader.read102(sector, data.length, data,password.length()==0?null:HexDump.hexStringToByteArray(password))) {
                jo.put("code",500);
                return jo;
            }
            jo.put("data",HexDump.dumpHexString(data));

        } catch (Exception ex) {
            jo.put("code",500);

        }finally{
            ZTNativeReader.closeReader();
        }
        return jo;
    }

    /**
     * 写102卡
     * @param view
     * @param offset
     * @param length
     * @param data
     * @param password
     * @return
     */
    public static boolean write102(WebView view, int offset, int length, String data, String password) {
        if (ZTNativeReader.openReader() == false) {
            return false;
        }
        try {
            // data and password are both hex text, converted to bytes the same way as in
            // write4442.
            return ZTNativeReader.write102(offset, length, HexDump.hexStringToByteArray(data),HexDump.hexStringToByteArray(password));
        } finally {
            ZTNativeReader.closeReader();
        }
    }
    /**
     * 修改102卡密码
     * @param view
     * @param oldPass
     * @param newPass
     * @return
     */
    public static boolean changePass102(WebView view, String oldPass, String newPass) {
        if (ZTNativeReader.openReader() == false) {
            return false;
        }
        try {
            return ZTNativeReader.change102Pwd(HexDump.hexStringToByteArray(oldPass),HexDump.hexStringToByteArray(newPass));
        } finally {
            ZTNativeReader.closeReader();
        }

    }

    /**
     * 读1608卡
     * @param view
     * @param blockNum
     * @param sector
     * @param length
     * @param password 未使用
     * @return
     * @throws JSONException
     */
    public static JSONObject read1608(WebView view, int blockNum, int sector, int length, String password) throws JSONException {
        JSONObject jo = new JSONObject();
        if (false == ZTNativeReader.openReader()) {
            jo.put("code",500);

            return jo;
        }
        try {
            jo.put("code",200);
            byte[] data = new byte[length];
            // blockNum and sector together choose where the read starts, and length bytes are read
            // into the buffer.
            if (false == ZTNativeReader.read1608(blockNum, sector, data.length, data)) {
                jo.put("code",500);

                return jo;
            }

            jo.put("data",HexDump.dumpHexString(data));

        } catch (Exception ex) {
            jo.put("code",500);

        }finally{
            ZTNativeReader.closeReader();
        }
        return jo;
    }

    /**
     * 写1608卡
     * @param view
     * @param blockNum
     * @param offset
     * @param length
     * @param data
     * @param password
     * @return
     */
    public static boolean write1608(WebView view, int blockNum, int offset, int length, String data, String password) {
        if (ZTNativeReader.openReader() == false) {
            return false;
        }
        try {
            return ZTNativeReader.write1608(blockNum, offset, length, HexDump.hexStringToByteArray(data),HexDump.hexStringToByteArray(password));
        } finally {
            ZTNativeReader.closeReader();
        }
    }

    /**
     * Changes the key of the 1608 block given by blockNum. oldKey and newKey are hex text, and the
     * result is false when the reader will not open.
     */
    public static boolean change1608Pwd(WebView view, int blockNum, String oldKey, String newKey) {
        if (ZTNativeReader.openReader() == false) {
            return false;
        }
        try {
            return ZTNativeReader.change1608Pwd(blockNum, HexDump.hexStringToByteArray(oldKey),HexDump.hexStringToByteArray(newKey));
        } finally {
            ZTNativeReader.closeReader();
        }
    }
}
