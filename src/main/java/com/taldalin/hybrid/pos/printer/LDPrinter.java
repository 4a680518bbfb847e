/*
 * Prints a JSON array of barcode, QR code, text and feed items on a Landi device through the
 * eptapi Printer. print logs in, checks the raw printer status, and records one deferred
 * Printer.Step per item in stepList. It then loads the steps into a Printer.Progress and starts
 * it, and logs out in every case. Raw device status bytes are translated into PrintAgent codes by
 * ConvertError, which also logs out. The JSON item is captured by each step and read only when the
 * step runs, so JSON errors inside a step surface during printing, not in print.
 */
package com.taldalin.hybrid.pos.printer;

import com.taldalin.hybrid.pos.device.LDDevice;
import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.utils.QrCode;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LDPrinter implements AfPrinter {
    /**
     * Replaced with a new list on each print call; the progress callbacks clear it when the job
     * finishes or crashes.
     */
    private List<Printer.Step> stepList;
    /**
     * Holds the running job from the latest print call.
     */
    private Printer.Progress progress;
    /**
     * Both open and close are no-ops returning true; print handles login and logout itself.
     */
    @Override
    public boolean openPrinter() {
        return true;
    }

    @Override
    public boolean closePrinter() {
        return true;
    }

    @Override
    public int getPrinterState() {
        try {
            // Returns the device's raw status byte, not a PrintAgent code; print converts it
            // through ConvertError.
            return Printer.getInstance().getStatus();
        } catch (RequestException e) {
            // 255 is not among ConvertError's cases, so a failed status request ends as
            // ERROR_UNKNOWN.
            return 255;
        }
    }

    @Override
    public int print(String param) {
        // A failed login returns before the try block, so no logout is attempted for it.
        if (!LDDevice.login()) {
            return PrintAgent.DEVICE_NOT_OPEN;
        }
        // Any nonzero status stops the job before any step is built. For example 0xF0 becomes
        // DEVICE_PRINTER_OUT_OF_PAPER, and ConvertError logs out on that path.
        int ret = getPrinterState();
        if(ret!=0)
        {
            return ConvertError(ret);
        }
        // A fresh list for this job; the steps only run once the progress starts.
        stepList = new ArrayList<>();
        try {
            //解析json字符串
            JSONArray lines = new JSONArray(param);
            // Item types other than 1 to 4 add no step and are skipped.
            if (lines.length() > 0) {
                for (int i = 0; i < lines.length(); i++) {
                    JSONObject json = lines.getJSONObject(i);
                    if (json.getInt("type") == 1) {
                        //条码
                        addBarcode(json);
                    } else if (json.getInt("type") == 2) {
                        //二维码
                        addQRcode(json);
                    } else if (json.getInt("type") == 3) {
                        //打印文字
                        addText(json);
                    } else if (json.getInt("type") == 4) {
                        //换行
                        feedLine(json);
                    }
                }
            }
            // The overall doPrint is empty; all output comes from the steps added below.
            progress = new Printer.Progress() {
                // 在onFinish或onCrash回调方法中清空打印步骤
                @Override
                public void doPrint(Printer printer) throws Exception {

                }

                @Override
                public void onFinish(int error) {
                    // Clears whatever list the field points to when the callback runs.
                    stepList.clear();
                }

                @Override
                public void onCrash() {
                    stepList.clear();
                }
            };
            // Steps are added in array order, so the printout follows the JSON order.
            for(Printer.Step step:stepList)
            {
                progress.addStep(step);
            }
            // Starting can throw RequestException, which gives the raw -100 below.
            progress.start();
            // DEVICE_OK only means the job was started; errors inside
            // steps arrive later through onFinish or onCrash.
            ret=PrintAgent.DEVICE_OK;
        }catch (JSONException jsone)
        {
            // The -100 below is returned raw: it
            // has no entry in PrintAgent.errorMap.
            ret= PrintAgent.DEVICE_PRINTER_UNKNOWN_EXCEPTION;
        }catch (RequestException re)
        {   ret= -100;
        }finally {
            // Runs after every path through the try block, including both catches, so the device
            // is released once the job is started.
            LDDevice.logout();
        }
        return ret;
    }

   /**
    * Logs out first because print returns this value directly, skipping the finally block.
    * Duplicated meanings share targets, for example 0xE5, 0xF6 and 0xF8 all give
    * DEVICE_NORESPONSE, and 0xF0 and 0xF4 both give out of paper.
    */
   private int ConvertError(int error)
    {
        LDDevice.logout();
        switch (error) {
            // Status 0 never reaches here from print, which only converts nonzero statuses.
            case 0x00:
                return PrintAgent.DEVICE_OK;//没有错误
            case 0xB1:
                return PrintAgent.DEVICE_NOT_OPEN;//设备未登录
            case 0xE0:
                return PrintAgent.DEVICE_PRINTER_LIFTHEAD;//打印头抬起
            case 0xE1:
                return PrintAgent.DEVICE_PRINTER_LOW_POWER;//电池欠压或电压过低
            case 0xE3:
                return PrintAgent.DEVICE_PRINTER_LOWTEMP;//低温保护或AD出错
            case 0xE5:
                return PrintAgent.DEVICE_NORESPONSE;//机芯无应答
            case 0xE6:
                return PrintAgent.DEVICE_BUSY;//打印机忙
            case 0xF5:
                return PrintAgent.DEVICE_PRINT_DATA_ERROR;
            case 0xF6:
                return PrintAgent.DEVICE_NORESPONSE;
            case 0xF7:
                return PrintAgent.DEVICE_BUSY;
            case 0xF8:
                return PrintAgent.DEVICE_NORESPONSE;
            case 0xF0:
                return PrintAgent.DEVICE_PRINTER_OUT_OF_PAPER;
            case 0xEE:
                return PrintAgent.DEVICE_PRINTER_PAPERJAM;
            case 0xF2:
                return PrintAgent.DEVICE_PRINTER_PAPERJAM;
            case 0xF3:
                return PrintAgent.DEVICE_PRINTER_OVER_HEATER;
            case 0xF4:
                return PrintAgent.DEVICE_PRINTER_OUT_OF_PAPER;//无纸
            case 0xFB:
                return PrintAgent.DEVICE_PRINTER_HARDERR;
            case 0xFC:
                return PrintAgent.DEVICE_PRINTER_HARDERR;
            // Covers 255 from a failed status request and any unlisted byte.
            default:
                return PrintAgent.ERROR_UNKNOWN;
        }

    }
    /**
     * 打印文字.
     */
    public void addText( final JSONObject json)  {
        // The step reads the JSON only when run; a missing "text" or a non-int "fontsize" throws
        // inside doPrint, not in addText.
        stepList.add(new Printer.Step() {
            @Override
            public void doPrint(Printer printer) throws Exception {
                // Automatic truncation is turned off before each text item.
                printer.setAutoTrunc(false);
                // 初始化Format类
                Printer.Format format = new Printer.Format();
                // Without an "align" key the text is left-aligned; other values than center and
                // right, in any letter case, are also left.
                Printer.Alignment alignment = Printer.Alignment.LEFT;
                // Font choice: 1 uses 16-dot glyphs at 1x1, 3 the same glyphs at 2x2, 4 uses
                // 24-dot glyphs at 2x2, and any other value 24-dot at 1x1. Without a "fontsize"
                // key the new Format is used as constructed.
                if (json.has("fontsize")) {
                    int fontSize = json.getInt("fontsize");
                    if (fontSize == 1) {
                        //格式设置：小号字体
                        format.setAscScale(Printer.Format.ASC_SC1x1);
                        format.setAscSize(Printer.Format.ASC_DOT16x8);
                        format.setHzScale(Printer.Format.HZ_SC1x1);
                        format.setHzSize(Printer.Format.HZ_DOT16x16);
                    } else if (fontSize == 3) {
                        //格式设置：中号字体
                        format.setAscScale(Printer.Format.ASC_SC2x2);
                        format.setAscSize(Printer.Format.ASC_DOT16x8);
                        format.setHzScale(Printer.Format.HZ_SC2x2);
                        format.setHzSize(Printer.Format.HZ_DOT16x16);
                    } else if (fontSize == 4) {
                        //格式设置：大号字体
                        format.setAscScale(Printer.Format.ASC_SC2x2);
                        format.setAscSize(Printer.Format.ASC_DOT24x12);
                        format.setHzScale(Printer.Format.HZ_SC2x2);
                        format.setHzSize(Printer.Format.HZ_DOT24x24);
                    } else {
                        //格式设置：中号字体
                        format.setAscScale(Printer.Format.ASC_SC1x1);
                        format.setAscSize(Printer.Format.ASC_DOT24x12);
                        format.setHzScale(Printer.Format.HZ_SC1x1);
                        format.setHzSize(Printer.Format.HZ_DOT24x24);
                    }
                }


                if (json.has("align")) {
                    String align = json.getString("align").toUpperCase();

                    if ("CENTER".equals(align)) {
                        alignment = Printer.Alignment.CENTER;
                    } else if ("RIGHT".equals(align)) {
                        alignment = Printer.Alignment.RIGHT;
                    } else {
                        alignment = Printer.Alignment.LEFT;
                    }
                } else {
                    alignment = Printer.Alignment.LEFT;
                }
                // 设置打印格式
                printer.setFormat(format);
                // 打印文字
                printer.printText(alignment, json.getString("text") + "\n");
            }
        });
    }
    /**
     * 打印条码.
     */
    public void addBarcode(final JSONObject json)  {
        // Prints the "text" value as a barcode using the library's default settings.
        stepList.add(new Printer.Step() {
            @Override
            public void doPrint(Printer printer) throws Exception {
                //打印 条形码
                printer.printBarCode(json.getString("text"));
            }
        });
    }
    /**
     * 打印二维码.
     */
    public void addQRcode( final JSONObject json)  {
        stepList.add(new Printer.Step() {
            @Override
            public void doPrint(Printer printer) throws Exception {
                // The QR code is always centered; the content comes from "text", and 1 and 200 are
                // passed unchanged to QrCode and printQrCode.
                printer.printQrCode(Printer.Alignment.CENTER,new QrCode(json.getString("text"),1),200);
            }
        });
    }
    /**
     * 换行（单位：行）.
     */
    public void feedLine(final JSONObject json)  {
        // Feeds the number of lines in "value", or 3 when the key is absent.
        stepList.add(new Printer.Step() {
            @Override
            public void doPrint(Printer printer) throws Exception {
                if(json.has("value")) {
                    printer.feedLine(json.getInt("value"));
                }else{
                    printer.feedLine(3);
                }
            }
        });


    }

}
