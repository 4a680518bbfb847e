/*
 * Defines the shared result codes returned by every AfPrinter implementation and turns them into
 * the JSON reply sent back to callers. setPrinter selects the active printer; print forwards the
 * JSON item list to it and converts the int result. DEVICE_OK becomes a code 200 reply; anything
 * else becomes a code 500 reply whose message comes from errorMap, or a generic unknown-error
 * text.
 */
package com.taldalin.hybrid.pos.printer;

import java.util.HashMap;

public class PrintAgent {
    /**
     * Codes are distinct ints, and success is DEVICE_OK (1), not 0, so out of paper (0) counts as
     * a failure.
     */
    public static final int DEVICE_PRINTER_OUT_OF_PAPER = 0;
    public static final int DEVICE_PRINTER_HARDERR = 2;
    public static final int DEVICE_PRINTER_LOW_POWER = 4;
    public static final int DEVICE_BUSY = 6;
    //打印机当前处于抬头状态
    public static final int DEVICE_PRINTER_LIFTHEAD = 7;
    public static final int DEVICE_PRINTER_HEAD_OVER_HEAT = 3;
    public static final int DEVICE_PRINTER_LOWTEMP = 9;
    public static final int DEVICE_PRINTER_CMD_ERROR = 4105;
    public static final int DEVICE_PRINTER_PAPERJAM = 5;
    /**
     * 0x1004, 0x1006 and the nearby decimal codes lie in one range: NORESPONSE 4100,
     * PRINT_DATA_ERROR 4101, OVER_HEATER 4102.
     */
    public static final int DEVICE_NORESPONSE = 0x1004;

    public static final int DEVICE_PRINTER_OVER_HEATER = 0x1006;

    public static final int DEVICE_PRINTER_LOWMEMORY = 4112;
    public static final int DEVICE_PRINT_DATA_ERROR = 4101;
    //打印机未知异常
    public static final int DEVICE_PRINTER_UNKNOWN_EXCEPTION = -1;

    public static final int DEVICE_EXCEPTION =-2;

    public static final int DEVICE_OK = 1;

    public static final int DEVICE_NOT_OPEN = -112;

    public static final int ERROR_UNKNOWN = -110;


    public final static int BLUETOOTH_CONNECTED_FAILURE = -11;
    public final static int BLUETOOTH_CONNECTED_NOT_OPEN = -12;

    /**
     * Keyed by the codes above; DEVICE_OK has no entry because only failures are looked up.
     */
    public static final HashMap<Integer,String> errorMap = new HashMap<>();
    /**
     * Stays null until setPrinter is called; print then answers DEVICE_NOT_OPEN.
     */
    private AfPrinter printer;

    static {
        errorMap.put(DEVICE_BUSY,"打印机繁忙！");
        errorMap.put(DEVICE_NORESPONSE,"打印机无响应！");
        errorMap.put(DEVICE_PRINT_DATA_ERROR,"打印机数据错误！");
        errorMap.put(DEVICE_PRINTER_OVER_HEATER,"打印机高温！");
        errorMap.put(DEVICE_PRINTER_HEAD_OVER_HEAT,"打印机过热！");
        errorMap.put(DEVICE_PRINTER_OUT_OF_PAPER,"打印机缺纸！");
        errorMap.put(DEVICE_PRINTER_CMD_ERROR,"打印机命令错误！");
        errorMap.put(DEVICE_PRINTER_LOWMEMORY,"打印机内存不足！");
        errorMap.put(DEVICE_PRINTER_UNKNOWN_EXCEPTION,"打印机未知异常！");
        errorMap.put(DEVICE_PRINTER_LOW_POWER,"打印机低电量！");
        errorMap.put(DEVICE_EXCEPTION,"打印异常！");
        errorMap.put(DEVICE_PRINTER_HARDERR,"打印机硬件错误！");
        errorMap.put(DEVICE_PRINTER_PAPERJAM,"打印机卡纸");
        errorMap.put(DEVICE_PRINTER_LIFTHEAD,"打印头抬起");
        errorMap.put(DEVICE_PRINTER_LOWTEMP,"低温保护或AD出错");
        errorMap.put(DEVICE_NOT_OPEN,"设备未打开");
        errorMap.put(ERROR_UNKNOWN,"打印未知错误");
        errorMap.put(BLUETOOTH_CONNECTED_FAILURE,"打印机蓝牙连接异常，请重新打开蓝牙打印机");
        errorMap.put(BLUETOOTH_CONNECTED_NOT_OPEN,"打印机蓝牙未打开，或者设备未进行配对");
    }
    public void setPrinter(AfPrinter printer)
    {
        this.printer=printer;
    }
    /**
     * Without a printer (pos and bluetooth off) the answer is DEVICE_NOT_OPEN.
     */
    public String print(String param)
    {
        // Same reply as a printer reporting DEVICE_NOT_OPEN: {"code":500, "msg":"设备未打开"}.
        if (printer == null) return getPrintErrMsg(DEVICE_NOT_OPEN);
        int res=printer.print(param);
        // Any code other than 1 is a failure, including 0 and codes absent from errorMap.
        if(res!= DEVICE_OK) {
            return getPrintErrMsg(res);
        }
        return "{\"code\":200, \"msg\": \" 打印完成\"}";
    }
    /**
     * Example: errCode 6 gives {"code":500, "msg":"打印机繁忙！"}; errCode 12345 gives the "未知错误！"
     * message. Messages are inserted without escaping.
     */
    public String getPrintErrMsg(int errCode ) {
        String json="{\"code\":500, \"msg\":";
        if(errorMap.containsKey(errCode))
        {
            json+= "\""+errorMap.get(errCode)+"\"}";
        }else {
            json += "\"未知错误！\"}";
        }
        return  json;
    }
}
