package com.taldalin.hybrid.pos.reader;

import android.os.RemoteException;

import com.taldalin.hybrid.activity.MainActivity;
import com.taldalin.hybrid.pos.device.CTDevice;
import com.taldalin.hybrid.util.CommUtil;
import com.taldalin.hybrid.util.HexDump;

/**
 * Card reader backed by CTDevice. Each operation picks the vMem or mem device series from SLOT.
 * Chip type codes follow the labels in read(): 0 = 102, 1 = 4442, 3 = 24C02, 6 = 1608, 7 = CPU, 8
 * = M1, 11 = 153.
 */
public class CTNativeReader implements ICardReader {
	// 卡座: 1 使用 vMem 系列设备, 其余使用 mem 系列设备
	private static int SLOT = 0;

	@Override
	public boolean openDevice(Chip chip) {
		return openReader(chip);
	}

	@Override
	public boolean closeDevice(Chip chip) {
		return closeReader(chip);
	}

	@Override
	public boolean read(Chip chip) {
		try {
			CardAgent.log("StartReadCard-chipName:" + chip.chipName);
			if (chip.chipName == Chip.CHIP_4442) { // 4442
				return read4442(0, 256, chip.buf);
			} else if (chip.chipName == Chip.CHIP_102) { // 102
				if (chip.secret != null) {// 输入密码
					// The secret holds candidate keys back to back, four hex characters (two
					// bytes) each, so a 12-character secret gives three tries. A length that is
					// not a multiple of 4 makes substring throw, and this is caught below as a
					// failed read.
					for (int i = 0; i < chip.secret.length(); i += 4) {
						if (chip.secret.length() > 4 && get102PwdAttemptCnt() <= 1) // no guess among several keys may use the last attempt
							return false;
						String pwd = chip.secret.substring(i, i + 4);
						if (verify102Pwd(HexDump.hexStringToByteArray(pwd))) {
							// The matching candidate replaces the whole list. changePwd for type 0
							// later uses chip.secret as the old key.
							chip.secret = pwd;
							return read102(0, 178, chip.buf, HexDump.hexStringToByteArray(pwd));
						}
					}
					return false;
				} else { // 不输密码
					return read102(0, 178, chip.buf, null);
				}
			} else if (chip.chipName == Chip.CHIP_24C02) { // 24C02
				return read24C02(0, 256, chip.buf);
			} else if (chip.chipName == Chip.CHIP_1608) { // 1608
				if (chip.secret != null) {
					String[] kmms = chip.secret.split("\\|");
					String area2WritePwd = get1608AreaPwd(2, 0, kmms);
					if (area2WritePwd != null) {
						// Each candidate is six hex characters (three bytes). The first one the
						// card accepts decides that area 2 is read.
						for (int i = 0; i < area2WritePwd.length(); i += 6) {
							String pwd = area2WritePwd.substring(i, i + 6);
							if (verify1608Pwd((byte) 2, (byte) 0x01,
									HexDump.hexStringToByteArray(pwd))) {
								return read1608(2, 0, 256, chip.buf);
							}
						}
						return false;
					}
					return false;
				} else {
					if (chip.secret_1608 != null) {
						String[] kmms = chip.secret_1608.split("\\|");
						String area2WritePwd = get1608AreaPwd(7, 0, kmms);
						if (area2WritePwd != null) {
							for (int i = 0; i < area2WritePwd.length(); i += 6) {
								String pwd = area2WritePwd.substring(i, i + 6);
								if (verify1608Pwd((byte) 7, (byte) 0x01,
										HexDump.hexStringToByteArray(pwd))) {
									return read1608(7, 0, 256, chip.buf);
								}
							}
							return false;
						}
						return false;
					} else {// 不输密码
						return read1608Config(8, 0, 128, chip.buf);
					}
				}
			} else if (chip.chipName == Chip.CHIP_m1card) { // M1
				if (chip.secret == null) { // 无密码时使用默认密钥
					byte[] key = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
					return readM1card(chip.addid, key, chip);
				} else {
					String[] kmms = chip.secret.split("\\|");
					// The read key is the sixth '|'-separated entry. A secret with fewer than six
					// entries throws, and read() reports failure.
					String pwd = kmms[5];
					byte[] key = HexDump.hexStringToByteArray(pwd);
					return readM1card(chip.addid, key, chip);
				}
			} else if (chip.chipName == Chip.CHIP_iccard) { // CPU
				// The contact interface is tried first; the RF interface is tried only when the
				// contact reset returns null.
				boolean ret = (this.resetCPUCard() != null);
				if (!ret) {
					ret = (this.resetRFCard() != null);
				}
				return ret;
			} else if (chip.chipName == Chip.CHIP_153) { // 153
				if (chip.secret == null) {
					return read153Config(3, 0, 64, chip.buf);
				} else {
					String[] kmms = chip.secret.split("\\|");
					String area2WritePwd = get1608AreaPwd(0, 0, kmms);
					if (area2WritePwd != null) {
						for (int i = 0; i < area2WritePwd.length(); i += 6) {
							String pwd = area2WritePwd.substring(i, i + 6);
							if (verify1608Pwd((byte) 0, (byte) 0x01, HexDump.hexStringToByteArray(pwd))) {
								for (int j = 0; j < 3; j++) {
									boolean result = read153(j, 0, 64, chip.buf);
									if (!result) {
										return false;
									}
								}
								return true;
							}
						}
					}
					return false;
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			CardAgent.log("ReadCardExcep:" + e.getMessage());
			return false;
		}
	}

	@Override
	public boolean write(Chip chip, int block, int offset, int len, byte[] buf, byte[] secret) {
		if (chip.chipName == Chip.CHIP_102) {
			// No key is passed, so write102 skips its own verification for this chip type.
			return write102(offset, len, buf, null);
		} else if (chip.chipName == Chip.CHIP_4442) {
			return write4442(offset, len, buf, secret);
		} else if (chip.chipName == Chip.CHIP_24C02) {
			return write24c02(offset, len, buf);
		} else if (chip.chipName == Chip.CHIP_1608) {
			// Block 8 is written with no password check. Every other block must first pass
			// verify1608Pwd with type 0x00.
			if (block != 8) {
				if (verify1608Pwd((byte) block, (byte) 0x00, secret)) {
					return write1608(block, offset, buf);
				} else {
					return false;
				}
			} else {
				return write1608(block, offset, buf);
			}
		} else if (chip.chipName == Chip.CHIP_153) {
			return write153(block, offset, buf);
		} else if (chip.chipName == Chip.CHIP_m1card) {
			byte[] key = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
			String pwd;
			if (chip.secret == null) {
				// Without a secret, the default key is used. chip.secret stays null, so a later
				// read of this chip uses the default key too. split yields a single entry here.
				String defaultSecret = HexDump.toHexString(key) + "|";
				String[] kmms = defaultSecret.split("\\|");
				pwd = kmms[0];
			} else {
				String[] kmms = chip.secret.split("\\|");
				// With a secret, offset selects which '|'-separated key is used, not a byte
				// position.
				pwd = kmms[offset];
			}
			// Block 3 reports success without touching the card. Only block 4 is written, and
			// writeM1card writes at addid, not at block.
			if (block == 3) {
				return true;
			} else if (block == 4) {
				key = HexDump.hexStringToByteArray(pwd);
				return writeM1card(chip.addid, key, buf, block);
			} else {
				return false;
			}
		} else if (chip.chipName == Chip.CHIP_iccard) {
			return (this.CPUsendAPDU(buf) != null);
		}
		return false;
	}

	@Override
	public boolean verifyPwd(Chip chip, int block, byte[] secret) {
		if (chip.chipName == Chip.CHIP_102) {
			// Candidates are packed in two-byte steps here and in three-byte steps for types 11
			// and 1. A length that is not a multiple of the step throws
			// ArrayIndexOutOfBoundsException, which this method does not catch.
			for (int i = 0; i < secret.length; i += 2) {
				if (secret.length > 2 && get102PwdAttemptCnt() <= 1) // no guess among several keys may use the last attempt
					return false;
				if (verify102Pwd(new byte[] { secret[i], secret[i + 1] }))
					return true;
			}
			return false;
		} else if (chip.chipName == Chip.CHIP_153) {
			for (int i = 0; i < secret.length; i += 3) {
				if (verify1608Pwd((byte) 0x00, (byte) 0x00, new byte[] { secret[i], secret[i + 1], secret[i + 2] }))
					return true;
			}
			return false;
		} else if (chip.chipName == Chip.CHIP_4442) {
			for (int i = 0; i < secret.length; i += 3) {
				if (secret.length > 3 && get4442PwdAttemptCnt() <= 1) // no guess among several keys may use the last attempt
					return false;
				if (verify4442Pwd(new byte[] { secret[i], secret[i + 1], secret[i + 2] }))
					return true;
			}
			return false;
		} else if (chip.chipName == Chip.CHIP_1608) {
			return verify1608Pwd((byte) block, (byte) 0x00, secret);
		}
		return false;
	}

	@Override
	public boolean changePwd(Chip chip, int block, byte[] oldSecret, byte[] newSecret) {
		if (chip.chipName == Chip.CHIP_102) {
			// The old key comes from chip.secret, as set by a successful type-0 read, not from
			// oldSecret.
			return change102Pwd(HexDump.hexStringToByteArray(chip.secret), newSecret);
		} else if (chip.chipName == Chip.CHIP_4442) {
			return change4442Pwd(oldSecret, newSecret);
		} else if (chip.chipName == Chip.CHIP_1608) {
			// Type 6 always reports failure, and types other than 0, 1 and 6 report success
			// without touching the card.
			return false;
		}
		return true;
	}

	@Override
	public Chip getNvlChip() {
		// Contact probing runs first. RF and then a plain contact reset are tried only when
		// getCardType matches nothing.
		int ct = getCardType();

		if (ct == Chip.CHIP_4442) {
			return new Chip(Chip.CHIP_4442);
		} else if (ct == Chip.CHIP_102) {
			return new Chip(Chip.CHIP_102);
		} else if (ct == Chip.CHIP_24C02) {
			return new Chip(Chip.CHIP_24C02);
		} else if (ct == Chip.CHIP_1608) {
			return new Chip(Chip.CHIP_1608);
		} else if (ct == Chip.CHIP_153) {
			return new Chip(Chip.CHIP_153);
		} else if (ct == Chip.CHIP_iccard) {
			return new Chip(Chip.CHIP_iccard);
		}

		// Each isRadioFrequency call opens, resets and closes the RF reader again, so the second
		// test probes the card a second time.
		if (isRadioFrequency() == Chip.CHIP_m1card) {
			return new Chip(Chip.CHIP_m1card);
		} else if (isRadioFrequency() == Chip.CHIP_iccard) {
			return new Chip(Chip.CHIP_iccard);
		} else if (isICCard()) {
			return new Chip(Chip.CHIP_iccard);
		}

		return null;
	}

	@Override
	public boolean hasCard() {
		try {
			String Slot = CommUtil.getSharedPreference(MainActivity.context, "SLOT");
			if ("1".equals(Slot)) {
				SLOT = 1;
			}
			CTDevice.m1card.open();
			CTDevice.iccard.open();
			boolean hascard = false;
			// Every device of the selected series, plus the M1 and contact readers, is opened only
			// to query status. A card counts as present if any of them reports 1.
			if (SLOT == 1) {
				CTDevice.vMem102.open();
				CTDevice.vMem1608.open();
				CTDevice.vMem4442.open();
				CTDevice.vMemAT24C02.open();
				hascard = (CTDevice.vMem102.status() == 1 || CTDevice.vMem1608.status() == 1
						|| CTDevice.vMem4442.status() == 1 || CTDevice.vMemAT24C02.status() == 1
						|| CTDevice.m1card.status() == 1 || CTDevice.iccard.status() == 1);
				CTDevice.vMem102.close();
				CTDevice.vMem1608.close();
				CTDevice.vMem4442.close();
				CTDevice.vMemAT24C02.close();
			} else {
				CTDevice.mem102.open();
				CTDevice.mem1608.open();
				CTDevice.mem4442.open();
				CTDevice.memAT24C02.open();
				hascard = (CTDevice.mem102.status() == 1 || CTDevice.mem1608.status() == 1
						|| CTDevice.mem4442.status() == 1 || CTDevice.memAT24C02.status() == 1
						|| CTDevice.m1card.status() == 1 || CTDevice.iccard.status() == 1);
				CTDevice.mem102.close();
				CTDevice.mem1608.close();
				CTDevice.mem4442.close();
				CTDevice.memAT24C02.close();
			}

			CTDevice.m1card.close();
			CTDevice.iccard.close();

			return hascard;
		} catch (RemoteException e) {

		}
		return false;
	}

	// 从密码中取一个区对应的密码
	private static String get1608AreaPwd(int area, int type, String[] pwd) {
		if (type == 0) {
			// Each area owns two consecutive entries of the '|'-split secret: type 1 at index
			// area*2 and type 0 at area*2+1. Area 2 type 0 is index 5, area 7 is index 15 and area
			// 0 is index 1. An index past the end throws, which read() turns into false.
			return pwd[(area + 1) * 2 - 1];

		} else if (type == 1) {
			return pwd[(area + 1) * 2 - 2];
		}
		return null;
	}

	/**
	 * @param area
	 *            ：区号
	 * @param type
	 *            ：密码类型
	 * @param key
	 *            ：密码
	 * */
	public static boolean verify1608Pwd(byte area, byte type, byte[] key) {
		try {
			if (SLOT == 1) {
				// The card is reset before each verify. A failed reset returns false without
				// presenting the key.
				if (CTDevice.vMem1608.reset()) {
					return CTDevice.vMem1608.verifyPsw(area, type, key);
				} else {
					return false;
				}
			} else {
				if (CTDevice.mem1608.reset()) {
					return CTDevice.mem1608.verifyPsw(area, type, key);
				} else {
					return false;
				}
			}
		} catch (RemoteException e) {
			return false;
		}
	}

	/**
	 * @param area
	 *            ：区号
	 * @param offset
	 *            ：偏移
	 * @param len
	 *            ：长度
	 * @param buf
	 *            ：数据
	 */
	public static boolean read153(int area, int offset, int len, byte[] buf) {
		byte[] data = null;
		try {
			if (SLOT == 1) {
				data = CTDevice.vMem1608.read((byte) area, (byte) offset, len);
			} else {
				data = CTDevice.mem1608.read((byte) area, (byte) offset, len);
			}
			if (null != data) {
				// With len 64, areas 0 to 2 fill buf[0..191] in 64-byte steps. read153Config
				// places area 3 at buf[192..255].
				System.arraycopy(data, 0, buf, 64 * area, len);
			}
		} catch (RemoteException e) {
			return false;
		}
		return (null != data);
	}

	/**
	 * @param area
	 *            ：区号
	 * @param offset
	 *            ：偏移
	 * @param len
	 *            ：长度
	 * @param buf
	 *            ：数据
	 */
	public static boolean read153Config(int area, int offset, int len, byte[] buf) {
		byte[] data = null;
		try {
			if (SLOT == 1) {
				data = CTDevice.vMem1608.read((byte) area, (byte) offset, len);
			} else {
				data = CTDevice.mem1608.read((byte) area, (byte) offset, len);
			}
			if (null != data) {
				System.arraycopy(data, 0, buf, 192, 64);
			}
		} catch (RemoteException e) {
			return false;
		}
		return (null != data);
	}

	/**
	 * @param area
	 *            ：区号
	 * @param offset
	 *            ：偏移
	 * @param data
	 *            ：数据
	 */
	public static boolean write153(int area, int offset, byte[] data) {
		try {
			boolean result;
			if (SLOT == 1) {
				result = CTDevice.vMem1608.write((byte) area, (byte) offset, data);
			} else {
				result = CTDevice.mem1608.write((byte) area, (byte) offset, data);
			}
			return result;
		} catch (RemoteException e) {
			return false;
		}
	}

	/**
	 * @param area
	 *            ：区号
	 * @param offset
	 *            ：偏移
	 * @param len
	 *            ：长度
	 * @param buf
	 *            ：数据
	 */
	public static boolean read1608(int area, int offset, int len, byte[] buf) {
		byte[] data = null;
		try {
			if (SLOT == 1) {
				data = CTDevice.vMem1608.read((byte) area, (byte) offset, len);
			} else {
				data = CTDevice.mem1608.read((byte) area, (byte) offset, len);
			}
			if (null != data) {
				if (area == 0x02) {
					// Area 2 lands at buf[384..639] and any other area at buf[128..383], while
					// read1608Config fills buf[0..127]. Exactly 256 bytes are copied whatever len
					// is, so a shorter result throws.
					System.arraycopy(data, 0, buf, 384, 256);
				} else {
					System.arraycopy(data, 0, buf, 128, 256);
				}
			}
		} catch (RemoteException e) {
			return false;
		}
		return (null != data);
	}

	/**
	 * @param area
	 *            ：配置区号
	 * @param offset
	 *            ：偏移
	 * @param len
	 *            ：长度
	 * @param buf
	 *            ：数据
	 */
	public static boolean read1608Config(int area, int offset, int len, byte[] buf) {
		byte[] data = null;
		try {
			if (SLOT == 1) {
				data = CTDevice.vMem1608.read((byte) area, (byte) offset, len);
			} else {
				data = CTDevice.mem1608.read((byte) area, (byte) offset, len);
			}
			if (null != data) {
				System.arraycopy(data, 0, buf, 0, 128);
			}
		} catch (RemoteException e) {
			return false;
		}
		return (null != data);
	}

	/**
	 * @param area
	 *            ：区号
	 * @param offset
	 *            ：偏移
	 * @param data
	 *            ：数据
	 */
	public static boolean write1608(int area, int offset, byte[] data) {
		try {
			boolean result;
			if (SLOT == 1) {
				result = CTDevice.vMem1608.write((byte) area, (byte) offset, data);
			} else {
				result = CTDevice.mem1608.write((byte) area, (byte) offset, data);
			}
			return result;
		} catch (RemoteException e) {
			return false;
		}
	}

	public static boolean openReader(Chip chip) {
		String Slot = CommUtil.getSharedPreference(MainActivity.context, "SLOT");
		if ("1".equals(Slot)) {
			SLOT = 1;
		}
		try {
			if (SLOT == 1) {
				if (chip.chipName == Chip.CHIP_102) {
					CTDevice.vMem102.open();
					return true;
				} else if (chip.chipName == Chip.CHIP_4442) {
					CTDevice.vMem4442.open();
					return true;
				} else if (chip.chipName == Chip.CHIP_24C02) {
					CTDevice.vMemAT24C02.open();
					return true;
				} else if (chip.chipName == Chip.CHIP_1608) {
					return CTDevice.vMem1608.open();
				} else if (chip.chipName == Chip.CHIP_m1card) {
					CTDevice.m1card.open();
					return true;
				} else if (chip.chipName == Chip.CHIP_iccard) {
					CTDevice.iccard.open();
					CTDevice.psam1.open();
					CTDevice.rfcard.open();
					return true;
				} else if (chip.chipName == Chip.CHIP_153) {
					return CTDevice.vMem1608.open();
				} else {
					return false;
				}
			} else {
				if (chip.chipName == Chip.CHIP_102) {
					CTDevice.mem102.open();
					return true;
				} else if (chip.chipName == Chip.CHIP_4442) {
					CTDevice.mem4442.open();
					return true;
				} else if (chip.chipName == Chip.CHIP_24C02) {
					CTDevice.memAT24C02.open();
					return true;
				} else if (chip.chipName == Chip.CHIP_1608) {
					return CTDevice.mem1608.open();
				} else if (chip.chipName == Chip.CHIP_153) {
					return CTDevice.mem1608.open();
				} else if (chip.chipName == Chip.CHIP_m1card) {
					CTDevice.m1card.open();
					return true;
				} else if (chip.chipName == Chip.CHIP_iccard) {
					CTDevice.iccard.open();
					CTDevice.psam1.open();
					CTDevice.rfcard.open();
					return true;
				} else {
					return false;
				}
			}
		} catch (RemoteException e) {
			return false;
		}
	}

	public static boolean closeReader(Chip chip) {
		try {
			// This uses the slot chosen by the last openReader, hasCard or getCardType; the
			// preference is not re-read.
			if (SLOT == 1) {
				if (chip.chipName == Chip.CHIP_102) {
					CTDevice.vMem102.close();
					return true;
				} else if (chip.chipName == Chip.CHIP_4442) {
					CTDevice.vMem4442.close();
					return true;
				} else if (chip.chipName == Chip.CHIP_24C02) {
					CTDevice.vMemAT24C02.close();
					return true;
				} else if (chip.chipName == Chip.CHIP_1608) {
					return CTDevice.vMem1608.close();
				} else if (chip.chipName == Chip.CHIP_m1card) {
					CTDevice.m1card.close();
					return true;
				} else if (chip.chipName == Chip.CHIP_iccard) {
					// psam1, opened by openReader for this type, is left open here.
					CTDevice.iccard.close();
					CTDevice.rfcard.close();
					return true;
				} else if (chip.chipName == Chip.CHIP_153) {
					return CTDevice.vMem1608.close();
				} else {
					return false;
				}
			} else {
				if (chip.chipName == Chip.CHIP_102) {
					CTDevice.mem102.close();
					return true;
				} else if (chip.chipName == Chip.CHIP_4442) {
					CTDevice.mem4442.close();
					return true;
				} else if (chip.chipName == Chip.CHIP_24C02) {
					CTDevice.memAT24C02.close();
					return true;
				} else if (chip.chipName == Chip.CHIP_1608) {
					return CTDevice.mem1608.close();
				} else if (chip.chipName == Chip.CHIP_m1card) {
					CTDevice.m1card.close();
					return true;
				} else if (chip.chipName == Chip.CHIP_iccard) {
					CTDevice.iccard.close();
					CTDevice.rfcard.close();
					return true;
				} else if (chip.chipName == Chip.CHIP_153) {
					return CTDevice.mem1608.close();
				} else {
					return false;
				}
			}
		} catch (RemoteException e) {
			return false;
		}
	}

	public static int getCardType() {

		byte[] buf = null;
		try {
			String Slot = CommUtil.getSharedPreference(MainActivity.context, "SLOT");
			if ("1".equals(Slot)) {
				SLOT = 1;
			}
			// Probe order decides the type, because a card that passes an earlier check is never
			// tested against a later one. In this branch the contact reset comes before the 1608
			// test; in the other branch it comes after.
			if (SLOT == 1) {
				CTDevice.vMem102.open();
				CTDevice.vMem102.reset();
				buf = CTDevice.vMem102.read(0, 16);
				CTDevice.vMem102.close();

				if (((buf[0] == 0x0F) && (buf[1] == 0x0F)) || ((buf[0] == 113) && (buf[1] == 85))
						|| ((buf[0] == 23) && (buf[1] == -86)) || ((buf[0] == 113) && (buf[1] == 86))
						||

						((buf[0] == -1) && (buf[1] == 15))
						|| ((buf[0] == -104 && buf[1] == 123))) {
					return Chip.CHIP_102;
				} else {
					buf = null;
					CTDevice.vMem4442.open();
					CTDevice.vMem4442.reset();
					buf = CTDevice.vMem4442.read((byte) 0, (byte) 8);
					CTDevice.vMem4442.close();
					if ((buf[6] == (byte) 0x81) && buf[7] == 0x15) {
						return Chip.CHIP_4442;
					} else {
						if (isICCard()) {
							return Chip.CHIP_iccard;
						} else {
							buf = null;
							CTDevice.vMem1608.open();
							boolean reset = CTDevice.vMem1608.reset();
							if (reset) {
								buf = CTDevice.vMem1608.read((byte) 0x08, (byte) 0, 4);
								CTDevice.vMem1608.close();
								// A 1608-series device that resets but cannot read area 8 is
								// reported as 11. A readable area 8 gives 6.
								if (buf == null) {
									return Chip.CHIP_153;
								} else {
									return Chip.CHIP_1608;
								}
							} else {
								buf = null;
								CTDevice.vMemAT24C02.open();
								buf = CTDevice.vMemAT24C02.read((byte) 0xA1, (byte) 0x08);
								CTDevice.vMemAT24C02.close();
								if ((buf != null) && (buf.length == 8)) {
									return Chip.CHIP_24C02;
								} else {
									return -1;
								}
							}
						}
					}
				}
			} else {
				CTDevice.mem102.open();
				CTDevice.mem102.reset();
				buf = CTDevice.mem102.read(0, 16);
				CTDevice.mem102.close();
				if (((buf[0] == 0x0F) && (buf[1] == 0x0F)) || ((buf[0] == 113) && (buf[1] == 85))
						|| ((buf[0] == 23) && (buf[1] == -86))) {
					return Chip.CHIP_102;
				} else {
					buf = null;
					CTDevice.mem4442.open();
					CTDevice.mem4442.reset();
					buf = CTDevice.mem4442.read((byte) 0, (byte) 8);
					CTDevice.mem4442.close();
					if (((buf[6] == (byte) 0x81) && buf[7] == 0x15)
							|| "A2131091".equals(HexDump.toHexString(buf, 0, 4))) {
						return Chip.CHIP_4442;
					} else {
						CTDevice.mem1608.open();

						boolean reset = CTDevice.mem1608.reset();
						if (reset) {
							byte[] data = CTDevice.mem1608.read((byte) 0x08, (byte) 0, 4);
							CTDevice.mem1608.close();
							if (data != null) {
								return Chip.CHIP_1608;
							} else {
								return Chip.CHIP_153;
							}
						} else {
							if (isICCard()) {
								return Chip.CHIP_iccard;
							} else {
								buf = null;
								CTDevice.memAT24C02.open();
								buf = CTDevice.memAT24C02.read((byte) 0xA1, (byte) 0x08);
								CTDevice.memAT24C02.close();
								if ((buf != null) && (buf.length == 8)) {
									return Chip.CHIP_24C02;
								} else {
									return -1;
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception, including a null read result dereferenced above, reports -1.
			return -1;
		}
	}

	public static boolean read4442(int offset, int len, byte[] buf) {
		byte[] data = null;
		byte[] data2 = null;
		int ret = get4442PwdAttemptCnt();
		// This also covers -1 (communication failure), so no read is attempted when the attempt
		// count is unknown.
		if (ret <= 0) {
			return false;
		}

		try {
			if (SLOT == 1) {
				// The body and the last two bytes are read separately. With the len of 256 used by
				// read(), the tail read starts at 254, matching the fixed copy target buf[254].
				data = CTDevice.vMem4442.read((byte) offset, (byte) (len - 2));
				data2 = CTDevice.vMem4442.read((byte) (len - 2), (byte) 2);
			} else {
				data = CTDevice.mem4442.read((byte) offset, (byte) (len - 2));
				data2 = CTDevice.mem4442.read((byte) (len - 2), (byte) 2);
			}

			if (null != data) {
				System.arraycopy(data, 0, buf, 0, data.length);
				System.arraycopy(data2, 0, buf, 256 - 2, data2.length);
				return true;
			}
		} catch (RemoteException e) {
			return false;
		}
		return (null != data);
	}

	/**
	 * 
	 * @return 0 : 已锁死; -1 : 通信失败; >0 : 剩余的可尝试次数
	 */
	public static int get4442PwdAttemptCnt() {
		byte[] buf = null;
		try {
			if (SLOT == 1) {
				buf = CTDevice.vMem4442.readSecurityData();
			} else {
				buf = CTDevice.mem4442.readSecurityData();
			}
			if (null == buf)
				return -1;

			// The count is the number of set counter bits: 7 gives 3; 6, 5 and 3 give 2; 4, 2 and 1
			// give 1. Any other value is reported as locked (0).
			if (buf[0] == 7) {
				return 3;
			} else if (buf[0] == 6) {
				return 2;
			} else if (buf[0] == 5) {
				return 2;
			} else if (buf[0] == 4 || buf[0] == 2 || buf[0] == 1) {
				return 1;
			} else if (buf[0] == 3) {
				return 2;
			} else {
				return 0;
			}

		} catch (RemoteException e) {
			return -1;
		}
	}

	/**
	 * 
	 * @return 0 : 已锁死; -1 : 通信失败; >0 : 剩余的可尝试次数
	 */
	public static int get102PwdAttemptCnt() {
		byte[] buf = null;
		try {
			if (SLOT == 1) {
				// In the same eight-per-byte units, 96 and 8 address the single byte at byte
				// offset 12. Its value alone decides the remaining attempt count.
				buf = CTDevice.vMem102.read(96, 8);
			} else {
				buf = CTDevice.mem102.read(96, 8);
			}
			if (null == buf)
				return -1;

			// Only 0xFF, 0x7F, 0x3F and 0x1F give a positive count. Any other byte is reported as
			// locked.
			if (buf[0] == (byte) 0xFF) {
				return 4; // 尝试4次
			} else if (buf[0] == (byte) 0x7F) {
				return 3;
			} else if (buf[0] == (byte) 0x3F) {
				return 2;
			} else if (buf[0] == (byte) 0x1F) {
				return 1;
			} else {
				return 0; // 已经锁死
			}

		} catch (RemoteException e) {
			return -1;
		}
	}

	public static boolean verify102Pwd(byte[] key) {
		try {
			if (SLOT == 1) {
				CTDevice.vMem102.open();
				CTDevice.vMem102.reset();
				// Each call reopens and resets the 102 device before presenting the key. The
				// device is not closed here.
				return CTDevice.vMem102.verifyPassword(key);
			} else {
				CTDevice.mem102.open();
				CTDevice.mem102.reset();
				return CTDevice.mem102.verifyPassword(key);
			}
		} catch (RemoteException e) {
			return false;
		}
	}

	/**
	 * @param offset
	 *            : 偏移, 以字节为单位
	 * @param len
	 *            : 要读取的字节数
	 * @return 是否成功 true : 成功; false : 失败
	 */
	public static boolean read102(int offset, int len, byte[] buf, byte[] key) {
		byte[] data = null;
		int ret = get102PwdAttemptCnt();
		// The attempt count is checked before any key is presented, so a locked or unreadable card
		// is never verified.
		if (ret <= 0) {
			return false;
		}

		if (key != null) { // 不为空则需要验证
			if (!verify102Pwd(key)) {
				return false;
			}
		}

		try {
			if (SLOT == 1) {
				// The device calls take offsets and lengths eight times the byte values. read(0,
				// 178) becomes a device read at 0 of length 1424, and buf must hold at least 178
				// bytes.
				data = CTDevice.vMem102.read(offset * 8, len * 8);
			} else {
				data = CTDevice.mem102.read(offset * 8, len * 8);
			}
			if (null != data) {
				System.arraycopy(data, 0, buf, 0, data.length);
				return true;
			}

		} catch (RemoteException e) {
			return false;
		}

		return (null != data);
	}

	public static boolean read24C02(int offset, int len, byte[] buf) {
		byte[] data = null;
		try {
			// Reads go in 8-byte chunks, so a len that is not a multiple of 8 leaves the tail
			// unread. offset is not used.
			for (int i = 0; i < len / 8; i++) {
				int off = i * 8;
				if (SLOT == 1) {
					data = CTDevice.vMemAT24C02.read((byte) 0xA1, (byte) off);
				} else {
					data = CTDevice.memAT24C02.read((byte) 0xA1, (byte) off);
				}
				if (data == null)
					return false;
				System.arraycopy(data, 0, buf, off, data.length);
			}
		} catch (RemoteException e) {
			return false;
		}
		// Success also requires buf to be exactly len bytes long, so the 256-byte read needs a
		// 256-byte buffer.
		return (buf.length == len);
	}

	/**
	 * @param offset
	 *            : 偏移, 以字节为单位
	 * @param len
	 *            : 要写数据的长度
	 * @param buf
	 *            : 要写的数据
	 * @param key
	 *            : 写的密码，如密码为空，无需传递
	 * @return 是否成功 true : 成功; false : 失败
	 * @exception:无异常抛出
	 */
	public static boolean write102(int offset, int len, byte[] buf, byte[] key) {
		int ret = get102PwdAttemptCnt();
		if (ret <= 0) {
			return false;
		}

		if (key != null) { // 不为空则需要验证
			if (!verify102Pwd(key)) {
				return false;
			}
		}

		try {
			if (SLOT == 1) {
				// The erase must succeed before the write. A failed erase returns false without
				// writing.
				if (CTDevice.vMem102.eraseData(offset * 8, len * 8)) {
					return CTDevice.vMem102.write(offset * 8, buf);
				} else {
					return false;
				}
			} else {
				if (CTDevice.mem102.eraseData(offset * 8, len * 8)) {
					return CTDevice.mem102.write(offset * 8, buf);
				} else {
					return false;
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * @param oldKey
	 *            : 旧密码
	 * @param newKey
	 *            : 新密码
	 * @return 是否成功 true : 成功; false : 失败
	 * @exception:无异常抛出
	 */
	public static boolean change102Pwd(byte[] oldKey, byte[] newKey) {
		if (get102PwdAttemptCnt() <= 0) {
			return false;
		}
		if (oldKey != null) { // 不为空则需要验证
			if (!verify102Pwd(oldKey)) {
				return false;
			}
		}
		try {
			if (SLOT == 1) {
				// 80 and 16 in eight-per-byte units are byte offset 10, two bytes long. That
				// matches the two-byte keys verifyPwd takes for chip type 0.
				if (CTDevice.vMem102.eraseData(80, 16)) {
					return CTDevice.vMem102.write(80, newKey);
				} else {
					return false;
				}
			} else {
				if (CTDevice.mem102.eraseData(80, 16)) {
					return CTDevice.mem102.write(80, newKey);
				} else {
					return false;
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * @param offset
	 *            : 偏移, 以字节为单位
	 * @param len
	 *            : 要写数据的长度
	 * @param buf
	 *            : 要写的数据
	 * @param key
	 *            : 写的密码，如密码为空，无需传递
	 * @return 是否成功 true : 成功; false : 失败
	 * @exception:无异常抛出
	 */
	public static boolean write4442(int offset, int len, byte[] buf, byte[] key) {
		int ret = get4442PwdAttemptCnt();
		if (ret <= 0) {
			return false;
		}

		if (key != null) { // 不为空则需要验证
			if (!verify4442Pwd(key)) {
				return false;
			}
		}

		try {
			if (SLOT == 1) {
				return CTDevice.vMem4442.writeData((byte) offset, buf);
			} else {
				return CTDevice.mem4442.writeData((byte) offset, buf);
			}
		} catch (RemoteException e) {
			return false;
		}

	}

	public static boolean verify4442Pwd(byte[] key) {
		try {
			if (SLOT == 1) {
				// The card is reset before each verify. A failed reset counts as a rejected key,
				// and no key is presented.
				boolean reset = CTDevice.vMem4442.reset();
				if (reset) {
					return CTDevice.vMem4442.verify((byte) 1, key);
				} else {
					return false;
				}
			} else {
				boolean reset = CTDevice.mem4442.reset();
				if (reset) {
					return CTDevice.mem4442.verify((byte) 1, key);
				} else {
					return false;
				}
			}
		} catch (RemoteException e) {
			return false;
		}
	}

	/**
	 * @param oldKey
	 *            : 旧密码，3字节
	 * @param newKey
	 *            : 新密码，3字节
	 * @return 是否成功 true : 成功; false : 失败
	 * @exception:无异常抛出
	 */
	public static boolean change4442Pwd(byte[] oldKey, byte[] newKey) {
		boolean b = false;

		if (get4442PwdAttemptCnt() <= 0) {
			return false;
		}
		// A null oldKey skips verification and goes straight to changePassword.
		if (oldKey != null) { // 不为空则需要验证
			if (!verify4442Pwd(oldKey)) {
				return false;
			}
		}
		try {
			if (SLOT == 1) {
				b = CTDevice.vMem4442.changePassword(newKey);
			} else {
				b = CTDevice.mem4442.changePassword(newKey);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return b;
	}

	public static boolean write24c02(int offset, int len, byte[] buf) {
		try {
			if (SLOT == 1) {
				// Each 8-byte page is copied out of buf before writing, so buf must hold len
				// bytes, and a trailing partial page is not written. The first failed page stops
				// the loop and leaves earlier pages written.
				for (int i = 0; i < len / 8; i++) {
					int off = i * 8;
					byte[] writeData = new byte[8];
					System.arraycopy(buf, off, writeData, 0, 8);
					boolean b = CTDevice.vMemAT24C02.write((byte) 0xA0, (byte) off, writeData);
					if (!b)
						return false;
				}
				return true;
			} else {
				for (int i = 0; i < len / 8; i++) {
					int off = i * 8;
					byte[] writeData = new byte[8];
					System.arraycopy(buf, off, writeData, 0, 8);
					boolean b = CTDevice.memAT24C02.write((byte) 0xA0, (byte) off, writeData);
					if (!b)
						return false;
				}
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static int isRadioFrequency() {
		try {
			CTDevice.rfcard.open();
			CTDevice.rfcard.reset();
			int ret = CTDevice.rfcard.readCardType();
			CTDevice.rfcard.close();
			// The reader's type code maps to Chip codes: 16 gives 8 (M1), 1 or 2 give 7 (CPU).
			// Anything else, or a remote failure, gives -1.
			if (ret == 16) {
				return Chip.CHIP_m1card;
			} else if (ret == 1 || ret == 2) {
				return Chip.CHIP_iccard;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

	public static boolean m1cardattest(int key_type, byte addid, byte[] key, byte[] resetData) throws RemoteException {

		// resetData is a parameter, so this assignment is not visible to the caller, and the reset
		// response never reaches it.
		resetData = CTDevice.m1card.reset();
		if (resetData == null)
			return false;

		int ret = CTDevice.m1card.auth(key_type, addid, key, resetData);
		if (ret == 0)
			return true;
		return false;
	}

	public static boolean readM1card(int addid, byte[] key, Chip chip) {
		byte[] resetData = null;
		byte[] buf = new byte[16];
		try {
			boolean b = m1cardattest(0, (byte) addid, key, resetData);
			if (!b) {
				return false;
			}
			// Four consecutive 16-byte blocks starting at addid are read after one authentication.
			// Any nonzero status ends the read with false.
			for (int i = 0; i < 4; i++) {
				int ret = CTDevice.m1card.readBlock((byte) (addid + i), buf);
				if (ret != 0) {
					return false;
				}
				for (int j = 0; j < buf.length; j++) {
					// Only addid 16 and 20 are stored: 16 fills chip.buf[0..63] and 20 fills
					// chip.buf[64..127]. Blocks read for any other addid are discarded.
					if (addid == 16) {
						chip.buf[i * buf.length + j] = buf[j];
					}
					if (addid == 20) {
						chip.buf[i * buf.length + j + 64] = buf[j];
					}
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean writeM1card(int addid, byte[] key, byte[] buf, int block) {
		byte[] resetData = null;
		try {
			boolean b = m1cardattest(0, (byte) addid, key, resetData);
			if (!b) {
				return false;
			}

			if (block == 3) {
				return true;
			}
			int ret = CTDevice.m1card.writeBlock((byte) addid, buf);

			if (ret == 0) {
				return true;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;

	}

	public static boolean isICCard() {
		try {
			CTDevice.iccard.open();
			boolean ret = (CTDevice.iccard.reset() != null);
			CTDevice.iccard.close();
			return ret;
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static void ICCardCheck() throws Exception {
		int n = CTDevice.iccard.status();
		if (n == 0) {
			throw new Exception("卡状态不正确，请确认卡是否插入正确！");
		}

	}

	@Override
	public byte[] CPUsendAPDU(byte[] APDU) {
		byte[] result = null;
		// Byte 2 of APDU is the command length, and the command starts at byte 3; bytes 0 and 1
		// are not sent. For {a, b, 5, c1..c5}, five bytes go out. The length byte is unsigned
		// (0..255).
		byte[] apdu = new byte[APDU[2] & 0xFF];
		System.arraycopy(APDU, 3, apdu, 0, APDU[2] & 0xFF);
		try {
			result = CTDevice.iccard.send(apdu);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public byte[] RFsendAPDU(byte[] APDU) {
		byte[] result = null;
		byte[] apdu = new byte[APDU[2] & 0xFF];
		System.arraycopy(APDU, 3, apdu, 0, APDU[2] & 0xFF);
		try {
			result = CTDevice.rfcard.send(apdu);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static byte[] asyncSendIccard(byte[] APDU) {
		byte[] result = null;
		byte[] apdu = new byte[APDU[2] & 0xFF];
		System.arraycopy(APDU, 3, apdu, 0, APDU[2] & 0xFF);
		try {
			result = CTDevice.iccard.send(apdu);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public byte[] resetCPUCard() {
		byte[] result = null;
		try {
			result = CTDevice.iccard.reset();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public byte[] resetRFCard() {
		try {
			byte[] rest = CTDevice.rfcard.reset();
			if (rest == null)
				return null;
			// rest[1] bytes are dropped from the front. A 10-byte response with rest[1] == 2
			// yields the 8 bytes from index 2.
			byte[] result = new byte[rest.length - rest[1]];
			System.arraycopy(rest, rest[1], result, 0, result.length);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public byte[] PSAMsendAPDU(byte[] APDU) {
		byte[] result = null;
		byte[] apdu = new byte[APDU[2] & 0xFF];
		System.arraycopy(APDU, 3, apdu, 0, APDU[2] & 0xFF);
		try {
			result = CTDevice.psam1.sendApdu(apdu);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public byte[] resetPSAMCard() {
		byte[] result = null;
		try {
			result = CTDevice.psam1.reset();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return result;
	}

}
