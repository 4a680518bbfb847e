/*
 * Sends a JSON array of print entries to the ZT device printer. print opens the shared
 * ZTDevice.mPrinter and queues each entry as a barcode, QR code, text, paper feed or image. It
 * then starts the job and closes the printer again. The private helpers read optional formatting
 * keys from an entry. When a key is missing or unreadable they return a fixed default, so a bad
 * attribute never fails the print. getPrinterState passes the device status code through
 * unchanged.
 */
package com.taldalin.hybrid.pos.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.taldalin.hybrid.pos.device.ZTDevice;
import com.szzt.sdk.device.aidl.IPrinterListener;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZTPrinter implements AfPrinter {

	public static int OK = 1;
	public static int NO_PAPER = 0;
	public static int LOWVOL = 4;
	public static int OVERHEAT = 3;

	@Override
	public boolean openPrinter() {
		// open reports failure with a negative value; zero or any positive value counts as
		// success.
		int ret = ZTDevice.mPrinter.open();
		if (ret < 0) {
			return false;
		}
		return true;
	}

	@Override
	public boolean closePrinter() {
		int ret = ZTDevice.mPrinter.close();
		if (ret < 0) {
			return false;
		}
		return true;
	}

	@Override
	public int getPrinterState() {
		return ZTDevice.mPrinter.getStatus();
	}

	/**
	 * Only 1 to 4 pass through. Any other number, a missing key or a non-integer value gives 2, so
	 * fontsize 7 prints at size 2.
	 */
	private static int convertFontSize(JSONObject json) {
		try {
			if (!json.has("fontsize")) {
				return 2;// 未指定字体大小时默认为2
			}

			int fontSize = json.getInt("fontsize");
			if (fontSize == 1) {
				return 1;
			} else if (fontSize == 2) {
				return 2;
			} else if (fontSize == 3) {
				return 3;
			} else if (fontSize == 4) {
				return 4;
			} else
				return 2;
		} catch (Exception ex) {
			return 2;
		}

	}

	/**
	 * The match ignores case, so "center" gives 2 and "Right" gives 4. A missing key, any other
	 * text or a read error gives 1.
	 */
	private static int convertAlign(JSONObject json) {
		try {
			if (!json.has("align")) {
				return 1;
			}

			String align = json.getString("align").toUpperCase();
			if ("CENTER".equals(align)) {
				return 2;
			} else if ("RIGHT".equals(align)) {
				return 4;
			} else
				return 1;
		} catch (Exception ex) {
			return 1;
		}

	}

	private static boolean convertBold(JSONObject json) {

		try {

			if (!json.has("isbold")) {
				return false;
			}
			return json.getBoolean("isbold");
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * 走纸数值，默认为4
	 */
	private static int feedPageValue(JSONObject json) {
		try {
			if (!json.has("value")) {
				return 4;
			}
			// The value is passed on unchanged, so any integer, zero included, reaches
			// addFeedPaper.
			return json.getInt("value");
		} catch (Exception ex) {
			return 4;
		}
	}

	/**
	 * 走纸单位：LINE为0，其余为1
	 */
	private static int feedPageUnit(JSONObject json) {
		try {
			if (!json.has("unit")) {
				return 1;
			}
			String unit = json.getString("unit").toUpperCase();
			if ("LINE".equals(unit)) {
				return 0;
			} else {
				return 1;
			}
		} catch (Exception ex) {
			return 1;
		}
	}

	@Override
	public int print(String param) {

		// res stays DEVICE_OK unless the open fails, start returns -1 or a step throws.
		int res = PrintAgent.DEVICE_OK;

		boolean isopen = openPrinter();

		try {

			if (isopen) {
				JSONArray lines = new JSONArray(param);

				if (lines.length() > 0) {

					for (int i = 0; i < lines.length(); i++) {
						JSONObject json = lines.getJSONObject(i);
						// type 1 is a barcode, 2 a QR code, 3 styled text, 4 a paper feed and 5 an
						// image file; any other type prints as styled text. A missing type or text
						// key throws to the outer catch, so start is never reached and nothing
						// prints.
						if (json.getInt("type") == 1) {
							ZTDevice.mPrinter.addBarCode(json.getString("text"));
						} else if (json.getInt("type") == 2) {
							ZTDevice.mPrinter.addQrCode(json.getString("text"));
						} else if (json.getInt("type") == 3) {
							ZTDevice.mPrinter.addStr(json.getString("text"), convertFontSize(json), convertBold(json), convertAlign(json));
						} else if (json.getInt("type") == 4) {
							ZTDevice.mPrinter.addFeedPaper(feedPageValue(json), feedPageUnit(json));
						} else if (json.getInt("type") == 5) {

							try {
								// Pixels are fully decoded and then copied into a mutable
								// ARGB_8888 bitmap. Any failure, including a file that decodes to
								// null, is caught and logged here, so a bad image skips only its
								// own entry.
								BitmapFactory.Options options = new BitmapFactory.Options();
								options.inJustDecodeBounds = false;

								String filePath = json.getString("url");

								File img = new File(filePath);

								if (img.exists()) {
									Bitmap bitmap = BitmapFactory.decodeFile(filePath, options).copy(Bitmap.Config.ARGB_8888, true);
									ZTDevice.mPrinter.addImg(bitmap);

								} else {
									Log.e("ztPrinter-img", "图片文件不存在或路径错误");
								}

							} catch (Exception ex) {
								Log.e("ztPrinter-img", ex.getMessage());
							}

						} else
							ZTDevice.mPrinter.addStr(json.getString("text"), convertFontSize(json), convertBold(json), convertAlign(json));

					}

					// The listener ignores all notifications; only the return value of start is
					// checked.
					int ret = ZTDevice.mPrinter.start(new IPrinterListener.Stub() {

						@Override
						public void PrinterNotify(int retCode) {
						}
					});

					// On -1 the result becomes the raw device status from getStatus rather than a
					// PrintAgent code.
					if (ret == -1) {
						res = getPrinterState();
					}
				}
				// An empty array also reaches this point, so the printer is still opened and
				// closed. If close reports failure, it is called once more and that result is
				// ignored.
				if (!closePrinter()) {
					ZTDevice.mPrinter.close();
				}
			} else {
				res = PrintAgent.DEVICE_NOT_OPEN;
			}
		} catch (Exception ex) {
			res = PrintAgent.DEVICE_PRINTER_UNKNOWN_EXCEPTION;
		}

		return res;
	}

}
