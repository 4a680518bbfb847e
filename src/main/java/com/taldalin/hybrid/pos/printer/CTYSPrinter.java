/*
 * Turns a JSON array of print items into one text script for the SDK's PrinterManager and reports
 * the outcome as a PrintAgent code. print logs in through CTYSDevice when needed and initializes
 * the printer. It then appends one script fragment per text or feed item after a fixed header
 * line, hands the script to setPrnScript and starts printing. Every SDK result, including the
 * -1000 that stands for a caught exception, is mapped by convertErrorCode. One PrinterManager
 * instance is shared by the status query and the print path.
 */
package com.taldalin.hybrid.pos.printer;

import android.util.Log;

import com.taldalin.hybrid.activity.MainActivity;
import com.taldalin.hybrid.pos.device.CTYSDevice;
import com.ums.upos.sdk.exception.CallServiceException;
import com.ums.upos.sdk.exception.SdkException;
import com.ums.upos.sdk.printer.BoldEnum;
import com.ums.upos.sdk.printer.FeedCount;
import com.ums.upos.sdk.printer.FeedUnitEnum;
import com.ums.upos.sdk.printer.FontConfig;
import com.ums.upos.sdk.printer.FontSizeEnum;
import com.ums.upos.sdk.printer.OnPrintResultListener;
import com.ums.upos.sdk.printer.PrinterManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds one printer script from the JSON item list and sends it through PrinterManager. Every
 * result is turned into a PrintAgent code by convertErrorCode.
 */
public class CTYSPrinter implements AfPrinter {
    // 打印结果回调
    OnPrintResultListener onPrintResultListener = new OnPrintResultListener() {

        // The print result only reaches the log; print has already returned by then, so this value
        // never affects the code the caller gets.
        @Override
        public void onPrintResult(int result) {
            // 打印完成
            Log.e("CTYSPrinter", "打印完成" + result);
        }
    };
    /**
     * The single SDK handle used by getPrinterState, initPrinter, setPrnScript and startPrint.
     */
    PrinterManager pm = new PrinterManager();


    /**
     * Opening and closing do no device work here; login and initialization happen inside each
     * print call instead.
     */
    @Override
    public boolean openPrinter() {
        return true;
    }

    @Override
    public boolean closePrinter() {
        return true;
    }


    /**
     * Returns a PrintAgent code, or -1 (DEVICE_PRINTER_UNKNOWN_EXCEPTION) when the status call
     * throws.
     */
    @Override
    public int getPrinterState() {
        try {
            // The raw SDK status is mapped the same way as print results, so 0 becomes DEVICE_OK.
            return convertErrorCode(pm.getStatus());

        } catch (Exception e) {

        }
        return PrintAgent.DEVICE_PRINTER_UNKNOWN_EXCEPTION;
    }

    /**
     * Returns early with a converted code when login or initialization fails. Otherwise the
     * returned code reflects setPrnScript or a caught exception, and startPrint's own outcome is
     * not part of it.
     */
    private int printScript(String param) {
        int res = 0;
        try {

            // Short-circuits, so login runs only when CTYSDevice.islogin is false; a failed login
            // yields DEVICE_NOT_OPEN without touching the printer.
            if (CTYSDevice.islogin || CTYSDevice.login(MainActivity.context)) {
                // Any nonzero init result ends the call before the JSON is parsed, for example
                // -1005 becomes DEVICE_PRINTER_OUT_OF_PAPER.
                int initState = pm.initPrinter();
                if (initState != 0) {
                    return convertErrorCode(initState);
                }
            } else {
                return PrintAgent.DEVICE_NOT_OPEN;
            }


            // Malformed JSON or an item without an int "type" throws here or below and is caught
            // as -1000, which gives DEVICE_EXCEPTION.
            JSONArray lines = new JSONArray(param);
            // Every script starts with this header line, so an empty array still sends a script
            // made of this line alone.
            String script = "!yspace 6\n";
            if (lines.length() > 0) {
                for (int i = 0; i < lines.length(); i++) {
                    JSONObject json = lines.getJSONObject(i);
                    // Types 1 and 2 abort the whole job with DEVICE_PRINTER_CMD_ERROR before
                    // anything is sent, even if earlier items were valid. Types other than 1 to 4
                    // are skipped silently.
                    if (json.getInt("type") == 1) {
                        return PrintAgent.DEVICE_PRINTER_CMD_ERROR;
                    } else if (json.getInt("type") == 2) {
                        return PrintAgent.DEVICE_PRINTER_CMD_ERROR;
                    } else if (json.getInt("type") == 3) {
                        script += printScriptText(json);
                    } else if (json.getInt("type") == 4) {
                        script += feedPageScript(json);
                    }
                }
            }
            // The width argument is passed as the string "384". res from this call is what
            // convertErrorCode finally sees unless an exception follows.
            res = pm.setPrnScript(script, "384");

            // Starts printing with the logging listener; the call's result is not checked.
            pm.startPrint(onPrintResultListener);

        } catch (Exception e) {
            // The same -1000 convertErrorCode maps to DEVICE_EXCEPTION.
            res = -1000;//未知异常
        }
        return convertErrorCode(res);
    }

    /**
     * Builds three parts in order: a font-size pair, a gray level, and a "*text" line. Example:
     * {"type":3,"fontsize":4,"isbold":true,"align":"center","text":"Total"} gives "!hz l\n!asc
     * l\n!gray 6\n*text c Total\n".
     */
    private String printScriptText(JSONObject json) throws JSONException {
        String sc = "";

        // Sets the same size for both hz and asc lines: fontsize 1 gives s, 4 gives l, and 3, any
        // other value or a missing key gives n.
        if (json.has("fontsize")) {
            int fontSize = json.getInt("fontsize");
            if (fontSize == 1) {
                sc = "!hz s\n!asc s\n";

            } else if (fontSize == 3) {
                sc = "!hz n\n!asc n\n";

            } else if (fontSize == 4) {
                sc = "!hz l\n!asc l\n";

            } else {
                sc = "!hz n\n!asc n\n";

            }
        } else {
            sc = "!hz n\n!asc n\n";

        }

        // Only an explicit true selects gray 6; false or a missing key gives gray 4.
        if (json.has("isbold")) {
            if (json.getBoolean("isbold")) {
                sc += "!gray 6\n";
            } else {
                sc += "!gray 4\n";
            }
        } else {
            sc += "!gray 4\n";
        }


        // Matching is case-insensitive, so "right" and "RIGHT" both give r; any other string falls
        // back to left.
        if (json.has("align")) {
            String align = json.getString("align").toUpperCase();

            if ("CENTER".equals(align)) {
                sc += "*text c";
            } else if ("RIGHT".equals(align)) {
                sc += "*text r";
            } else {
                sc += "*text l";
            }
        } else {
            sc += "*text l";
        }

        // getString throws if "text" is missing, which the caller turns into DEVICE_EXCEPTION.
        sc += " " + json.getString("text") + "\n";


        return sc;
    }

    /**
     * With no "value" the fragment feeds 4 lines; a "value" of 5 gives a fragment with "*feedline
     * 5".
     */
    private String feedPageScript(JSONObject json) throws JSONException {
        String sc = "*feedline  4\n";
        if (json.has("value")) {
            sc = " *feedline " + json.getInt("value") + "\n";
        }
        return sc;
    }

    /**
     * Every print goes through the script path.
     */
    @Override
    public int print(String param) {

        return printScript(param);
    }

    /**
     * Maps SDK result codes to PrintAgent codes. Several SDK codes share one target: -1000, -1001,
     * -1009 and -1010 all give DEVICE_EXCEPTION, and -1002, -1003 and -1006 give
     * DEVICE_PRINT_DATA_ERROR.
     */
    private static int convertErrorCode(int res) {
        if (res == 0) {
            return PrintAgent.DEVICE_OK;
        } else if (res == -1000) {
            return PrintAgent.DEVICE_EXCEPTION;
        } else if (res == -1001) {
            return PrintAgent.DEVICE_EXCEPTION;
        } else if (res == -1002) {
            return PrintAgent.DEVICE_PRINT_DATA_ERROR;
        } else if (res == -1003) {
            return PrintAgent.DEVICE_PRINT_DATA_ERROR;
        } else if (res == -1004) {
            return PrintAgent.DEVICE_BUSY;
        } else if (res == -1005) {
            return PrintAgent.DEVICE_PRINTER_OUT_OF_PAPER;
        } else if (res == -1006) {
            return PrintAgent.DEVICE_PRINT_DATA_ERROR;
        } else if (res == -1007) {
            return PrintAgent.DEVICE_PRINTER_HARDERR;
        } else if (res == -1008) {
            return PrintAgent.DEVICE_PRINTER_HEAD_OVER_HEAT;
        } else if (res == -1009) {
            return PrintAgent.DEVICE_EXCEPTION;
        } else if (res == -1010) {
            return PrintAgent.DEVICE_EXCEPTION;
        } else if (res == -1011) {
            // -1011 is treated as success, the same as 0.
            return PrintAgent.DEVICE_OK;
        } else {
            // Any code not listed, positive values included, gives ERROR_UNKNOWN.
            return PrintAgent.ERROR_UNKNOWN;

        }
    }

    //以下为打印文本
    private int printtext(String param) {
        int res = 0;
        try {
            int initState = pm.initPrinter();
            if (initState != 0) {
                return convertErrorCode(initState);
            }
            JSONArray lines = new JSONArray(param);
            if (lines.length() > 0) {

                for (int i = 0; i < lines.length(); i++) {
                    JSONObject json = lines.getJSONObject(i);
                    if (json.getInt("type") == 1) {
                        return PrintAgent.DEVICE_PRINTER_CMD_ERROR;
                    } else if (json.getInt("type") == 2) {
                        return PrintAgent.DEVICE_PRINTER_CMD_ERROR;
                    } else if (json.getInt("type") == 3) {
                        res = printText(json);
                    } else if (json.getInt("type") == 4) {
                        feedPage(json);
                    }
                }

            }
            pm.startPrint(onPrintResultListener);

        } catch (Exception e) {
            res = -1000;//未知异常
        }
        return convertErrorCode(res);
    }

    private void feedPage(JSONObject json) throws SdkException,
            CallServiceException, JSONException {
        FeedCount fc = new FeedCount();
        if (json.has("value")) {
            fc.setNum(json.getInt("value"));
        } else {
            fc.setNum(5);
        }
        fc.setUnit(FeedUnitEnum.LINE);
        pm.feedPaper(fc);
    }

    private int printText(JSONObject json) throws SdkException,
            CallServiceException, JSONException {

        FontSizeEnum fes = FontSizeEnum.MIDDLE;
        BoldEnum be = BoldEnum.NOT_BOLD;
        FontConfig fc = new FontConfig();
        if (json.has("fontsize")) {
            int fontSize = json.getInt("fontsize");
            if (fontSize == 1) {
                fes = FontSizeEnum.SMALL;
            } else if (fontSize == 3) {
                fes = FontSizeEnum.MIDDLE;
            } else if (fontSize == 4) {
                fes = FontSizeEnum.BIG;
            }
        }
        if (json.has("isbold")) {
            if (json.getBoolean("isbold")) {
                be = BoldEnum.BOLD;
            }
        }

        // 对齐方式在此未生效
        if (json.has("align")) {
            String align = json.getString("align").toUpperCase();

            if ("CENTER".equals(align)) {
            } else if ("RIGHT".equals(align)) {
            } else {
            }
        }
        fc.setBold(be);
        fc.setSize(fes);
        return pm.setPrnText(json.getString("text"), fc);

    }

}
