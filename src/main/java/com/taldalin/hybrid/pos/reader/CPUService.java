/*
 * Relays card commands from an HTTP service to the local card reader on a background thread. run
 * reads GUID and socket_url from the JSON body, then loops. Each pass posts the UUID, together
 * with the previous command and its hex answer, to socket_url + "getAPDU2". It runs the returned
 * command on the reader taken from AFApplication.card at construction, then keeps the answer for
 * the next post. The loop ends on a non-200 status, a missing entity, an empty body or any
 * exception. The public no-argument constructor leaves body and reader null.
 */
package com.taldalin.hybrid.pos.reader;

import com.taldalin.hybrid.application.AFApplication;
import com.taldalin.hybrid.util.CommUtil;
import com.taldalin.hybrid.util.HexDump;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CPUService extends Thread {

	private String body;
	private ICardReader reader;

	public CPUService() {
		super();
	}

	CPUService(String body) {
		super();
		this.body = body;
		this.reader = AFApplication.card.getReader();
	}

	@Override
	public void run() {
		try {
			JSONObject json = new JSONObject(body); // 解析APP传递的数据
			String guid = (String) json.get("GUID"); // 获取GUID编码
			String url = json.getString("socket_url");
			JSONObject job = new JSONObject();
			String results;
			HttpClient hc = CommUtil.getCardServiceHttpClient();
			while (true) {
				// The first post carries only UUID. Later posts also carry the requesData and
				// result set at the end of the previous pass, because job is replaced there and
				// UUID is added back here.
				job.put("UUID", guid);
				HttpPost httpPost = new HttpPost(url + "getAPDU2");
				StringEntity requestEntity = new StringEntity(job.toString(), "UTF8");
				httpPost.setEntity(requestEntity);
				HttpResponse response = hc.execute(httpPost);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					if (response.getEntity() != null) {
						results = EntityUtils.toString(response.getEntity(), "UTF8");// 返回数据
						if (results == null || "".equals(results))
							return;
						// 去掉前37个字符的前缀，剩余部分为指令
						String str = results.substring(37);
						// The result stays empty when the command matches no branch, so an unknown
						// command is answered with an empty result.
						String byteStr = "";
						if ("cpu_reset".equals(str)) {
							byte[] result = reader.resetCPUCard();
							// A null answer from the reader is reported as the fixed string 6A82
							// instead of a hex dump.
							if (result == null) {
								byteStr = "6A82";
							} else {
								// 数据响应
								byteStr = HexDump.toHexString(result);
							}
						}
						// PSAM卡复位
						else if ("sam_reset".equals(str)) {
							byte[] result = reader.resetPSAMCard();

							if (result == null) {
								byteStr = "6A82";
							} else {
								// 数据响应
								byteStr = HexDump.toHexString(result);
							}
						} else {
							// Only fields 0 and 2 are read. A command with fewer than three fields
							// throws, and so does a response shorter than 37 characters at the
							// substring above; both end the thread through the outer catch.
							String[] strs = str.split(";");// 分解数据包
															// ;前面字符决定 是CPU卡
															// 还是SAM卡
							if ("cpu_protocol".equals(strs[0])) // CPU卡
							{
								System.out.println("原始数据:" + strs[2]);
								String apdustr = strs[2];
								byte[] apdu = HexDump.hexStringToByteArray(apdustr);
								byte[] result = reader.CPUsendAPDU(apdu);
								if (result == null) {
									byteStr = "6A82";
								} else {
									// 数据响应
									byteStr = HexDump.toHexString(result);
								}
							} else if ("sam_protocol".equals(strs[0])) // SAM卡
							{
								System.out.println("原始数据:" + strs[2]);
								String apdustr = strs[2];
								byte[] apdu = HexDump.hexStringToByteArray(apdustr);
								byte[] result = reader.PSAMsendAPDU(apdu);
								if (result == null) {
									byteStr = "6A82";
								} else {
									// 数据响应
									byteStr = HexDump.toHexString(result);
								}
							}
						}
						System.out.println("返回数据:" + byteStr);
						job = new JSONObject();
						// The whole response, prefix included, is echoed back as requesData next
						// to the hex answer.
						job.put("requesData", results);
						job.put("result", byteStr);
					} else {
						return;
					}
				} else {
					return;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
