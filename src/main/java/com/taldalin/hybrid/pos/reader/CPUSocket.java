/*
 * Relays card commands between a TCP peer and the local card reader on a background thread. run
 * connects to the host:port in socket_url and sends the GUID followed by "C". It then reads in a
 * loop and treats each read as one complete text command. A command is either a reset for the CPU,
 * PSAM or RF card, or a cpu_protocol, sam_protocol or rf_protocol packet carrying a hex APDU. The
 * reader's answer is written back as HexDump hex text. The loop ends when the peer closes the
 * connection or a step throws, and both streams are then closed.
 */
package com.taldalin.hybrid.pos.reader;

import android.util.Log;

import com.taldalin.hybrid.application.AFApplication;
import com.taldalin.hybrid.util.HexDump;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.json.JSONObject;

public class CPUSocket extends Thread {

	private String body;
	private ICardReader reader;

	public CPUSocket() {
		super();
	}

	CPUSocket(String body) {
		super();
		this.body = body;
		this.reader = AFApplication.card.getReader();
	}

	@Override
	public void run() {
		Socket socket;
		OutputStream ops = null;
		InputStream ips = null;
		try {
			JSONObject json = new JSONObject(body); // 解析APP传递的数据

			String guid = (String) json.get("GUID"); // 获取GUID编码
			// socket_url must be host:port. A value without a colon throws at strList[1], and run
			// ends in the catch.
			String[] strList = json.getString("socket_url").split("\\:");
			socket = new Socket(strList[0], Integer.parseInt(strList[1]));
			ops = socket.getOutputStream();
			// The handshake bytes use the platform default charset, as do every reply and every
			// decoded read below.
			ops.write((guid + "C").getBytes());

			ips = socket.getInputStream();
			int length;
			while (true) {
				// Each read gets a fresh buffer of at least 4096 bytes. A command longer than
				// that, or one split across reads, is handled as separate strings.
				byte[] s = new byte[Math.max(ips.available(), 4096)];
				length = ips.read(s); // blocks until data arrives; -1 once the server has closed
				if (length < 0) {
					break;
				}
				if (length > 0) {
					String str = new String(s, 0, length);
					// An exact OK or ok is the pairing acknowledgement and gets no reply.
					if ("OK".equals(str) || "ok".equals(str)) {
						System.out.println("Socket通信已匹配");
					} else {
						// This covers an acknowledgement that arrives in the same read as a
						// command. The first two characters are dropped, so "OKcpu_reset" becomes
						// "cpu_reset".
						if (str.contains("ok") || str.contains("OK")) {
							str = str.substring(2);
						}
						if ("cpu_reset".equals(str)) {
							byte[] result = reader.resetCPUCard();
							if (result == null) {
								// A null reader answer is sent as the fixed string 6A82; no other
								// reply marks a failure to the peer.
								ops.write("6A82".getBytes());
							} else {
								// 数据响应
								String byteStr = HexDump.toHexString(result);
								System.out.println("CPU卡复位返回数据:" + byteStr);
								ops.write(byteStr.getBytes());
							}
						}
						// PSAM卡复位
						else if ("sam_reset".equals(str)) {
							System.out.println("PSAM卡复位");
							byte[] result = reader.resetPSAMCard();

							if (result == null) {
								ops.write("6A82".getBytes());
							} else {
								// 数据响应
								String byteStr = HexDump.toHexString(result);
								System.out.println("PSAM卡复位返回：" + byteStr);
								ops.write(byteStr.getBytes());
							}
						}
						// 射频CPU卡复位
						else if ("rf_reset".equals(str)) {
							System.out.println("射频CPU卡复位");
							byte[] result = reader.resetRFCard();

							if (result == null) {
								ops.write("6A82".getBytes());
							} else {
								// 数据响应
								String byteStr = HexDump.toHexString(result);
								System.out.println("PSAM卡复位返回：" + byteStr);
								ops.write(byteStr.getBytes());
							}
						} else {
							// Only fields 0 and 2 are read. An unknown prefix gets no reply at
							// all, while a packet with fewer than three fields throws and ends the
							// thread.
							String[] strs = str.split(";");// 分解APP数据包
															// ;前面字符决定 是CPU卡
															// SAM卡 还是射频CPU卡
							if ("cpu_protocol".equals(strs[0])) // CPU卡
							{
								System.out.println("CPU卡原始数据:" + strs[2]);
								String apdustr = strs[2];
								byte[] apdu = HexDump.hexStringToByteArray(apdustr);
								byte[] result = reader.CPUsendAPDU(apdu);
								if (result == null) {
									ops.write("6A82".getBytes());
								} else {
									// 数据响应
									String byteStr = HexDump.toHexString(result);
									System.out.println("CPU卡返回数据:" + byteStr);
									ops.write(byteStr.getBytes());
								}
							} else if ("sam_protocol".equals(strs[0])) // SAM卡
							{
								System.out.println("PSAM卡原始数据:" + strs[2]);
								String apdustr = strs[2];
								byte[] apdu = HexDump.hexStringToByteArray(apdustr);
								byte[] result = reader.PSAMsendAPDU(apdu);
								if (result == null) {
									ops.write("6A82".getBytes());
								} else {
									// 数据响应
									String byteStr = HexDump.toHexString(result);
									System.out.println("PSAM卡返回数据:" + byteStr);
									ops.write(byteStr.getBytes());
								}
							} else if ("rf_protocol".equals(strs[0])) // 射频CPU卡
							{
								System.out.println("射频CPU卡原始数据:" + strs[2]);
								String apdustr = strs[2];
								byte[] apdu = HexDump.hexStringToByteArray(apdustr);
								byte[] result = reader.RFsendAPDU(apdu);
								if (result == null) {
									ops.write("6A82".getBytes());
								} else {
									// 数据响应
									String byteStr = HexDump.toHexString(result);
									System.out.println("射频CPU卡返回数据:" + byteStr);
									ops.write(byteStr.getBytes());
								}
							}
						}
					}
				} else {
					Thread.sleep(5);
				}
			}
		} catch (Exception e) {
			Log.e("CPUSocket", "run: ", e);
		} finally {
			// Closing a socket stream also closes its socket, so the Socket needs no separate
			// close here.
			if(ops != null) {
				try {
					ops.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(ips != null) {
				try {
					ips.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
