/*
 * Drives card reads, sales and issues through an ICardReader, asking a cloud card service for chip
 * passwords and for the bytes to write. Each public entry point (read, sell, issue) detects the
 * chip, opens the device and reads the registers. It then fetches passwords for the chip family,
 * sends the registers to the cloud and writes the reply back, with the device closed in a finally
 * block. Results are JSON strings built by getReadErrMsg or getWriteErrMsg, which also log out LD
 * readers and flush the static log buffer through postlog or postlog2. Per-call settings
 * (encryType, encryKey, cloudUrl, hasCloud, mdmCode and the static isA10) live in plain fields, so
 * a value set by one call stays in effect until a later call overwrites it.
 */
package com.taldalin.hybrid.pos.reader;

import android.annotation.SuppressLint;
import android.util.Log;

import com.taldalin.hybrid.activity.PreludeActivity;
import com.taldalin.hybrid.application.AFApplication;
import com.taldalin.hybrid.pos.device.CTDevice;
import com.taldalin.hybrid.pos.device.LDDevice;
import com.taldalin.hybrid.pos.plugin.ReadCard;
import com.taldalin.hybrid.pos.plugin.WriCard;
import com.taldalin.hybrid.util.CommUtil;
import com.taldalin.hybrid.util.EncryUtil;
import com.taldalin.hybrid.util.HexDump;
import com.taldalin.hybrid.util.OkhttpUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CardAgent {
	/**
	 * Negative codes are local or network failures and 0 is success. The positive 5, 7 and 0x11
	 * are the same numbers that writeCaCpu receives back from CTDevice.careader.writeCard, and it
	 * maps them one to one onto these constants.
	 */
	public static final int ERROR_READ_CARD = -1;
	public static final int ERROR_PWD_VERIFY_FAIL = -2;
	public static final int ERROR_BLANK_CARD = -3;
	public static final int ERROR_NETWORK = -4;
	public static final int ERROR_WRITE_CARD = -5;
	public static final int ERROR_NOT_SUPPORTED = -6;
	public static final int ERROR_CLOUD_ERROR = -7;
	public static final int ERROR_PWD_CHANGE_FAIL = -8;
	public static final int ERROR_DOUBLE_CARD = -9;
	public static final int ERROR_NOERROR = 0;
 	public static final int ERROR_NOT_USER_CARD = 5;
	public static final int ERROR_HAS_GAS = 7;
	public static final int ERROR_SECRET_BACK = 0x11;
	public static final int ERROR_LOGIN = -10;
	public static final int ERROR_VIEW = -12;
	/**
	 * Message text for each error code, looked up by getReadErrMsg and getWriteErrMsg. A code with
	 * no entry, such as a chip.state value outside this set, falls back to a generic unknown-error
	 * message there.
	 */
	public static final HashMap<Integer, String> errorMap = new HashMap<Integer, String>();

	static {
		errorMap.put(ERROR_READ_CARD, "读卡错！");
		errorMap.put(ERROR_PWD_VERIFY_FAIL, "密码校验错！");
		errorMap.put(ERROR_BLANK_CARD, "空白卡！");
		errorMap.put(ERROR_NETWORK, "请确认是否为燃气卡，或检查网络连接！");
		errorMap.put(ERROR_WRITE_CARD, "写卡错！");
		errorMap.put(ERROR_NOT_SUPPORTED, "卡未插好或不支持的卡型！");
		errorMap.put(ERROR_CLOUD_ERROR, "卡云服务出错！");
		errorMap.put(ERROR_PWD_CHANGE_FAIL, "修改密码错误！");
		errorMap.put(ERROR_DOUBLE_CARD, "检测到两张卡，请确认确认燃气卡并移除另一张卡片！");
		errorMap.put(ERROR_NOT_USER_CARD, "不是用户卡");
		errorMap.put(ERROR_HAS_GAS, "卡上有剩余气量！");
		errorMap.put(ERROR_SECRET_BACK, "加密机返回错误");
		errorMap.put(ERROR_LOGIN, "设备登陆失败");
		errorMap.put(ERROR_VIEW, "设备验证失败");
	}

	/**
	 * Must be set through setReader before hasCard, read, sell or issue, which all call it
	 * directly.
	 */
	private ICardReader reader;
	/**
	 * Endpoint names such as "ReadCard", "WriteNewCard" and "WriteGasCard" are appended by plain
	 * concatenation, so the value needs its own trailing separator. A "cloud_url" key in the encry
	 * object or in params replaces it for that call and for all later ones.
	 */
	private String cloudUrl;
	/**
	 * Passed to CPUSocket, and put into the request body, for every CHIP_iccard operation.
	 */
	private String socketUrl;
	public void setReader(ICardReader reader) {
		this.reader = reader;
	}

	public ICardReader getReader() {
		return this.reader;
	}

	public String getCloudUrl() {
		return cloudUrl;
	}

	public void setCloudUrl(String cloudUrl) {
		this.cloudUrl = cloudUrl;
	}

	public String getSocketUrl() {
		return socketUrl;
	}

	public void setSocketUrl(String socketUrl) {
		this.socketUrl = socketUrl;
	}

	/**
	 * Set from the mdmCode argument of read or from the "mdmCode" key of sell; a non-empty value
	 * selects the A10 path through isA10.
	 */
	private String mdmCode;
	public void setMdmCode(String mdmCode) { this.mdmCode = mdmCode; }
	/**
	 * Together with encryKey, handed to EncryUtil.encry and EncryUtil.decry for every cloud
	 * request body and reply. read and sell update the pair from the encry object but never clear
	 * it, so later calls without encry reuse the last pair.
	 */
	private String encryType = "";
	public void setEncryType(String encryType){this.encryType = encryType;}
	/**
	 * Overwritten with data.token whenever an A10 password lookup returns result true.
	 */
	private String token = "";

	private String encryKey = "";
	public void setEncryKey(String encryKey){this.encryKey = encryKey;}
	/**
	 * Static buffer shared by all instances; log appends to it, and postlog or postlog2 hands it
	 * to a CardLog thread before emptying it.
	 */
	private static String logStr;

	/**
	 * Each entry holds a "yyyy-MM-dd HH:mm:ss" timestamp, " SN-" plus the device serial (empty
	 * when AFApplication.device is null), the message and CRLF.
	 */
	@SuppressLint("SimpleDateFormat")
	public static void log(String msg) {
		if (logStr == null) {
			logStr = "";
		}
		logStr += (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date())
				+ " SN-" + (AFApplication.device == null ? "" : AFApplication.device.getSN()) + " " + msg + "\r\n";
	}

	/**
	 * Tests the reader of AFApplication.card rather than this.reader to decide on an LD login. A
	 * failed login is only logged and the presence check still runs. The buffered log is posted
	 * before the reader is asked.
	 */
	public boolean hasCard()
	{
		
		if(AFApplication.card.getReader() instanceof LDNativeReader&&!LDDevice.login()){
			log("LD device login fail");
		}
		postlog();
		return reader.hasCard();
	}

	/**
	 * An empty mdmCode keeps the non-A10 path, and a null encry leaves the encryption settings as
	 * they were.
	 */
	public String read(String Area) {
		return read(Area,"", null);
	}

	public String read(String Area,String mdmCode) {
		return read(Area,mdmCode,null);
	}

	public String read(String Area,JSONObject encry) {
		return read(Area,"", encry);
	}

	/**
	 * True by default. Any "hasCloud" key turns the cloud lookups off for that call, whatever its
	 * value, and read restores true in its finally block.
	 */
	private boolean hasCloud = true;

	/**
	 * The steps run in a fixed order: parse settings, LD login, chip detection, open, raw read.
	 * After that comes either the A10 route, the no-cloud route, or per-chip password lookups
	 * followed by cloudRead. Every return goes through getReadErrMsg.
	 */
	public String read(String Area, String mdmCode, JSONObject encry) {
		this.hasCloud = true;
		try{
			if (encry != null && encry != JSONObject.NULL) {
				// getString throws when "encryKey" is missing, after encryType has already been
				// replaced. The JSONException is only logged, so the old key stays paired with the
				// new type and the "hasCloud" and "cloud_url" keys are not read.
				if(encry.has("encryType")) {
					this.setEncryType(encry.getString("encryType"));
					this.setEncryKey(encry.getString("encryKey"));
				}
				if(encry.has("hasCloud")){
					this.hasCloud = false;
				}
				if(encry.has("cloud_url")){
					this.cloudUrl = encry.getString("cloud_url");
				}
			}
		}catch(JSONException e)
		{
			Log.e("setEncry", "JSONException"+e.getMessage());
		}
		this.setMdmCode(mdmCode);
		// "".equals(null) is false, so a null mdmCode also counts as non-empty and selects the A10
		// path; only the empty string keeps the ReadCard path.
		isA10 = !"".equals(mdmCode);
		if(AFApplication.card.getReader() instanceof LDNativeReader&&!LDDevice.login()){
			log("LD device login fail");
			return getReadErrMsg(ERROR_LOGIN);
		}
		log("Get Card Type");
		// A null chip, or one of the sentinel names CHIP_UNKNOW, CHIP_ERROR_WRONG and
		// CHIP_ERROR_DOUBLE, is rejected before the device is opened, so these returns need no
		// closeDevice.
		Chip chip = reader.getNvlChip();
		if (chip == null) {
			log("GetType Erro");
			return getReadErrMsg(ERROR_NOT_SUPPORTED);
		}
		if (chip.chipName == Chip.CHIP_UNKNOW) {
			log("Unknow Card");
			return getReadErrMsg(ERROR_READ_CARD);
		}
		if (chip.chipName == Chip.CHIP_ERROR_WRONG) {
			log("Error Card");
			return getReadErrMsg(ERROR_NOT_SUPPORTED);
		}
		if (chip.chipName == Chip.CHIP_ERROR_DOUBLE) {
			log("Double Card");
			return getReadErrMsg(ERROR_DOUBLE_CARD);
		}
		// The finally block below closes the device only for calls that get past this point; the
		// earlier returns never opened it.
		boolean ret = reader.openDevice(chip);
		if (!ret) {
			log("Open Device Fail");
			return  getReadErrMsg(ERROR_NOT_SUPPORTED);
		}

		try {
			// A CHIP_RF chip on a CTChangAnReader skips the register reads and cloud lookups and
			// is read through CTDevice.careader; the finally block still closes the device.
			if (chip.chipName == Chip.CHIP_RF && AFApplication.card.getReader() instanceof CTChangAnReader) {
				return readCaCpu();
			}

			chip.addid = 0x10;
			// This first read runs with no secret set, and the password lookups below send slices
			// of the buffer it fills.
			ret = reader.read(chip);
			if (!ret) {
				log("Read Card Error");
				return getReadErrMsg(ERROR_READ_CARD);
			}
			if (chip.isBlankChip()) {
				log("Blank Card");
				return getReadErrMsg(ERROR_BLANK_CARD);
			}

			// The A10 route runs inside this try. The finally block resets isA10 only after
			// A10Read has built its reply with isA10 still true, so getReadErrMsg picks postlog2.
			if (isA10) {
				return A10Read(chip,encry);
			}

			// Without cloud, the caller receives the raw register hex under "carddata" and no
			// password is fetched.
			if(!hasCloud){
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("carddata", chip.getRegisters());
				return getReadErrMsg(ERROR_NOERROR, jsonObject.toString());
			}

			// A CHIP_102 needs a cloud-supplied password before a second read. get102Pass reports
			// failure through chip.state, which it resets to 0 first, so a non-zero state here is
			// that call's own error code.
			if (chip.chipName == Chip.CHIP_102) {
				String pass = get102Pass(chip, 1, Area);
				if (chip.state != 0) {
					return getReadErrMsg(chip.state);
				}
				chip.secret = pass;
				ret = reader.read(chip);
				if (!ret) {
					log("Read Card Error");
					return getReadErrMsg(ERROR_READ_CARD);
				}
			}

			// Two lookups run in sequence. The area-7 password goes into secret_1608 and the card
			// is read again. The area-2 lookup then sends the buffer as that read left it, and its
			// password goes into secret for a third read.
			if (chip.chipName == Chip.CHIP_1608) {
				String pass = get1608PassArea7(chip,  1,Area);
				if (chip.state != 0) {
					return getReadErrMsg(chip.state);
				}
				chip.secret_1608 = pass;

				ret = reader.read(chip);
				if (!ret) {
					log("Read Card Error");
					return getReadErrMsg(ERROR_READ_CARD);
				}

				pass = get1608PassArea2(chip,  1,Area);
				if (chip.state != 0) {
					return getReadErrMsg(chip.state);
				}
				chip.secret = pass;

				ret = reader.read(chip);
				if (!ret) {
					log("Read Card Error");
					return getReadErrMsg(ERROR_READ_CARD);
				}
			}

			// The password lookup uses the buffer read with addid 0x10, and the re-read switches
			// addid to 0x14.
			if (chip.chipName == Chip.CHIP_m1card) {
				String pass = getM1Pass(chip,  1,Area);
				if (chip.state != 0) {
					return getReadErrMsg(chip.state);
				}
				chip.secret = pass;
				chip.addid = 0x14;
				ret = reader.read(chip);
				if (!ret) {
					log("Read Card Error");
					return getReadErrMsg(ERROR_READ_CARD);
				}
			}
			// A CHIP_153 whose secret is already set skips both the lookup and the re-read.
			if (chip.chipName == Chip.CHIP_153 && chip.secret == null) {
				String pass = get153RdPwd(chip,  1, Area);
				if (chip.state != 0) {
					return getReadErrMsg(chip.state);
				}
				chip.secret = pass;
				ret = reader.read(chip);
				if (!ret) {
					log("Read Card Error");
					return getReadErrMsg(ERROR_READ_CARD);
				}
			}
			// A null from cloudRead covers a non-200 status, an "Err" or "Exception" in the reply,
			// and any thrown exception; all of them surface as ERROR_NETWORK.
			String result = cloudRead(chip, Area);
			if (result == null) {
				return getReadErrMsg(ERROR_NETWORK);
			}
			return getReadErrMsg(ERROR_NOERROR, result);
		} catch (Exception e) {
			// Any exception, including a JSONException or a failing reader call, is reported as
			// ERROR_NETWORK.
			return getReadErrMsg(ERROR_NETWORK);
		} finally {
			// Runs after the return value has been built. The reply and its log post therefore see
			// the per-call flags before isA10 and hasCloud are reset here.
			reader.closeDevice(chip);
			if(AFApplication.card.getReader() instanceof LDNativeReader) {
				LDDevice.logout();
			}
			isA10 = false;
			this.hasCloud = true;
		}
	}



	/**
	 * Without encry, the encryption pair stays as the last call set it.
	 */
	public String sell(JSONObject params) {
		return sell(params, null);
	}

	/**
	 * Unlike read, the LD login happens before any parameter parsing, and a non-null encry object
	 * must carry both "encryType" and "encryKey".
	 */
	public String sell(JSONObject params, JSONObject encry) {
		this.hasCloud = true;
		if(AFApplication.card.getReader() instanceof LDNativeReader&&!LDDevice.login()){
			log("LD device login fail");
			return getWriteErrMsg(ERROR_LOGIN);
		}
		try{
			if (encry != null && encry != JSONObject.NULL) {
				// A missing key throws before the hasCloud, cloud_url and mdmCode steps. The
				// JSONException is only logged, so those steps are skipped and mdmCode and isA10
				// keep the values earlier calls left.
				this.setEncryType(encry.getString("encryType"));
				this.setEncryKey(encry.getString("encryKey"));
			}
			if(params.has("hasCloud")){
				this.hasCloud = false;
			}
			if(params.has("cloud_url")){
				this.cloudUrl = params.getString("cloud_url");
			}
			String code = params.has("mdmCode") ? params.getString("mdmCode") : "";
			this.setMdmCode(code);
			isA10 = !"".equals(mdmCode);
		}catch(JSONException e)
		{
			Log.e("setMdmCode", "JSONException"+e.getMessage());
		}

		log("Get Card Type");
		Chip chip = reader.getNvlChip();
		if (chip == null) {
			log("GetType Error");
			return getWriteErrMsg(ERROR_NOT_SUPPORTED);
		}

		if (chip.chipName == Chip.CHIP_UNKNOW) {
			log("Unknow Card");
			return getWriteErrMsg(ERROR_READ_CARD);
		}

		if (chip.chipName == Chip.CHIP_ERROR_WRONG) {
			log("Error Card");
			return getWriteErrMsg(ERROR_NOT_SUPPORTED);
		}
		if (chip.chipName == Chip.CHIP_ERROR_DOUBLE) {
			log("Double Card");
			return getWriteErrMsg(ERROR_DOUBLE_CARD);
		}
		boolean ret = reader.openDevice(chip);
		if (!ret) {
			log("Open Device Fail");
			return getWriteErrMsg(ERROR_NOT_SUPPORTED);
		}

		// Each supported chip gets its own CardType, opid and operatetype written into the
		// caller's params object before dispatch. These values travel to the cloud inside the body
		// that sell(chip, params) posts.
		try {
			if (chip.chipName == Chip.CHIP_RF && AFApplication.card.getReader() instanceof CTChangAnReader) {
				return writeCaCpu(params);
			}

			// Same raw read as in read; every branch below sends or compares these registers.
			chip.addid = 0x10;
			ret = reader.read(chip);
			if (!ret) {
				log("Read Card Error");
				return getWriteErrMsg(ERROR_READ_CARD);
			}
			if (chip.isBlankChip()) {
				log("Blank Card");
				return getWriteErrMsg(ERROR_BLANK_CARD);
			}

			if(isA10) {
				return sellA10Card(chip,params);
			}

			// Without cloud, sellCard takes the passwords and the data to write straight from
			// params.
			if(!hasCloud){
				return sellCard(chip,params);

			}

			if (chip.chipName == Chip.CHIP_5557) {
				params.put("CardType", "1001");
				params.put("opid", 1);
				params.put("operatetype", 2);
				return sell(chip, params);
			}

			if (chip.chipName == Chip.CHIP_153) {
				params.put("CardType", "11");
				params.put("opid", 1);
				params.put("operatetype", 2);
				return sell153(chip,params);

			}

			if (chip.chipName == Chip.CHIP_4442) {
				params.put("CardType", "1");
				params.put("opid", 1);
				params.put("operatetype", 1);
				return sell(chip, params);
			}
			if (chip.chipName == Chip.CHIP_102) {
				params.put("CardType", "0");
				params.put("opid", 1);
				params.put("operatetype", 2);
				return sell102(chip, params);
			}

			if (chip.chipName == Chip.CHIP_24C01) {
				params.put("CardType", "2");
				params.put("opid", 1);
				params.put("operatetype", 1);
				return sell(chip, params);
			}

			if (chip.chipName == Chip.CHIP_24C02) {
				params.put("CardType", "3");
				params.put("opid", 1);
				params.put("operatetype", 1);
				return sell(chip, params);
			}
			if (chip.chipName == Chip.CHIP_24C16) {
				params.put("CardType", "4");
				params.put("opid", 1);
				params.put("operatetype", 1);
				return sell(chip, params);
			}

			if (chip.chipName == Chip.CHIP_1608) {
				params.put("CardType", "6");
				params.put("opid", 1);
				params.put("operatetype", 2);
				return sell1608(chip, params);
			}

			if (chip.chipName == Chip.CHIP_iccard) {
				params.put("CardType", "7");
				params.put("opid", 1);
				params.put("operatetype", 7);
				return sell(chip, params);
			}

			if (chip.chipName == Chip.CHIP_m1card) {
				params.put("CardType", "8");
				params.put("opid", 1);
				params.put("operatetype", 2);
				return sellM1card(chip, params);
			}

			if (chip.chipName == Chip.CHIP_m1CardTT) {
				params.put("CardType", "10");
				params.put("opid", 1);
				params.put("operatetype", 2);
				return sell(chip, params);
			}
			// Any chip type not listed above, such as CHIP_RF on another reader, is refused.
			return getWriteErrMsg(ERROR_NOT_SUPPORTED);

		} catch (Exception e) {
			// An IOException from the HTTP call maps to ERROR_NETWORK. Anything else, including
			// JSON errors and substring errors on a short Kdata, maps to ERROR_WRITE_CARD.
			log("写卡错误"+e.getMessage()+" : "+e);
			if (e instanceof IOException) {
				return getWriteErrMsg(ERROR_NETWORK);
			} else {
				return getWriteErrMsg(ERROR_WRITE_CARD);
			}
		} finally {
			// Closes the device and clears isA10 but leaves hasCloud as set; the next read or sell
			// resets it at its start.
			reader.closeDevice(chip);
			isA10 = false;
		}
	}

	/**
	 * Static, so the A10 choice is shared by every CardAgent instance; getReadErrMsg and
	 * getWriteErrMsg read it to pick postlog2 over postlog.
	 */
	private static boolean isA10 = false;

	/**
	 * A10 sale: fetches the read password through the getInfoNet lookups, re-reads the card, then
	 * writes writingData from params without another cloud call.
	 */
	private String sellA10Card(Chip chip, JSONObject params) {
		try {
			if (chip.chipName == Chip.CHIP_102) {
				chip.secret = get102Pass(chip, params);
				boolean ret = reader.read(chip);
				if (!ret) {
					log("Read Card Error");
					return getWriteErrMsg(ERROR_READ_CARD);
				}
			} else if(chip.chipName == Chip.CHIP_1608){
				String password = get1608PassArea7(chip,params);
				chip.secret_1608 = password;
				boolean ret = reader.read(chip);
				if (!ret) {
					log("Read Card Error");
					return getWriteErrMsg(ERROR_READ_CARD);
				}
				password = get1608PassArea2(chip, params);
				chip.secret = password;
				ret = reader.read(chip);
				if (!ret) {
					log("Read Card Error");
					return getWriteErrMsg(ERROR_READ_CARD);
				}
			}

			if (chip.chipName == Chip.CHIP_iccard) {
				return getWriteErrMsg(ERROR_NOT_USER_CARD);
			}

			// The nested writingData fields are copied under the keys Kdata, CscKmm, WscKmm and
			// Kmm, so the object has the same shape as a cloud reply, which writeWX1608 reads.
			JSONObject writingData = params.getJSONObject("writingData");

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("Kdata", writingData.getString("cardWriting"));
			jsonObject.put("CscKmm", writingData.getString("checkPassword"));
			jsonObject.put("WscKmm", writingData.getString("updatePassword"));
			jsonObject.put("Kmm", writingData.getString("password"));

			// newSecret is what needChangePwd and getNewPwd examine after the data is written.
			chip.newSecret = writingData.getString("updatePassword");
			String akmm = jsonObject.getString("Kmm");
			String Kdata = jsonObject.getString("Kdata");
			if(chip.chipName == Chip.CHIP_1608){
				return writeWX1608(jsonObject, chip);
			}
			// These chips are written with no password check. When Kdata holds at least as many
			// bytes as the buffer, only the first buf.length bytes are written. For a 128-byte
			// buffer, 300 hex characters (150 bytes) write substring(0, 256), while 200 characters
			// write all 100 bytes from offset 0.
			if (chip.chipName == Chip.CHIP_24C02 || chip.chipName == Chip.CHIP_24C01) {
				boolean r = false;
				if (Kdata.length() / 2 >= chip.buf.length) {
					r = reader.write(chip, 0, 0, chip.buf.length, HexDump.hexStringToByteArray(Kdata.substring(0, chip.buf.length * 2)), null);
				} else {
					r = reader.write(chip, 0, 0, Kdata.length() / 2, HexDump.hexStringToByteArray(Kdata), null);
				}

				if (!r) {
					log("Write Error");
					return getWriteErrMsg(ERROR_WRITE_CARD);
				}
				return getWriteErrMsg(ERROR_NOERROR,akmm);
			} else {
				// A CHIP_102 keeps the password it was read with; other chips verify with the
				// checkPassword from writingData.
				if(chip.chipName != Chip.CHIP_102)
					chip.secret = jsonObject.getString("CscKmm");

				if (!reader.verifyPwd(chip, 0, HexDump.hexStringToByteArray(chip.secret))) {
					log("verifyPwd Error");
					return getWriteErrMsg(ERROR_PWD_VERIFY_FAIL);
				}

				String hexToWrite = jsonObject.getString("Kdata");
				if (chip.chipName != Chip.CHIP_4442) {
					String hexOnCard = chip.getRegisters();
					// FindFragment receives the target hex and the card's hex and returns
					// fragments whose offset and length are in bytes. Doubled, they index the hex
					// string: offset 5 and length 3 write substring(10, 16).
					ArrayList<Fragment> segments = FragmentUtil.FindFragment(hexToWrite, hexOnCard);
					for (Fragment f : segments) {
						boolean r = reader.write(chip, 0, f.offset, f.length, HexDump.hexStringToByteArray(hexToWrite.substring(f.offset * 2, (f.offset + f.length) * 2)), null);
						if (!r) {
							log("Write Data Error");
							return getWriteErrMsg(ERROR_WRITE_CARD);
						}
						log("Write Data Success");
					}
				} else {
					// A CHIP_4442 gets one fixed write of 224 bytes from byte 32. Hex characters
					// 64 to 512 are exactly 448 characters, so Kdata must hold at least 512
					// characters or substring throws and the sale reports ERROR_WRITE_CARD.
					boolean r = reader.write(chip, 0, 32, 224, HexDump.hexStringToByteArray(hexToWrite.substring(64, 512)), null);
					if (!r) {
						log("Write Data Error");
						return getWriteErrMsg(ERROR_WRITE_CARD);
					}
					log("Write Data Success");
				}

				// Runs only after every data write has succeeded, so a failed write returns before
				// any password change.
				if (needChangePwd(chip)) {
					if (!reader.changePwd(chip, 0, null, HexDump.hexStringToByteArray(getNewPwd(chip)))) {
						log("ChangePwd Fail");
						return getWriteErrMsg(ERROR_PWD_CHANGE_FAIL);
					} else {
						log("ChangePwd Success");
					}
				}

				log("Write Card Success");
				// On success the reply echoes the Kmm that writingData supplied.
				return getWriteErrMsg(ERROR_NOERROR,akmm);
			}
		} catch (Exception e) {
			log("写卡错误" + e.getMessage() + " : " + e);
			if (e instanceof IOException) {
				return getWriteErrMsg(ERROR_NETWORK);
			} else {
				return getWriteErrMsg(ERROR_WRITE_CARD);
			}
		}
	}

	/**
	 * Same write sequence as sellA10Card, but the check password, new password, data and Kmm come
	 * straight from params. Every chip type is re-read with checkPassword as secret before
	 * writing.
	 */
	private String sellCard(Chip chip, JSONObject params) {
		try {
			chip.secret = params.getString("checkPassword");
			boolean ret = reader.read(chip);
			if (!ret) {
				log("Read Card Error");
				return getWriteErrMsg(ERROR_READ_CARD);
			}


			// The re-read happens first, so a CHIP_iccard is refused only after that read has
			// succeeded.
			if (chip.chipName == Chip.CHIP_iccard) {
				return getWriteErrMsg(ERROR_NOT_USER_CARD);
			}

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("Kdata", params.getString("cardWriting"));
			jsonObject.put("CscKmm", params.getString("checkPassword"));
			jsonObject.put("WscKmm", params.getString("updatePassword"));
			jsonObject.put("Kmm", params.getString("password"));

			chip.newSecret = params.getString("updatePassword");
			String akmm = jsonObject.getString("Kmm");
			String Kdata = jsonObject.getString("Kdata");
			// writeWX1608 splits secret and newSecret on "|" per area. A checkPassword with no "|"
			// therefore gives only area 0 a write password, because area 1 already indexes past
			// the one-element array.
			if(chip.chipName == Chip.CHIP_1608){
				return writeWX1608(jsonObject, chip);
			}
			if (chip.chipName == Chip.CHIP_24C02 || chip.chipName == Chip.CHIP_24C01) {
				boolean r = false;
				if (Kdata.length() / 2 >= chip.buf.length) {
					r = reader.write(chip, 0, 0, chip.buf.length, HexDump.hexStringToByteArray(Kdata.substring(0, chip.buf.length * 2)), null);
				} else {
					r = reader.write(chip, 0, 0, Kdata.length() / 2, HexDump.hexStringToByteArray(Kdata), null);
				}

				if (!r) {
					log("Write Error");
					return getWriteErrMsg(ERROR_WRITE_CARD);
				}
				return getWriteErrMsg(ERROR_NOERROR,akmm);
			} else {
				// The 24Cxx chips have returned above; every other chip must pass verifyPwd in
				// area 0 with the hex-decoded secret.
				if (!reader.verifyPwd(chip, 0, HexDump.hexStringToByteArray(chip.secret))) {
					log("verifyPwd Error");
					return getWriteErrMsg(ERROR_PWD_VERIFY_FAIL);
				}

				String hexToWrite = jsonObject.getString("Kdata");
				if (chip.chipName != Chip.CHIP_4442) {
					String hexOnCard = chip.getRegisters();
					ArrayList<Fragment> segments = FragmentUtil.FindFragment(hexToWrite, hexOnCard);
					for (Fragment f : segments) {
						boolean r = reader.write(chip, 0, f.offset, f.length, HexDump.hexStringToByteArray(hexToWrite.substring(f.offset * 2, (f.offset + f.length) * 2)), null);
						if (!r) {
							log("Write Data Error");
							return getWriteErrMsg(ERROR_WRITE_CARD);
						}
						log("Write Data Success");
					}
				} else {
					boolean r = reader.write(chip, 0, 32, 224, HexDump.hexStringToByteArray(hexToWrite.substring(64, 512)), null);
					if (!r) {
						log("Write Data Error");
						return getWriteErrMsg(ERROR_WRITE_CARD);
					}
					log("Write Data Success");
				}

				if (needChangePwd(chip)) {
					if (!reader.changePwd(chip, 0, null, HexDump.hexStringToByteArray(getNewPwd(chip)))) {
						log("ChangePwd Fail");
						return getWriteErrMsg(ERROR_PWD_CHANGE_FAIL);
					} else {
						log("ChangePwd Success");
					}
				}

				log("Write Card Success");
				return getWriteErrMsg(ERROR_NOERROR,akmm);
			}
		} catch (Exception e) {
			log("写卡错误" + e.getMessage() + " : " + e);
			if (e instanceof IOException) {
				return getWriteErrMsg(ERROR_NETWORK);
			} else {
				return getWriteErrMsg(ERROR_WRITE_CARD);
			}
		}
	}

	/**
	 * CT CPU cards are read by CTDevice.careader into a ReadCard, and a non-zero status is a read
	 * error. The reply JSON is built by concatenation: CardID and CardType quoted, Times and Money
	 * as bare numbers, Gas fixed at 0.0.
	 */
	private String readCaCpu() {
		ReadCard rc = new ReadCard();
		if (CTDevice.careader.readCard(rc) != 0) return getReadErrMsg(ERROR_READ_CARD);
		log("Read Card Success");
		return "{\"code\":200,\"msg\":{\"CardID\":\"" + rc.cardNum + "\",\"Factory\":\"ChanganCpu\",\"Times\":" + rc.buyCount + ",\"Money\":" + rc.remainAmount + ",\"Gas\":0.0,\"CardType\":\"" + rc.cardType + "\"}}";
	}

	/**
	 * Sells through the CT device. money, cs and klx must be decimal strings for Integer.parseInt,
	 * and a missing key or a bad number is caught and reported as ERROR_NOT_SUPPORTED.
	 */
	private String writeCaCpu(JSONObject params) {
		ReadCard rc = new ReadCard();
		CTDevice.careader.readCard(rc);
		try {
			WriCard wc = new WriCard();
			wc.amount = Integer.parseInt(params.getString("money"));
			wc.buyCount = Integer.parseInt(params.getString("cs"));
			wc.cardNum = params.getString("kh");
			wc.cardType = Integer.parseInt(params.getString("klx"));
			wc.serverIP = params.getString("prmt_server");
			wc.wriParm = params.getString("card_params");

			rc = new ReadCard();
			int ret = CTDevice.careader.writeCard(rc, wc);
			// writeCard status 0 is success, and the reply carries the fixed Kmm "212". Statuses
			// 17, 7 and 5 map to ERROR_SECRET_BACK, ERROR_HAS_GAS and ERROR_NOT_USER_CARD; any
			// other status maps to ERROR_WRITE_CARD.
			if (ret == 0) {
				log("Write Card Success");
				return getWriteErrMsg(ERROR_NOERROR,"212");
			}
			if (ret == 17) {
				log("Write Card Not Supported");
				return getWriteErrMsg(ERROR_SECRET_BACK);
			}
			if (ret == 7) {
				log("Write Card Not Supported");
				return getWriteErrMsg(ERROR_HAS_GAS);
			}
			if (ret == 5) {
				log("Write Card Not User Card");
				return getWriteErrMsg(ERROR_NOT_USER_CARD);
			}
			log("Write Card Error");
			return getWriteErrMsg(ERROR_WRITE_CARD);

		} catch (Exception e) {
			log("Write Card Exception"+e.getMessage());
			return getWriteErrMsg(ERROR_NOT_SUPPORTED);
		}
	}


	/**
	 * Same two-step 1608 password fetch as in read, with AREA taken from params (empty when
	 * absent), followed by the shared cloud sale.
	 */
	private String sell1608(Chip chip, JSONObject params) throws Exception {
		boolean r = false;
		String Area = params.has("AREA") ? params.getString("AREA"):"";
		String pass = get1608PassArea7(chip,  1,Area);
		if (chip.state != 0) {
			return getWriteErrMsg(chip.state);
		}
		chip.secret_1608 = pass;

		r = reader.read(chip);
		if (!r) {
			log("Read Card Error");
			return getWriteErrMsg(ERROR_READ_CARD);
		}

		pass = get1608PassArea2(chip,  1,Area);
		if (chip.state != 0) {
			return getWriteErrMsg(chip.state);
		}
		chip.secret = pass;

		r = reader.read(chip);
		if (!r) {
			log("Read Card Error");
			return getWriteErrMsg(ERROR_READ_CARD);
		}
		return sell(chip, params);
	}

	/**
	 * Issues a new card with no LD login, blank-card check or A10 handling, accepting only 4442,
	 * 102, 24C02, 24C16, 1608 and iccard chips. Only the cloud_url lookup sits outside the try, so
	 * it is the only place a JSONException can escape.
	 */
	public String issue(JSONObject params) throws JSONException {
		if(params.has("cloud_url")){
			this.cloudUrl = params.getString("cloud_url");
		}
		Chip chip = reader.getNvlChip();
		if (chip == null) {
			return getWriteErrMsg(ERROR_NOT_SUPPORTED);
		}
		boolean ret = reader.openDevice(chip);
		if (!ret) {
			return getWriteErrMsg(ERROR_NOT_SUPPORTED);
		}

		try {
			ret = reader.read(chip);
			if (!ret) {
				return getWriteErrMsg(ERROR_READ_CARD);
			}

			if (chip.chipName == Chip.CHIP_4442) {
				params.put("CardType", "1");
				params.put("opid", 1);
				params.put("operatetype", 1);
				return issue(chip, params);
			}
			if (chip.chipName == Chip.CHIP_102) {
				params.put("CardType", "0");
				params.put("opid", 1);
				params.put("operatetype", 2);
				// A CHIP_102 issue sends CscKmm "F0F0" to the cloud inside params.
				params.put("CscKmm", "F0F0");
				return issue102(chip, params);
			}

			if (chip.chipName == Chip.CHIP_24C02) {
				params.put("CardType", "3");
				params.put("opid", 1);
				params.put("operatetype", 1);
				return issue(chip, params);
			}
			if (chip.chipName == Chip.CHIP_24C16) {
				params.put("CardType", "4");
				params.put("opid", 1);
				params.put("operatetype", 1);
				return issue(chip, params);
			}

			if (chip.chipName == Chip.CHIP_1608) {
				params.put("CardType", "6");
				params.put("opid", 1);
				params.put("operatetype", 2);
				return issue1608(chip, params);
			}
			if (chip.chipName == Chip.CHIP_iccard) {
				params.put("CardType", "7");
				params.put("opid", 1);
				params.put("operatetype", 1);
				return issue(chip, params);
			}
			return getWriteErrMsg(ERROR_NOT_SUPPORTED);
		} catch (Exception e) {
			if (e instanceof IOException) {
				return getWriteErrMsg(ERROR_NETWORK);
			} else {
				return getWriteErrMsg(ERROR_WRITE_CARD);
			}
		} finally {
			reader.closeDevice(chip);
		}
	}

	/**
	 * Uses opid 0 for the password lookup, where read uses 1.
	 */
	private String issue102(Chip chip, JSONObject params) throws Exception {
		String Area = params.has("AREA") ? params.getString("AREA"):"";
		String pass = get102Pass(chip, 0,Area);
		if (chip.state != 0) {
			return getWriteErrMsg(chip.state);
		}
		chip.secret = pass;
		boolean ret = reader.read(chip);
		if (!ret) {
			return getWriteErrMsg(ERROR_READ_CARD);
		}
		return issue(chip, params);
	}

	private String issue1608(Chip chip, JSONObject params) throws Exception {
		String Area = params.has("AREA") ? params.getString("AREA"):"";
		boolean r = false;
		String pass = get1608PassArea7(chip, 1,Area);
		if (chip.state != 0) {
			return getWriteErrMsg(chip.state);
		}
		chip.secret_1608 = pass;
		r = reader.read(chip);
		if (!r) {
			log("Read Card Error");
			return getWriteErrMsg(ERROR_READ_CARD);
		}
		pass = get1608PassArea2(chip, 1,Area);
		if(chip.state!=0)
		{
			return getWriteErrMsg(chip.state);
		}
		chip.secret = pass;

		r = reader.read(chip);
		if (!r) {
			log("Read Card Error");
			return getWriteErrMsg(ERROR_READ_CARD);
		}

		return issue(chip, params);
	}

	/**
	 * Builds the WriteNewCard URL from 25 params fields; the bare endpoint is used only when
	 * "ulen" is present and equals 0. Any missing field makes params.get throw. The registers are
	 * added as CardData, and a CPU socket is started for iccard chips before the encrypted body is
	 * posted. The reply's Kdata and passwords then drive the same per-chip writes as sell.
	 */
	private String issue(Chip chip, JSONObject params) throws Exception {


		// The same UUID goes to the CPU socket as GUID and, through params, into the posted body.
		String uuid = UUID.randomUUID().toString();
		String url = cloudUrl + "WriteNewCard";
		if (!params.has("ulen") || params.getInt("ulen") != 0) {
			url += "/" + params.get("factory") + "/" + params.get("kmm") + "/"
					+ params.get("kzt") + "/" + params.get("kh") + "/"
					+ params.get("dqdm") + "/" + params.get("yhh") + "/"
					+ params.get("tm") + "/" + params.get("ql") + "/"
					+ params.get("csql") + "/" + params.get("ccsql") + "/"
					+ params.get("cs") + "/" + params.get("ljgql") + "/"
					+ params.get("bkcs") + "/" + params.get("ljyql") + "/"
					+ params.get("bjql") + "/" + params.get("czsx") + "/"
					+ params.get("tzed") + "/" + params.get("sqrq") + "/"
					+ params.get("cssqrq") + "/" + params.get("oldprice") + "/"
					+ params.get("newprice") + "/" + params.get("sxrq") + "/"
					+ params.get("sxbj") + "/" + params.get("klx")+ "/"+params.get("meterid");
		}
		params.put("CardData", chip.getRegisters());

		if (chip.chipName == Chip.CHIP_iccard) {
			params.put("GUID", uuid);

			params.put("socket_url", this.getSocketUrl());
			CPUSocket cpuSocket = new CPUSocket(params.toString());
			cpuSocket.start();
		}

		HttpPost httpPost = new HttpPost(url);
		// Removes every newline, carriage return, tab and space from the serialised params before
		// encryption, including spaces inside string values.
		String data = params.toString().replace("\n", "").replace("\r", "").replace(" ", "").replace("\t", "");
		httpPost.setEntity(new StringEntity(EncryUtil.encry(data,encryType,encryKey), "UTF8"));
		HttpClient hc = CommUtil.getCardServiceHttpClient();
		JSONObject reply = null;
		HttpResponse response = hc.execute(httpPost);
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			return getWriteErrMsg(ERROR_NETWORK);
		}
		String result = EntityUtils.toString(response.getEntity(), "UTF8");
		reply = new JSONObject(EncryUtil.decry(result,encryType,encryKey));
		// Checked in this order: a non-null Exception is ERROR_CLOUD_ERROR, a non-null Err is
		// ERROR_NETWORK, and a missing CscKmm is ERROR_CLOUD_ERROR.
		if (!reply.isNull("Exception")) {
			log("CloudWrite notNull Exception");
			return getWriteErrMsg(ERROR_CLOUD_ERROR);
		} else if (!reply.isNull("Err")) {
			log("CloudWrite notNull Error");
			return getWriteErrMsg(ERROR_NETWORK);
		} else if (reply.isNull("CscKmm")) {
			log("CloudWrite Null CscKmm");
			return getWriteErrMsg(ERROR_CLOUD_ERROR);
		}
		// CPU cards return Kmm here without any local write.
		if (chip.chipName == Chip.CHIP_iccard) {
			return getWriteErrMsg(ERROR_NOERROR,reply.getString("Kmm"));
		}

		// m1card and 102 chips keep the password they were read with; other chips take the
		// deduplicated CscKmm from the reply as the password to verify.
		if (chip.chipName != Chip.CHIP_m1card && chip.chipName!=Chip.CHIP_102) {
			chip.secret = chip.removeDuplicatePass(reply.getString("CscKmm"));
		}

		chip.newSecret = reply.getString("WscKmm");
		String akmm = reply.getString("Kmm");
		if(chip.chipName == Chip.CHIP_1608){
			return writeWX1608(reply, chip);
		}
		if(chip.chipName == Chip.CHIP_153){
			return writear153(reply,chip);
		}
		else if(chip.chipName == Chip.CHIP_m1card){

			return writeM1card(reply,chip);
		}
		else if(chip.chipName == Chip.CHIP_m1CardTT){
			return writeM1CardTT(reply,chip);
		}
		else{
			String Kdata = reply.getString("Kdata");
			// These chips are written whole with no password, truncated to the buffer size as in
			// sellA10Card.
			if (chip.chipName == Chip.CHIP_24C02|| chip.chipName == Chip.CHIP_24C01|| chip.chipName == Chip.CHIP_24C16) {
				boolean r = false;
				if (Kdata.length() / 2 >= chip.buf.length) {
					r = reader.write(chip, 0, 0, chip.buf.length, HexDump.hexStringToByteArray(Kdata.substring(0, chip.buf.length * 2)), null);
				} else {
					r = reader.write(chip, 0, 0, Kdata.length() / 2, HexDump.hexStringToByteArray(Kdata), null);
				}

				if (!r) {
					log("Write Error");
					return getWriteErrMsg(ERROR_WRITE_CARD);
				}
				return getWriteErrMsg(ERROR_NOERROR,akmm);
			}
			else{
			if (!reader.verifyPwd(chip, 0, HexDump.hexStringToByteArray(chip.secret))) {
				return getWriteErrMsg(ERROR_PWD_VERIFY_FAIL);
			}

			String hexToWrite = reply.getString("Kdata");
			String hexOnCard = chip.getRegisters();
			ArrayList<Fragment> segments = FragmentUtil.FindFragment(
					hexToWrite, hexOnCard);
			// Fragments are written from the last in the list to the first, each cut from
			// hexToWrite at twice its byte offset.
			for (int i = segments.size() - 1; i >= 0; i-- ) {
				Fragment f = segments.get(i);
				boolean r = reader.write(chip, 0, f.offset, f.length,
						HexDump.hexStringToByteArray(hexToWrite.substring(
								f.offset * 2, (f.offset + f.length) * 2)), null);
				if (!r) {
					log("Write Data Error");
					return getWriteErrMsg(ERROR_WRITE_CARD);
				}
				log("Write Data Success");
			}

			// A failed change returns ERROR_PWD_CHANGE_FAIL; otherwise control falls through to
			// the shared success reply.
			if (needChangePwd(chip)) {
				if (!reader.changePwd(chip, 0, null,
						HexDump.hexStringToByteArray(getNewPwd(chip)))) {
					log("ChangePwd Fail");
					return getWriteErrMsg(ERROR_PWD_CHANGE_FAIL);
				}
			}
		}
		log("Write Card Success");
		return getWriteErrMsg(ERROR_NOERROR,akmm);
		}
	}


	/**
	 * Uses opid 0 like issue102, where read uses 1, then continues with the shared cloud sale.
	 */
	private String sell102(Chip chip, JSONObject params) throws Exception {
		String Area = params.has("AREA") ? params.getString("AREA"):"";
		String pass = get102Pass(chip,  0,Area);
		if (chip.state != 0) {
			return getWriteErrMsg(chip.state);
		}
		chip.secret = pass;

		boolean ret = reader.read(chip);
		if (!ret) {
			log("Write Card Error");
			return getWriteErrMsg(ERROR_READ_CARD);
		}
		return sell(chip, params);
	}

	private String sell153(Chip chip, JSONObject params) throws Exception {
		String Area = params.has("AREA") ? params.getString("AREA"):"";
		String pass = get153RdPwd(chip,  0,Area);
		if (chip.state != 0) {
			return getWriteErrMsg(chip.state);
		}
		chip.secret = pass;

		boolean ret = reader.read(chip);
		if (!ret) {
			log("Write Card Error");
			return getWriteErrMsg(ERROR_READ_CARD);
		}
		return sell(chip, params);
	}


	/**
	 * Writes a CHIP_153 from a pipe-separated Kdata: fields 2 to 4 of the reply are compared with
	 * fields 2 to 4 of the registers and written with area index 0 to 2. Verification uses the
	 * first pipe field of chip.secret, so "A1B2|C3D4" gives "A1B2". Fewer than five fields on
	 * either side throws, and the catch in the public sell or issue reports ERROR_WRITE_CARD.
	 */
	private String writear153(JSONObject reply, Chip chip) throws Exception {
		String[] writeDatas = reply.getString("Kdata").toUpperCase().split("\\|");
		String[] cardDatas = chip.getRegisters().split("\\|");
		String[] secrets = chip.secret.split("\\|");
		String secret = get1608AreaWritePwd(0, secrets);

		if (!reader.verifyPwd(chip, 0, HexDump.hexStringToByteArray(secret))) {
			return getWriteErrMsg(ERROR_PWD_VERIFY_FAIL);
		}
		for (int i = 0; i < 3; i++) {
			String hexToWrite = writeDatas[i + 2];
			String hexOnCard = cardDatas[i + 2];
			ArrayList<Fragment> segments = FragmentUtil.FindFragment(hexToWrite, hexOnCard);
			for (Fragment f : segments) {
				boolean r = reader.write(chip, i, f.offset, f.length,
						HexDump.hexStringToByteArray(hexToWrite.substring(
								f.offset * 2, (f.offset + f.length) * 2)), null);
				if (!r) {
					log("Write Data Error");
					return getWriteErrMsg(ERROR_WRITE_CARD);
				}
				log("Write Data Success");
			}
		}
		log("Write Card Success");
		return getWriteErrMsg(ERROR_NOERROR, reply.getString("Kmm"));
	}

	/**
	 * Password arrays hold two entries per area, with the write password at index 2*area. With
	 * five entries, area 2 gives index 4, while area 3 needs index 6, which is past 4, so it gets
	 * "".
	 */
	private static String get1608AreaWritePwd(int area, String[] pwd) {
		if (area * 2 > pwd.length - 1) {
			return "";
		}
		return pwd[area * 2];
	}

	/**
	 * Returns the area's pair joined by "|": both entries when present, "w|" when only the first
	 * exists, "|" when neither does. With ["a","b","c"], area 0 gives "a|b" and area 1 gives "c|".
	 */
	private static String get1608AreaChangePwd(int area, String[] pwd) {
		if (area * 2 > pwd.length - 1) {
			return "|";
		}
		String changewrite = pwd[area * 2];
		if (area * 2 + 1 > pwd.length - 1) {
			return changewrite + "|";
		}
		return changewrite + "|" + pwd[area * 2 + 1];
	}


	/**
	 * Walks the eight areas from 7 down to 0, with area i using field i+2 of Kdata and of the
	 * registers. An area is skipped when its target, its on-card data or its write password is
	 * empty.
	 */
	private String writeWX1608(JSONObject reply, Chip chip) throws Exception {
		String[] writeDatas = reply.getString("Kdata").toUpperCase().split("\\|");
		String[] cardDatas = chip.getRegisters().split("\\|");
		String[] secrets = chip.secret.split("\\|");
		// newSecret comes from WscKmm or updatePassword and is split into per-area pairs in the
		// same layout as secret.
		String[] changes = chip.newSecret.split("\\|");
		for (int i = 7; i >= 0; i--) {
			String hexToWrite = writeDatas[i + 2];
			String hexOnCard = cardDatas[i + 2];
			String secret = get1608AreaWritePwd(i, secrets);
			String newPwdPair = get1608AreaChangePwd(i, changes);
			// String.split drops trailing empty strings, so "c|" yields ["c"] and "|" yields an
			// empty array; these lengths decide which passwords the branches below replace.
			String[] newPwds = newPwdPair.split("\\|");
			if (!hexToWrite.equals("") && !hexOnCard.equals("") && !secret.equals("")) {
				String writeSecret = "";
				// The deduplicated candidates are tried 6 hex characters (3 bytes) at a time with
				// verifyPwd on area i. The loop does not stop at a match, so the last candidate
				// that verifies is used. For 12 characters, substring(0,6) and substring(6,12) are
				// tried; a length not divisible by 6 makes substring throw.
				String candidates = chip.removeDuplicatePass(secret);
				for (int j = 0; j < candidates.length(); j += 6) {
					String write = candidates.substring(j, j + 6);
					boolean ret = reader.verifyPwd(chip, i, HexDump.hexStringToByteArray(write));
					if (ret) {
						writeSecret = write;
					}
				}
				// Every data write for area i passes the verified password bytes along with the
				// fragment.
				ArrayList<Fragment> segments = FragmentUtil.FindFragment(hexToWrite, hexOnCard);
				for (Fragment f : segments) {
					boolean r = reader.write(chip, i, f.offset, f.length,
							HexDump.hexStringToByteArray(hexToWrite.substring(
									f.offset * 2, (f.offset + f.length) * 2)), HexDump.hexStringToByteArray(chip.removeDuplicatePass(writeSecret)));
					if (!r) {
						log("Write Data Error");
						return getWriteErrMsg(ERROR_WRITE_CARD);
					}
					log("Write Data Success");
				}
				// The write password is replaced when the pair holds only that entry or has a
				// non-empty first entry. It is written as 3 bytes into area 8 at 0x41 + 8*i, which
				// is 0x51 for area 2.
				if (newPwds.length == 1 || (newPwds.length == 2 && !"".equals(newPwds[0]))) {
					short offset = (short) (0x41 + i * 8);
					boolean r = reader.write(chip, 8, offset, 3, HexDump.hexStringToByteArray(newPwds[0]), HexDump.hexStringToByteArray(chip.removeDuplicatePass(writeSecret)));
					if (!r) {
						log("change write pwd Error");
						return getWriteErrMsg(ERROR_WRITE_CARD);
					}
					log("change write pwd Success");
				}
				// The second entry, logged as the read password, goes to area 8 at 0x45 + 8*i,
				// which is 0x55 for area 2. It is written only when the pair has two entries and
				// the second is non-empty.
				if (newPwds.length == 2 && !"".equals(newPwds[1])) {
					short offset = (short) (0x45 + i * 8);
					boolean r = reader.write(chip, 8, offset, 3, HexDump.hexStringToByteArray(newPwds[1]), HexDump.hexStringToByteArray(chip.removeDuplicatePass(writeSecret)));
					if (!r) {
						log("change read pwd Error");
						return getWriteErrMsg(ERROR_WRITE_CARD);
					}
					log("change read pwdSuccess");
				}
			}
		}
		log("Write Card Success");
		return getWriteErrMsg(ERROR_NOERROR, reply.getString("Kmm"));
	}
	/**
	 * Asks ReadCard for the 1608 area-2 password (CardType 6, operatetype 1). The body carries the
	 * first 128 bytes, a fixed hex segment, empty fields and the bytes from 128 on. Failures set
	 * chip.state to ERROR_NETWORK or ERROR_CLOUD_ERROR and return null; the state is cleared first
	 * so callers can test it after each call. CscKmm is returned as received.
	 */
	private String get1608PassArea2(Chip chip,int opid,String AREA) {
		try {
			chip.state = 0;
			boolean flag = false;
			HttpPost httpPost = null;
			String body = "";
			httpPost = new HttpPost(cloudUrl + "ReadCard");
			body = "{\"CardType\" : \"6\",\"operatetype\":\"1\",\"cardinfo\" :\""
					+ chip.bytes2HexStr(0, 128) + "|23272b2f33373b3f||||||||"
					+ chip.bytes2HexStr(128, 256) + "|00\",\"opid\":\""+opid+"\", \"AREA\":\""+AREA+"\", \"Wsckmm\":\"f0f0\"}";

			httpPost.setEntity(new StringEntity(EncryUtil.encry(body,encryType,encryKey),"UTF8"));
			HttpClient hc = CommUtil.getCardServiceHttpClient();
			HttpResponse response = hc.execute(httpPost);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				log("Get1608PassArea2 NetError "
						+ response.getStatusLine().getStatusCode());
				chip.state = ERROR_NETWORK;
				return null;
			}
			String result = EntityUtils.toString(response.getEntity(), "UTF8");
			JSONObject reply = new JSONObject(EncryUtil.decry(result,encryType,encryKey));
			if (reply.isNull("CscKmm")) {
				log("Get1608PassArea2 Null CscKmm");
				chip.state = ERROR_CLOUD_ERROR;
				return null;
			} else {
				return reply.getString("CscKmm");
			}

		} catch (Exception e) {
			log("Get1608PassArea2 Error " + e.getMessage());
			chip.state = ERROR_NETWORK;
			return null;
		}
	}

	/**
	 * Area-7 counterpart with operatetype 0 that sends only the first 128 bytes. Unlike the area-2
	 * lookup, it passes the CscKmm value through EncryUtil.decry a second time before returning
	 * it.
	 */
	private String get1608PassArea7(Chip chip,int opid,String AREA) {
		try {
			chip.state = 0;
			boolean flag = false;
			HttpPost httpPost = null;
			String body = "";
			httpPost = new HttpPost(cloudUrl + "ReadCard");
			body = "{\"CardType\" : \"6\",\"operatetype\":\"0\",\"cardinfo\" :\""
					+ chip.bytes2HexStr(0, 128) + "|23272b2f33373b3f|||||||||00\",\"opid\":\""+opid+"\", \"AREA\":\""+AREA+"\", \"Wsckmm\":\"f0f0\"}";

			httpPost.setEntity(new StringEntity(EncryUtil.encry(body,encryType,encryKey),"UTF8"));
			HttpClient hc = CommUtil.getCardServiceHttpClient();
			HttpResponse response = hc.execute(httpPost);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				log("Get1608PassArea7 NetError "
						+ response.getStatusLine().getStatusCode());
				chip.state = ERROR_NETWORK;
				return null;
			}
			String result = EntityUtils.toString(response.getEntity(), "UTF8");
			JSONObject reply = new JSONObject(EncryUtil.decry(result,encryType,encryKey));
			if (reply.isNull("CscKmm")) {
				log("Get1608PassArea7 Null CscKmm");
				chip.state = ERROR_CLOUD_ERROR;
				return null;
			} else {
				return EncryUtil.decry(reply.getString("CscKmm"),encryType,encryKey);
			}

		} catch (Exception e) {
			log("Get1608PassArea7 Error " + e.getMessage());
			chip.state = ERROR_NETWORK;
			return null;
		}
	}


	/**
	 * Builds the WriteGasCard URL from params, posts the registers with the encrypted params,
	 * checks the reply and then writes the card according to its chip type. Every cloud sale ends
	 * here after its password lookup and re-read.
	 */
	private String sell(Chip chip, JSONObject params) throws Exception {
		HttpPost httpPost = null;
		HttpClient hc = null;
		HttpResponse response;
		String url = cloudUrl;
		JSONObject reply = null;
		String uuid = UUID.randomUUID().toString();

		// 按下发参数拼接写卡地址
		if (params.has("psuserid") && params.has("pscirclenumber")) {
			// When both psuserid and pscirclenumber are present, the path has 21 fields, including
			// money and those two.
			url += "WriteGasCard/" + params.get("factory") + "/" + params.get("kmm")
					+ "/" + params.get("kh") + "/"
					+ params.get("dqdm") + "/" + params.get("ql") + "/"
					+ params.get("money") + "/" + params.get("csql") + "/"
					+ params.get("ccsql") + "/" + params.get("cs") + "/"
					+ params.get("ljgql") + "/" + params.get("bjql") + "/"
					+ params.get("czsx") + "/" + params.get("tzed") + "/"
					+ params.get("sqrq") + "/" + params.get("cssqrq") + "/"
					+ params.get("oldprice") + "/" + params.get("newprice") + "/"
					+ params.get("sxrq") + "/" + params.get("sxbj") + "/"
					+ params.get("psuserid") + "/" + params.get("pscirclenumber");
		} else if (!params.has("ulen") || params.getInt("ulen") == 18) {
			// Without ulen, or with ulen 18, the 18-field path is used.
			url += "WriteGasCard/" + params.get("factory") + "/" + params.get("kmm")
					+ "/" + params.get("kh") + "/"
					+ params.get("dqdm") + "/" + params.get("ql") + "/"
					+ params.get("csql") + "/" + params.get("ccsql") + "/"
					+ params.get("cs") + "/" + params.get("ljgql") + "/"
					+ params.get("bjql") + "/" + params.get("czsx") + "/"
					+ params.get("tzed") + "/" + params.get("sqrq") + "/"
					+ params.get("cssqrq") + "/" + params.get("oldprice") + "/"
					+ params.get("newprice") + "/" + params.get("sxrq") + "/"
					+ params.get("sxbj");
		} else {
			// ulen 25 adds kzt, yhh, tm, bkcs, ljyql, klx and meterid to the fields, and ulen 0
			// uses the bare endpoint. Any other ulen leaves the URL as cloudUrl alone.
			if (params.getInt("ulen") == 25) {
				url += "WriteGasCard/" + params.get("factory") + "/" + params.get("kmm") + "/"
						+ params.get("kzt") + "/" + params.get("kh") + "/"
						+ params.get("dqdm") + "/" + params.get("yhh") + "/"
						+ params.get("tm") + "/" + params.get("ql") + "/"
						+ params.get("csql") + "/" + params.get("ccsql") + "/"
						+ params.get("cs") + "/" + params.get("ljgql") + "/"
						+ params.get("bkcs") + "/" + params.get("ljyql") + "/"
						+ params.get("bjql") + "/" + params.get("czsx") + "/"
						+ params.get("tzed") + "/" + params.get("sqrq") + "/"
						+ params.get("cssqrq") + "/" + params.get("oldprice") + "/"
						+ params.get("newprice") + "/" + params.get("sxrq") + "/"
						+ params.get("sxbj") + "/" + params.get("klx") + "/"+params.get("meterid");
			} else if (params.getInt("ulen") == 0) {
				url += "WriteGasCard";
			}
		}
		log("Cloud Params Length:" + (params.has("ulen") ? params.getInt("ulen") : 0));
		// CardData is added after the URL is built, so it travels only in the body.
		params.put("CardData", chip.getRegisters());

		if (chip.chipName == Chip.CHIP_iccard) {// CPU 实时写卡
			params.put("GUID", uuid);
			params.put("socket_url", this.getSocketUrl());
			// The socket starts before the HTTP post and receives the unencrypted params,
			// including CardData and the GUID.
			CPUSocket cpuSocket = new CPUSocket(params.toString());
			cpuSocket.start();
		}

		httpPost = new HttpPost(url);
		String data = params.toString().replace("\n", "").replace("\r", "").replace(" ", "").replace("\t", "");
		httpPost.setEntity(new StringEntity(EncryUtil.encry(data,encryType,encryKey), "UTF8"));
		hc = CommUtil.getCardServiceHttpClient();
		response = hc.execute(httpPost);
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			return getWriteErrMsg(ERROR_NETWORK);
		}

		String result = EntityUtils.toString(response.getEntity(), "UTF8");
		reply = new JSONObject(EncryUtil.decry(result,encryType,encryKey));
		if (!reply.isNull("Exception")) {
			log("CloudWrite notNull Exception");
			return getWriteErrMsg(ERROR_CLOUD_ERROR);
		} else if (!reply.isNull("Err")) {
			log("CloudWrite notNull Error");
			return getWriteErrMsg(ERROR_NETWORK);
		} else if (reply.isNull("CscKmm")) {
			log("CloudWrite Null CscKmm");
			return getWriteErrMsg(ERROR_CLOUD_ERROR);
		}

		if (chip.chipName == Chip.CHIP_iccard) {
			return getWriteErrMsg(ERROR_NOERROR,reply.getString("Kmm"));
		}

		// As in issue, m1card and 102 chips keep their read password, and the other chips verify
		// with the deduplicated CscKmm.
		if (chip.chipName != Chip.CHIP_m1card && chip.chipName!=Chip.CHIP_102) {
			chip.secret = chip.removeDuplicatePass(reply.getString("CscKmm"));
		}

		chip.newSecret = reply.getString("WscKmm");
		String akmm = reply.getString("Kmm");
		if(chip.chipName == Chip.CHIP_1608){
			return writeWX1608(reply, chip);
		}
		if(chip.chipName == Chip.CHIP_153){
			return writear153(reply,chip);
		}
		else if (chip.chipName == Chip.CHIP_5557){
			// CHIP_5557 is written only through this branch; issue does not accept that chip.
			return write5557(reply,chip);

		}
		else if(chip.chipName == Chip.CHIP_m1card){
			return writeM1card(reply,chip);
		}
		else if(chip.chipName == Chip.CHIP_m1CardTT){
			return writeM1CardTT(reply,chip);
		}

		String Kdata = reply.getString("Kdata");
		if (chip.chipName == Chip.CHIP_24C02 || chip.chipName == Chip.CHIP_24C01 || chip.chipName == Chip.CHIP_24C16) {
			boolean r = false;
			if (Kdata.length() / 2 >= chip.buf.length) {
				r = reader.write(chip, 0, 0, chip.buf.length, HexDump.hexStringToByteArray(Kdata.substring(0, chip.buf.length * 2)), null);
			} else {
				r = reader.write(chip, 0, 0, Kdata.length() / 2, HexDump.hexStringToByteArray(Kdata), null);
			}

			if (!r) {
				log("Write Error");
				return getWriteErrMsg(ERROR_WRITE_CARD);
			}
			return getWriteErrMsg(ERROR_NOERROR,akmm);
		} else {
			// After a single verifyPwd on area 0, each fragment is written from its own hexString,
			// last fragment first.
			if (!reader.verifyPwd(chip, 0, HexDump.hexStringToByteArray(chip.secret))) {
				return getWriteErrMsg(ERROR_PWD_VERIFY_FAIL);
			}

			String hexToWrite = reply.getString("Kdata");
			String hexOnCard = chip.getRegisters();
			ArrayList<Fragment> segments = FragmentUtil.FindFragment(hexToWrite, hexOnCard);
			for (int i=segments.size() - 1;i>=0;i--){
				Fragment f = segments.get(i);
				boolean r = reader.write(chip, 0, f.offset, f.length, HexDump.hexStringToByteArray(f.hexString), null);
				if (!r) {
					log("Write Data Error");
					return getWriteErrMsg(ERROR_WRITE_CARD);
				}
				log("Write Data Success");
			}

			if (needChangePwd(chip)) {
				if (!reader.changePwd(chip, 0, null, HexDump.hexStringToByteArray(getNewPwd(chip)))) {
					log("ChangePwd Fail");
					return getWriteErrMsg(ERROR_PWD_CHANGE_FAIL);
				}
			}

			log("Write Card Success");
			return getWriteErrMsg(ERROR_NOERROR, akmm);
		}
	}

	/**
	 * Finds the card's password by trying each 8-hex-character (4-byte) slice of chip.secret as
	 * the password for writing Kdata characters 8 to 16 to block 1. The first slice that succeeds
	 * becomes chip.secret; a 24-character secret gives up to three tries.
	 */
	private String write5557(JSONObject reply, Chip chip) throws Exception {
		String writeDatas = reply.getString("Kdata").toUpperCase();
		reply.getString("CscKmm").toUpperCase();
		// 依次尝试每个 8 位密码，能写入的即为当前卡密码
		for (int i = 0; i< chip.secret.length()/8;i++){
			String hex = writeDatas.substring(8, 16);
			String password = chip.secret.substring(i * 8, i * 8 + 8);
			boolean ret =  reader.write(chip, 1, 0, 4, HexDump.hexStringToByteArray(hex), HexDump.hexStringToByteArray(password));
			if(ret){
				chip.secret = password;
				break;
			}
		}
		// Writes blocks 1 to 7, 4 bytes each, from Kdata characters 8*i to 8*i+8, so Kdata needs
		// at least 64 characters. Characters 0 to 8 are never written, and block 1 is written
		// again here with the same data.
		for (int i = 1; i <= 7; i++) {

			String hexToWrite = writeDatas.substring(8 * i, 8 * (i + 1));
			boolean r = reader.write(chip, i, 0, 4, HexDump.hexStringToByteArray(hexToWrite), HexDump.hexStringToByteArray(chip.secret));
			if (!r) {
				log("Write Data Error");
				return getWriteErrMsg(ERROR_WRITE_CARD);
			}
			log("Write Data Success");
		}
		log("Write Card Success");
		return getWriteErrMsg(ERROR_NOERROR, reply.getString("Kmm"));
	}

	/**
	 * A 4442 uses the first 6 hex characters (3 bytes) of newSecret and a 102 the first 4 (2
	 * bytes). Other chips would use it whole, but needChangePwd returns true only for 4442 and
	 * 102.
	 */
	private String getNewPwd(Chip chip) {
		if (chip.chipName == Chip.CHIP_4442)
			return chip.newSecret.substring(0,6);
		else if(chip.chipName==Chip.CHIP_102){
			return chip.newSecret.substring(0,4);
		}
		else
			return chip.newSecret;
	}

	/**
	 * Null, empty and "nn" never trigger a change. A 4442 needs at least 6 characters not starting
	 * with "000000". A 102 needs at least 4 characters, not starting with "0000", whose first four
	 * differ from the current secret; newSecret "1234ABCD" with secret "1234" is skipped. Every
	 * other chip returns false.
	 */
	private boolean needChangePwd(Chip chip) {
		if (chip.newSecret == null || chip.newSecret.equals("")
				|| chip.newSecret.equals("nn"))
			return false;
		if (chip.chipName == Chip.CHIP_4442)
			return chip.newSecret.length() >= 6
					&& !chip.newSecret.startsWith("000000");
		else if(chip.chipName==Chip.CHIP_102)
		{
			return chip.newSecret.length() >= 4 && !chip.newSecret.startsWith("0000")&&!chip.newSecret.substring(0,4).equals(chip.secret);
		}
		else
			return false;
	}

	private String getWriteErrMsg(int errCode) {
		return getWriteErrMsg(errCode, null);
	}

	/**
	 * Logs the code, logs out an LD reader, posts the log (postlog2 while isA10 is set) and builds
	 * the reply. Success gives code 200 with Kmm quoted, so a null kmm becomes the text "null".
	 * Failure gives code 500 with the map message in both Err and Exception.
	 */
	private String getWriteErrMsg(int errCode, String kmm) {
		log("errCode  = " + errCode);
		if(AFApplication.card.getReader() instanceof LDNativeReader) {
			LDDevice.logout();
		}
		if (errCode == 0) {
			log("Write finish");
			if (isA10) {
				postlog2();
			}else{
				postlog();
			}
			return "{\"code\":200, \"msg\":{\"Err\":null,\"Exception\":null,\"Kmm\":\"" + kmm + "\"}}";
		} else {
			String json = "{\"code\":500, \"msg\":{\"Err\":\"";
			String msg = "未知错误！";
			if (errorMap.containsKey(errCode)) {
				msg = errorMap.get(errCode);
			}
			json = json + msg + "\",\"Exception\":\"" + msg + "\"}}";

			log("Write finish");
			if (isA10) {
				postlog2();
			}else{
				postlog();
			}
			return json;
		}
	}

	public String getReadErrMsg(int errCode) {
		return getReadErrMsg(errCode, null);
	}

	/**
	 * Same log-out and log post as getWriteErrMsg. Success embeds result unquoted as msg, so it
	 * must already be JSON; a null result yields "msg":null. Failure gives code 500 with msg as a
	 * quoted string rather than the object that write replies carry.
	 */
	public String getReadErrMsg(int errCode, String result) {
		if(AFApplication.card.getReader() instanceof LDNativeReader) {
			LDDevice.logout();
		}
		log("Read finish errCode = " + errCode);
		if (errCode == 0) {
			if (isA10) {
				postlog2();
			}else{
				postlog();
			}
			return "{\"code\":200, \"msg\":" + result + "}";
		} else {
			String json = "{\"code\":500, \"msg\":";
			if (errorMap.containsKey(errCode)) {
				json = json + "\"" + errorMap.get(errCode) + "\"}";
			} else {
				json = json + "\"未知错误！\"}";
			}
			if (isA10) {
				postlog2();
			}else{
				postlog();
			}
			return json;
		}
	}



	/**
	 * Fetches the CHIP_102 password from ReadCard with CardType 0 and operatetype 0, sending
	 * bytes2HexStr(0, 177). It follows the same chip.state convention as the 1608 lookups, and the
	 * CscKmm it returns is deduplicated by chip.removeDuplicatePass.
	 */
	private String get102Pass(Chip chip, int opid,String AREA) {
		try {
			chip.state = 0;

			boolean flag = false;
			HttpPost httpPost = null;
			String body = "";
			httpPost = new HttpPost(cloudUrl + "ReadCard");
			body = "{\"CardType\" : \"0\",\"operatetype\":\"0\",\"cardinfo\" :\""
					+ chip.bytes2HexStr(0, 177) + "\",\"opid\":\""
					+ opid + "\", \"AREA\":\""+AREA+"\", \"Wsckmm\":\"f0f0\"}";
			httpPost.setEntity(new StringEntity(EncryUtil.encry(body, encryType,encryKey), "UTF8"));
			HttpClient hc = CommUtil.getCardServiceHttpClient();
			HttpResponse response = hc.execute(httpPost);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				log("Get102Pass NetError "
						+ response.getStatusLine().getStatusCode());
				chip.state = ERROR_NETWORK;
				return null;
			}
			String result = EntityUtils.toString(response.getEntity(), "UTF8");
			JSONObject reply = new JSONObject(EncryUtil.decry(result, encryType,encryKey));
			if (flag) {
				return chip.removeDuplicatePass(reply.getString("checkPassword"));
			} else {
				if (reply.isNull("CscKmm")) {
					log("Get102Pass Null CscKmm");
					chip.state = ERROR_CLOUD_ERROR;
					return null;
				} else {
					return chip.removeDuplicatePass(reply.getString("CscKmm"));
				}
			}
		} catch (Exception e) {
			log("Get102Pass Error:" + e.getMessage());
			chip.state = ERROR_NETWORK;
			return null;
		}
	}

	private String get102Pass2(Chip chip,int opid) {
		try {
			chip.state = 0;
			HttpPost httpPost = null;
			String body = "";
			httpPost = new HttpPost(cloudUrl + "ReadCard");
			body = "{\"CardType\" : \"0\",\"operatetype\":\"0\",\"cardinfo\" :\""
					+ chip.bytes2HexStr(0, 22)+"\",\"opid\":\""+opid+"\", \"Wsckmm\":\"f0f0\"}";

			httpPost.setEntity(new StringEntity(EncryUtil.encry(body, encryType,encryKey), "UTF8"));
			HttpClient hc = CommUtil.getCardServiceHttpClient();
			HttpResponse response = hc.execute(httpPost);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				log("Get102Pass NetError "
						+ response.getStatusLine().getStatusCode());
				chip.state = ERROR_NETWORK;
				return null;
			}
			String result = EntityUtils.toString(response.getEntity(), "UTF8");
			JSONObject reply = new JSONObject(EncryUtil.decry(result, encryType,encryKey));
			
			if(reply.isNull("CscKmm"))
			{
				reply.put("CscKmm", "f0f0");
			}
			return chip.removeDuplicatePass(reply.getString("CscKmm"));
			
		} catch (Exception e) {
			log("Get102Pass Error:" + e.getMessage());
			chip.state = ERROR_NETWORK;
			return null;
		}
	}

	/**
	 * A10 lookup of the CHIP_102 check password through getInfoNet. Fields from the caller's
	 * object and the registers go into the query string built by parseUrl, and the POST body is
	 * empty. A missing field throws and becomes ERROR_NETWORK in chip.state; "result" false
	 * becomes ERROR_CLOUD_ERROR.
	 */
	private String get102Pass(Chip chip, JSONObject jsonObject) {
		chip.state = 0;
		try {
			String url = cloudUrl + "/atm/anonymous/getInfoNet";
			JSONObject query = new JSONObject();
			query.put("ipAddress", jsonObject.getString("ipAddress"));
			query.put("macAddress", jsonObject.getString("macAddress"));
			query.put("terminalCode", jsonObject.getString("terminalCode"));
			query.put("orgUnitId", jsonObject.getString("orgUnitId"));
			query.put("mdmCode", jsonObject.getString("mdmCode"));
			query.put("parsingStyle", "2");
			query.put("cardType", "0");
			query.put("operateType", "0");
			query.put("cardReading", chip.getRegisters());
			query.put("machineCode", jsonObject.getString("machineCode"));
			query.put("selfManufacture", "VENDORX");
			// A fresh random cpuId is sent with each request.
			query.put("cpuId", UUID.randomUUID().toString());
			url = parseUrl(url,query);
			String result = OkhttpUtil.post(url,"", "");
			log("Get102Pass result received");
			JSONObject reply = new JSONObject(EncryUtil.decry(result, encryType,encryKey));
			// On success the token is kept in the field and data.checkPassword is deduplicated
			// before it is returned.
			if(reply.getBoolean("result")) {
				token = reply.getJSONObject("data").getString("token");
				return chip.removeDuplicatePass(reply.getJSONObject("data").getString("checkPassword"));
			}
			else {
				chip.state = ERROR_CLOUD_ERROR;
				return null;
			}
		} catch (Exception e) {
			log("Get102Pass Error:" + e.getMessage());
			chip.state = ERROR_NETWORK;
			return null;
		}
	}


	/**
	 * Sends the registers to ReadCard and returns the decrypted reply as text, or null on any
	 * failure. operatetype is 2 for 102 and 1608 chips and 1 otherwise, and a 102 also sends
	 * Wsckmm.
	 */
	private String cloudRead(Chip chip, String AREA) {

		try {
			HttpPost httpPost = null;
			HttpClient hc = null;
			HttpResponse response;
			String body = "";

			String cpuId = UUID.randomUUID().toString();

			httpPost = new HttpPost(cloudUrl + "ReadCard");
			body = "{\"CardType\":\"" + chip.chipName + "\",\"operatetype\":\"" +
					(chip.chipName != Chip.CHIP_102 && chip.chipName != Chip.CHIP_1608 ? 1 : 2) + "\",\"cardinfo\":\"" + chip.getRegisters() + "\",\"opid\":\"1\", \"AREA\":\""+AREA+"\"";
			if (Chip.CHIP_102 == chip.chipName) {
				body += ", \"Wsckmm\":\"f0f0\"";
			}
			// CPU cards add a GUID and the socket URL, and the socket receives the plain body
			// before encryption and before the HTTP post.
			if (chip.chipName == Chip.CHIP_iccard) {
				body += ",\"GUID\" :\"" + cpuId + "\"";
				body += ",\"socket_url\" :\"" + this.getSocketUrl() + "\"";
			}
			body += "}";
			httpPost.setEntity(new StringEntity(EncryUtil.encry(body,encryType,encryKey),"UTF8"));

			// 如果是CPU卡则建立Socket
			if (chip.chipName == Chip.CHIP_iccard) {
				CPUSocket cpuSocket = new CPUSocket(body);
				cpuSocket.start();
			}

			hc = CommUtil.getCardServiceHttpClient();
			response = hc.execute(httpPost);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				log("CloudRead NetError "
						+ response.getStatusLine().getStatusCode());
				return null;
			}
			String result = EntityUtils.toString(response.getEntity(), "UTF8");
			JSONObject reply = new JSONObject(EncryUtil.decry(result,encryType,encryKey));
			// Here Err is checked before Exception, the reverse of the write path; both lead to
			// null.
			if (!reply.isNull("Err")) {
				log("CloudRead notNull Error");
				return null;
			} else if (!reply.isNull("Exception")) {
				log("CloudRead notNull Exception");
				return null;
			} else {
				return reply.toString();
			}
		} catch (Exception e) {
			log("CloudRead Exception");
			return null;
		}
	}

	/**
	 * Only 102 and 1608 chips need an extra password lookup and re-read; every other chip goes
	 * straight to A10CloudRead with the registers from the first read.
	 */
	private String A10Read(Chip chip,JSONObject jsonObject)
	{
		log("A10 read card begin");

		if (chip.chipName == Chip.CHIP_102) {
			String pass = get102Pass(chip,jsonObject);
			if(chip.state!=0)
			{
				return getReadErrMsg(chip.state);
			}
			chip.secret = pass;

			boolean ret = reader.read(chip);
			if (!ret) {
				log("Read Card Error");
				return getReadErrMsg(ERROR_READ_CARD);
			}
		}

		if (chip.chipName == Chip.CHIP_1608) {
			boolean r = false;
			String pass = get1608PassArea7(chip, jsonObject);
			if (chip.state != 0) {
				return getReadErrMsg(chip.state);
			}
			chip.secret_1608 = pass;

			r = reader.read(chip);
			if (!r) {
				log("Read Card Error");
				return getReadErrMsg(ERROR_READ_CARD);
			}

			pass = get1608PassArea2(chip, jsonObject);
			if (chip.state != 0) {
				return getReadErrMsg(chip.state);
			}
			chip.secret = pass;

			r = reader.read(chip);
			if (!r) {
				log("Read Card Error");
				return getReadErrMsg(ERROR_READ_CARD);
			}
		}
		String result = A10CloudRead(chip, jsonObject);
		if (result == null) {
			return getReadErrMsg(ERROR_NETWORK);
		}
		return getReadErrMsg(ERROR_NOERROR, result);
	}

	/**
	 * A10 area-2 lookup with operateType 1 and the same cardReading layout as the ReadCard
	 * variant; on success it also stores the token.
	 */
	private String get1608PassArea2(Chip chip,JSONObject params) {
		try {
			chip.state = 0;
			boolean flag = false;
			HttpPost httpPost = null;
			String body = "";

			String url = cloudUrl +  "/atm/anonymous/getInfoNet";
			JSONObject query = new JSONObject();
			query.put("ipAddress", params.getString("ipAddress"));
			query.put("macAddress", params.getString("macAddress"));
			query.put("terminalCode", params.getString("terminalCode"));
			query.put("orgUnitId", params.getString("orgUnitId"));
			query.put("mdmCode", params.getString("mdmCode"));
			query.put("parsingStyle", "2");
			query.put("cardType", "6");
			query.put("operateType", "1");
			query.put("cardReading", chip.bytes2HexStr(0, 128)
					+ "|23272b2f33373b3f||||||||"
					+ chip.bytes2HexStr(128, 256) + "|00");
			query.put("machineCode", params.getString("machineCode"));
			query.put("selfManufacture", "VENDORX");
			query.put("cpuId", UUID.randomUUID().toString());
			url = parseUrl(url, query);
			String result = OkhttpUtil.post(url, "", "");

			JSONObject reply = new JSONObject(EncryUtil.decry(result, encryType, encryKey));
			if (reply.getBoolean("result")) {
				token = reply.getJSONObject("data").getString("token");
				return chip.removeDuplicatePass(reply.getJSONObject("data").getString("checkPassword"));
			} else {
				chip.state = ERROR_CLOUD_ERROR;
				return null;
			}

		} catch (Exception e) {
			log("Get1608PassArea2 Error " + e.getMessage());
			chip.state = ERROR_NETWORK;
			return null;
		}
	}

	/**
	 * A10 area-7 lookup with operateType 0. Unlike its ReadCard counterpart it returns the
	 * deduplicated checkPassword without a second decryption, and it does not store the token.
	 */
	private String get1608PassArea7(Chip chip,JSONObject params) {

			try {
				chip.state = 0;
				HttpPost httpPost = null;
				String body = "";

				String url = cloudUrl +  "/atm/anonymous/getInfoNet";
				JSONObject query = new JSONObject();
				query.put("ipAddress", params.getString("ipAddress"));
				query.put("macAddress", params.getString("macAddress"));
				query.put("terminalCode", params.getString("terminalCode"));
				query.put("orgUnitId", params.getString("orgUnitId"));
				query.put("mdmCode", params.getString("mdmCode"));
				query.put("parsingStyle", "2");
				query.put("cardType", "6");
				query.put("operateType", "0");
				query.put("cardReading", chip.bytes2HexStr(0, 128)
						+ "|23272b2f33373b3f|||||||||00");
				query.put("machineCode", params.getString("machineCode"));
				query.put("selfManufacture", "VENDORX");
				query.put("cpuId", UUID.randomUUID().toString());
				url = parseUrl(url,query);
				String result = OkhttpUtil.post(url, "", "");

				JSONObject reply = new JSONObject(EncryUtil.decry(result, encryType, encryKey));
				if (reply.getBoolean("result")) {
					return chip.removeDuplicatePass(reply.getJSONObject("data").getString("checkPassword"));
				} else {
					chip.state = ERROR_CLOUD_ERROR;
					return null;
				}

			} catch (Exception e) {
				log("Get1608PassArea7 Error " + e.getMessage());
				chip.state = ERROR_NETWORK;
				return null;
			}
	}

	/**
	 * Asks getInfoNet (operateType 2) for the card contents. When result is true, the data object
	 * gets CardData and cardType. If dllVersion contains "GPM1", CardID and serialNumber both
	 * become characters 20 to 36 of serialNumber (16 characters); otherwise CardID is serialNumber
	 * unchanged.
	 */
	private String A10CloudRead(Chip chip,JSONObject jsonObject) {
		String cpuId = UUID.randomUUID().toString();
		try {

			String url = cloudUrl +  "/atm/anonymous/getInfoNet";

			JSONObject query = new JSONObject();
			query.put("ipAddress", jsonObject.getString("ipAddress"));
			query.put("macAddress", jsonObject.getString("macAddress"));
			query.put("terminalCode", jsonObject.getString("terminalCode"));
			query.put("orgUnitId", jsonObject.getString("orgUnitId"));
			query.put("mdmCode",jsonObject.getString("mdmCode"));
			query.put("parsingStyle", "2");
			query.put("cardType", chip.chipName);
			query.put("operateType", "2");
			query.put("cardReading", chip.getRegisters());
			query.put("machineCode", jsonObject.getString("machineCode"));
			query.put("selfManufacture", "VENDORX");
			query.put("cpuId", cpuId);
			url = parseUrl(url,query);
			String result = OkhttpUtil.post(url,"", "");
			JSONObject reply = new JSONObject(EncryUtil.decry(result, encryType,encryKey));
			log(reply+"");
				try {
					if (reply.getBoolean("result")) {
						reply = reply.getJSONObject("data");
						reply.put("CardData", chip.getRegisters());
						reply.put("cardType", chip.chipName);

						if(reply.getString("dllVersion").contains("GPM1")){
							reply.put("CardID", reply.getString("serialNumber").subSequence(20,36));
							reply.put("serialNumber", reply.getString("serialNumber").subSequence(20,36));
						}

						else{
							reply.put("CardID", reply.getString("serialNumber"));
						}
						return reply.toString();
					}
					else{
						// A reply with result false is still returned as text, so A10Read wraps it
						// in a code-200 reply and the caller must check result.
						return reply.toString();

					}

				}
				catch (Exception e){
						// A missing dllVersion or serialNumber, or a serial shorter than 36
						// characters, lands here and returns reply, which by then may be the
						// partly updated data object.
						return reply.toString();
					}
		} catch (Exception e) {
			// Network errors, decryption errors and missing query fields end here with null, which
			// A10Read reports as ERROR_NETWORK.
			log("CloudRead Exception "+e.getMessage());
			return null;
		}
	}





	/**
	 * Hands the current buffer to a CardLog thread and empties it, whatever the buffer holds.
	 */
	public static void postlog() {
		CardLog cl = new CardLog(logStr);
		logStr = "";
		cl.start();
	}
	/**
	 * Posts to the cc_base_url from the hybrid context config. If that lookup throws, the buffer
	 * is kept and goes out with the next post.
	 */
	public static void postlog2() {
		try {
			JSONObject config = CommUtil.getHybridContext(PreludeActivity.context);
			String cc_base_url = config.getString("cc_base_url");
			CardLog cl = new CardLog(logStr,cc_base_url);
			logStr = "";
			cl.start();
		}catch (Exception e){
			Log.e("CardAgent", "postlog2: ", e);
		}
	}

	/**
	 * Fetches the m1card password from ReadCard with CardType 8, sending four 16-byte slices at
	 * offsets 0, 16, 32 and 48 joined by "|". CscKmm is returned without deduplication.
	 */
	private String getM1Pass(Chip chip, int opid,String AREA) {
		try {
			chip.state = 0;
			HttpPost httpPost = null;
			String body = "";
			httpPost = new HttpPost(cloudUrl + "ReadCard");
			body = "{\"CardType\" : \"8\",\"operatetype\":\"0\",\"cardinfo\" :\""
					+ chip.bytes2HexStr(0, 16)
					+ "|" + chip.bytes2HexStr(16, 16)
					+"|" + chip.bytes2HexStr(32, 16)
					+"|" + chip.bytes2HexStr(48, 16)
					+"\",\"opid\":\"" + opid
					+ "\", \"AREA\":\"" + AREA + "\", \"Wsckmm\":\"fffffffffffff\"}";
			httpPost.setEntity(new StringEntity(EncryUtil.encry(body,encryType,encryKey), "UTF8"));
			HttpClient hc = CommUtil.getCardServiceHttpClient();
			HttpResponse response = hc.execute(httpPost);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				log("Getm1Pass NetError "
						+ response.getStatusLine().getStatusCode());
				chip.state = ERROR_NETWORK;
				return null;
			}
			String result = EntityUtils.toString(response.getEntity(), "UTF8");

			JSONObject reply = new JSONObject(EncryUtil.decry(result, encryType,encryKey));

			if (reply.isNull("CscKmm")) {
				log("Getm1Pass Null CscKmm");
				chip.state = ERROR_CLOUD_ERROR;
				return null;
			} else {

				return reply.getString("CscKmm");
			}


		} catch (Exception e) {
			log("Getm1Pass Error " + e.getMessage());
			chip.state = ERROR_NETWORK;
			return null;
		}
	}


	/**
	 * Same order as in read: password lookup, addid 0x14, re-read, then the shared cloud sale.
	 */
	private String sellM1card(Chip chip, JSONObject params)  throws Exception{
		String Area = params.has("AREA") ? params.getString("AREA"):"";
		String pass = getM1Pass(chip,  1,Area);
		if (chip.state != 0) {
			return getWriteErrMsg(chip.state);
		}
		chip.secret = pass;
		chip.addid = 0x14;

		boolean r = reader.read(chip);
		if (!r) {
			log("Read Card Error");
			return getWriteErrMsg(ERROR_READ_CARD);
		}
		return sell(chip, params);
	}

	/**
	 * Each "|" field of Kdata is written with addid 0x10 plus its index. Fields 3 and 7 use block
	 * value 3 and the rest 4; the first four fields use keyoffset 4 and later ones 5. Field 5, for
	 * example, is written with addid 0x15, block 4 and keyoffset 5.
	 */
	private String writeM1card(JSONObject reply, Chip chip)  throws Exception{

		String[] writeDatas = reply.getString("Kdata").toUpperCase().split("\\|");
		int i = 0;
		int block = 4;
		int keyoffset = 0;
		for (String f : writeDatas) {
			block = 4;
			if(i == 3||i == 7){
				block = 3;
			}

			if(i < 4) {
				chip.addid = 0x10+i;
				keyoffset = 4;

			}
			else {
				chip.addid = 0x10 + i;
				keyoffset = 5;
			}

			boolean r = reader.write(chip, block, keyoffset, 0, HexDump.hexStringToByteArray(f), null);
			i++;
			if (!r) {
				log("Write Data Error");
				return getWriteErrMsg(ERROR_WRITE_CARD);
			}
			log("Write Data Success");
		}
		log("Write Card Success");
		return getWriteErrMsg(ERROR_NOERROR, reply.getString("Kmm"));
	}
	/**
	 * Writes the whole uppercased Kdata in a single call with block 1 and keyoffset 0.
	 */
	private String writeM1CardTT(JSONObject reply, Chip chip)  throws Exception{

		String writeDatas = reply.getString("Kdata").toUpperCase();
		int block = 1;
		int keyoffset = 0;
			boolean r = reader.write(chip, block, keyoffset, 0, HexDump.hexStringToByteArray(writeDatas), null);
			if (!r) {
				log("Write Data Error");
				return getWriteErrMsg(ERROR_WRITE_CARD);
			}
		log("Write Card Success");
		return getWriteErrMsg(ERROR_NOERROR, reply.getString("Kmm"));
	}

	/**
	 * Builds "url?k1=v1&k2=v2" in the JSONObject's key order, then percent-encodes only braces,
	 * double quotes and spaces across the whole URL. Other characters, such as "&" inside a value,
	 * pass unchanged. For {"a":"x y"} and "u" the result is "u?a=x%20y". A JSONException is logged
	 * and the parameters added so far are kept.
	 */
	public static String parseUrl(String url, JSONObject jsonObject){
		StringBuilder posturl = new StringBuilder(url + "?");
		try {
			int i = 0;
			Iterator it = jsonObject.keys();
			while (it.hasNext()) {
				String key = (String) it.next();
				if (i == 0) {
					posturl.append(key).append("=").append(jsonObject.get(key).toString());
					i++;
				} else {
					posturl.append("&").append(key).append("=").append(jsonObject.get(key).toString());
				}
			}
		}catch (JSONException e){
			CardAgent.log("url 错误 " + e.getMessage());
		}
		String postUrl = posturl.toString().replaceAll("\\{","%7B").replaceAll("\"","%22").replaceAll(" ","%20").replaceAll("\\}","%7D");
		CardAgent.log("jsonObject url  = " + postUrl);
		return postUrl;
	}

	/**
	 * Fetches the CHIP_153 password from ReadCard with CardType 11, sending bytes2HexStr(192, 64)
	 * followed by three empty pipe fields. As with the m1card lookup, CscKmm is returned without
	 * deduplication, and failures set chip.state and return null.
	 */
	private String get153RdPwd(Chip chip, int opid,String AREA) {
		try {
			chip.state = 0;
			HttpPost httpPost = null;
			String body = "";
			httpPost = new HttpPost(cloudUrl + "ReadCard");
			body = "{\"CardType\" : \"11\",\"operatetype\":\"0\",\"cardinfo\" :\""
					+ chip.bytes2HexStr(192, 64)
					+ "|||\",\"opid\":\"" + opid
					+ "\", \"AREA\":\"" + AREA + "\", \"Wsckmm\":\"fffffffffffff\"}";
			httpPost.setEntity(new StringEntity(EncryUtil.encry(body,encryType,encryKey), "UTF8"));
			HttpClient hc = CommUtil.getCardServiceHttpClient();
			HttpResponse response = hc.execute(httpPost);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				log("Getm1Pass NetError "
						+ response.getStatusLine().getStatusCode());
				chip.state = ERROR_NETWORK;
				return null;
			}
			String result = EntityUtils.toString(response.getEntity(), "UTF8");

			JSONObject reply = new JSONObject(EncryUtil.decry(result, encryType,encryKey));

			if (reply.isNull("CscKmm")) {
				log("Get153Pass Null CscKmm");
				chip.state = ERROR_CLOUD_ERROR;
				return null;
			} else {

				return reply.getString("CscKmm");
			}


		} catch (Exception e) {
			log("Get153Pass Error " + e.getMessage());
			chip.state = ERROR_NETWORK;
			return null;
		}
	}
}
