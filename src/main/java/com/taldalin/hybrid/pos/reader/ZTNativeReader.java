package com.taldalin.hybrid.pos.reader;

import com.taldalin.hybrid.pos.device.ZTDevice;
import com.taldalin.hybrid.pos.plugin.SlotCard;
import com.taldalin.hybrid.util.HexDump;
import com.szzt.sdk.device.card.SmartCardSlotInfo;

/**
 * 证通设备默认读卡器，使用 ZTDevice.nativeReader 的 0 号卡槽
 */
public class ZTNativeReader implements ICardReader {
    private static int SLOT = 0;
    private static int TIMEOUT = 60000;
    private static int cardMod = 0;

    @Override
    public boolean openDevice(Chip chip) {
        return openReader();
    }

    @Override
    public boolean closeDevice(Chip chip) {
        return closeReader();
    }

    @Override
    public boolean read(Chip chip) {
        try {
            if (chip.chipName == 1) {
                return read4442(0, 256, chip.buf);
            } else if (chip.chipName == 0) {
                if (chip.secret != null) {
                    // 2个字节的密码
                    for (int i = 0; i < chip.secret.length(); i += 4) {
                        String pwd = chip.secret.substring(i, i + 4);
                        if (verify102Pwd(HexDump.hexStringToByteArray(pwd))) { // 验证成功
                            chip.secret = pwd; // 记住这一次成功的密码
                            return read102(0, 178, chip.buf, null);
                        }
                    }
                    return false;
                } else {
                    return read102(0, 178, chip.buf, null);
                }
            } else if (chip.chipName == 3) {
                return read24C02(0, 256, chip.buf);
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean write(Chip chip, int block, int addr, int length, byte[] value, byte[] secret) {
        if (chip.chipName == 0) {
            return write102(addr, length, value, secret);
        } else if (chip.chipName == 1) {
            return write4442(addr, length, value, secret);
        } else if (chip.chipName == 6) {
            return write1608(block, addr, length, value, secret);
        } else if (chip.chipName == 3) {
            return write24C02(addr, length, value);
        }
        return false;
    }

    @Override
    public boolean verifyPwd(Chip chip, int block, byte[] secret) {
        if (chip.chipName == 0) {
            for (int i = 0; i < secret.length; i += 2) {
                byte[] key = {secret[i], secret[i + 1]};
                if (verify102Pwd(key)) {
                    return true;
                }
            }
            return false;
        } else if (chip.chipName == 1) {
            for (int i = 0; i < secret.length; i += 3) {
                byte[] key = {secret[i], secret[i + 1], secret[i + 2]};
                if (verify4442Pwd(key)) {
                    return true;
                }
            }
            return false;
        } else if (chip.chipName == 6) {
            return verify1608Pwd(block, secret);
        } else {
            return true; // 不验证
        }
    }

    @Override
    public boolean changePwd(Chip chip, int block, byte[] oldSecret, byte[] newSecret) {
        if (chip.chipName == 0) {
            return change102Pwd(oldSecret, newSecret);
        } else if (chip.chipName == 1) {
            return change4442Pwd(oldSecret, newSecret);
        } else if (chip.chipName == 6) {
            return change1608Pwd(block, oldSecret, newSecret);
        } else {
            return true; // 不验证
        }
    }

    @Override
    public Chip getNvlChip() {
        // 返回卡的类型
        SlotCard sc = ZTDevice.careader.findTheSlotThatHasCardOn();
        if (sc.slot < 0) {
            if (sc.slot == -1) {
                return new Chip(-1);
            } else if (sc.slot == -2) {
                return new Chip(-2);
            } else {
                return new Chip(-3);
            }
        } else {
            if ((sc.slot == 1 && sc.cardType == 0) || (sc.slot == 0 && sc.cardType == 0)) {
                return new Chip(9);
            }
            int ct = getCardType();
            if (ct == 0x04) {
                return new Chip(0); // 102
            } else if (ct == 0x01) {
                return new Chip(1); // 4442
            } else if (ct == 0x06) {
                return new Chip(6); // 1608
            } else if (ct == 0x03) {
                return new Chip(3); // 24C02
            }
        }
        return null; // 不支持的卡
    }

    @Override
    public boolean hasCard() {
        openReader();
        return ZTDevice.nativeReader.queryPresence(SLOT) > 0;
    }

    /**
     * 设置卡模式
     *
     * @param mode
     */
    public static void setCardMod(int mode) {
        cardMod = mode;
    }

    /**
     * 打开读卡器
     *
     * @return
     */
    public static boolean openReader() {
        int ret = ZTDevice.nativeReader.open(SLOT, null);
        if (ret < 0) return false;
        byte[] buf = new byte[4];
        ZTDevice.nativeReader.powerOn(SLOT, buf);
        return true;
    }

    /**
     * 关闭读卡器
     *
     * @return
     */
    public static boolean closeReader() {
        ZTDevice.nativeReader.powerOff(SLOT);
        return ZTDevice.nativeReader.close(SLOT) >= 0;
    }

    /**
     * 获取卡片类型
     *
     * @return 出错时返回 -1
     */
    public static int getCardType() {
        int cardType = -1;
        if (!openReader()) {
            return cardType;
        }
        try {
            SmartCardSlotInfo slot = new SmartCardSlotInfo();
            slot.power = 0x02;    //没有检测到卡，不会自动上电的
            ZTDevice.nativeReader.setSlotInfo(SLOT, slot);
            int ret = ZTDevice.nativeReader.queryPresence(SLOT);
            if (ret > 0) {
                ret = ZTDevice.nativeReader.waitForCard(SLOT, TIMEOUT);
                if (ret == 0) {
                    cardType = ZTDevice.nativeReader.getCardType(SLOT);
                }
            }
        } catch (Exception ex) {
            // 出错时返回 -1
        } finally {
            closeReader();
        }
        return cardType;
    }

    /**
     * 验证4442密码，数组长度是3
     */
    public static boolean verify4442Pwd(byte[] key) {
        return ZTDevice.nativeReader.verify(SLOT, key, 0x12) == 0;
    }

    /**
     * 修改4442密码
     */
    public static boolean change4442Pwd(byte[] oldKey, byte[] newKey) {
        if (get4442PwdAttemptCnt() <= 0)
            return false;
        if (oldKey != null) {
            if (!verify4442Pwd(oldKey))
                return false;
        }
        return ZTDevice.nativeReader.write(SLOT, 0x02, 0x01, newKey) == 0;
    }

    /**
     * 获取4442密码尝试次数
     */
    public static int get4442PwdAttemptCnt() {
        byte[] count = new byte[1];
        int ret = ZTDevice.nativeReader.read(SLOT, 0x02, 0x00, count);
        if (ret > 0) {
            if ((count[0] & 0x07) == 0x07)
                return 0x03;
            if ((count[0] & 0x06) == 0x06)
                return 0x02;
            if ((count[0] & 0x04) == 0x04)
                return 0x01;
            return 0x00;
        }
        return -1;
    }

    /**
     * 读取4442数据,注意分配数组大小必须大于 len+offset
     */
    public static boolean read4442(int offset, int len, byte[] buf) {
        if (get4442PwdAttemptCnt() <= 0)
            return false;
        ZTDevice.nativeReader.lock(SLOT);
        return ZTDevice.nativeReader.read(SLOT, 0x00, offset, buf) >= 0;
    }

    /**
     * 写4442卡，如果设置了密码，必须验证
     */
    public static boolean write4442(int offset, int len, byte[] buf, byte[] key) {
        if (get4442PwdAttemptCnt() <= 0)
            return false;
        if (key != null) {
            if (!verify4442Pwd(key))
                return false;
        }
        return ZTDevice.nativeReader.write(SLOT, 0x00, offset, buf) >= 0;
    }

    /**
     * 读24C02卡
     */
    public static boolean read24C02(int offset, int len, byte[] buf) {
        return ZTDevice.nativeReader.read(SLOT, 0x00, offset, buf) >= 0;
    }

    /**
     * 写24C02卡
     */
    public static boolean write24C02(int offset, int len, byte[] buf) {
        return ZTDevice.nativeReader.write(SLOT, 0x00, offset, buf) >= 0;
    }

    /**
     * 验证102密码，数组长度是2
     */
    public static boolean verify102Pwd(byte[] key) {
        return ZTDevice.nativeReader.verify(SLOT, key, 0x12) == 0;
    }

    /**
     * 修改102密码
     */
    public static boolean change102Pwd(byte[] oldKey, byte[] newKey) {
        if (get102PwdAttemptCnt() <= 0)
            return false;
        if (oldKey != null) {
            if (!verify102Pwd(oldKey))
                return false;
        }
        return ZTDevice.nativeReader.write(SLOT, 0x00, 80, newKey) == 0;
    }

    /**
     * 获取102密码重试剩余次数
     */
    public static int get102PwdAttemptCnt() {
        byte[] count = new byte[4];
        int ret = ZTDevice.nativeReader.read(SLOT, 0x00, 0x0c, count);
        if (ret > 0) {
            if ((count[0] & 0xf0) == 0xf0)
                return 0x04;
            if ((count[0] & 0xf0) == 0x70)
                return 0x03;
            if ((count[0] & 0xf0) == 0x30)
                return 0x02;
            if ((count[0] & 0xf0) == 0x10)
                return 0x01;
            return 0x00;
        }
        return -1;
    }

    /**
     * 读102卡数据，key 为 null 时不验证
     */
    public static boolean read102(int offset, int len, byte[] buf, byte[] key) {
        if (get102PwdAttemptCnt() <= 0)
            return false;
        if (key != null) {
            if (!verify102Pwd(key))
                return false;
        }
        return ZTDevice.nativeReader.read(SLOT, 0x00, offset * 8, buf) >= 0;
    }

    /**
     * 写102卡数据
     */
    public static boolean write102(int offset, int len, byte[] buf, byte[] key) {
        if (get102PwdAttemptCnt() <= 0)
            return false;
        if (key != null) {
            if (!verify102Pwd(key))
                return false;
        }
        return ZTDevice.nativeReader.write(SLOT, 0x00, offset * 8, buf) >= 0;
    }

    /**
     * 读1608卡数据，不验证密码
     */
    public static boolean read1608(int block, int addr, int len, byte[] data) {
        int area = block + 4 - 8;
        return ZTDevice.nativeReader.read(SLOT, area, addr, data) >= 0;
    }

    /**
     * 写1608卡数据
     */
    public static boolean write1608(int block, int addr, int len, byte[] data, byte[] secret) {
        if (get1608PwdAttemptCnt(block) <= 0)
            return false;
        int area = block + 4;
        if (ZTDevice.nativeReader.verify(SLOT, secret, block) != 0) {    //认证ABCD四区密码
            return false;
        }
        return ZTDevice.nativeReader.write(SLOT, area, addr, data) >= 0;
    }

    /**
     * 获取1608密码重试次数
     */
    public static int get1608PwdAttemptCnt(int block) {
        byte[] count = new byte[1];
        int address = (block > 7 ? (block - 8) * 8 + 68 : block * 8 + 64);
        int ret = ZTDevice.nativeReader.read(SLOT, 0x03, address, count);
        if (ret > 0) {
            return (int) count[0];
        } else {
            return 0;
        }
    }

    /**
     * 1608密码验证
     */
    public static boolean verify1608Pwd(int block, byte[] secret) {
        return ZTDevice.nativeReader.verify(SLOT, secret, block) == 0;
    }

    /**
     * 修改1608密码
     */
    public static boolean change1608Pwd(int block, byte[] oldSecret, byte[] newSecret) {
        if (oldSecret != null) {
            if (ZTDevice.nativeReader.verify(SLOT, oldSecret, block) != 0) {    //认证ABCD四区密码
                return false;
            }
        }
        int address = block > 7 ? (block - 8) * 8 + 69 : block * 8 + 65;
        return ZTDevice.nativeReader.write(SLOT, 3, address, newSecret) >= 0;
    }

    @Override
    public byte[] resetCPUCard() {
        return new byte[8];
    }

    @Override
    public byte[] resetRFCard() {
        return new byte[0];
    }

    @Override
    public byte[] resetPSAMCard() {
        return new byte[8];
    }

    @Override
    public byte[] CPUsendAPDU(byte[] apdu) {
        return new byte[8];
    }

    @Override
    public byte[] RFsendAPDU(byte[] apdu) {
        return new byte[0];
    }

    @Override
    public byte[] PSAMsendAPDU(byte[] apdu) {
        return new byte[8];
    }
}
