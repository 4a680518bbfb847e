package com.taldalin.hybrid.pos.reader;

import com.taldalin.hybrid.pos.plugin.SlotCard;
import com.taldalin.hybrid.pos.device.ZTDevice;
import com.taldalin.hybrid.util.HexDump;
import com.szzt.sdk.device.card.SmartCardSlotInfo;

/**
 * Reader on slot 0 of ZTDevice. Reading supports chip types 0, 1 and 3, writing supports 0, 1, 3 and
 * 6, and verification passes for any type not listed.
 */
public class ZTChangAnReader implements ICardReader {
    private static int SLOT = 0;
    private static int TIMEOUT = 60000;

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
            if (chip.chipName == Chip.CHIP_4442) {
                return read4442(0,256,chip.buf);
            } else if (chip.chipName == Chip.CHIP_102) {
                if(chip.secret != null){
                    // 2个字节的密码
                    for(int i = 0;i < chip.secret.length();i+=4){
                        if (chip.secret.length() > 4 && get102PwdAttemptCnt() <= 1) return false; // no guess among several keys may use the last attempt
                        String pwd = chip.secret.substring(i,i+4);
                        if(verify102Pwd(HexDump.hexStringToByteArray(pwd))){ // 验证成功
                            // The password that verified replaces chip.secret, so the string then
                            // holds a single password.
                            chip.secret = pwd; // 记住这一次成功的密码
                            // Verification already happened above, so no key is passed. The length
                            // 178 is not forwarded to the reader.
                            return read102(0,178,chip.buf,null);
                        }
                    }
                    return false;
                }else{
                    return read102(0,178,chip.buf,null);
                }
            } else if(chip.chipName == Chip.CHIP_24C02) {
                    return read24C02(0,256,chip.buf);
            } else {
                return false;
            }
        }catch (Exception e){
            return false;
        }
    }

    @Override
    public boolean write(Chip chip, int block, int addr, int length, byte[] value, byte[] secret) {
        if(chip.chipName == Chip.CHIP_102){
            return write102(addr,length,value,secret);
        }else if(chip.chipName == Chip.CHIP_4442){
            return write4442(addr,length,value,secret);
        } else if (chip.chipName == Chip.CHIP_24C02) {
            return write24C02(addr, length, value);
        } else if (chip.chipName == Chip.CHIP_1608) {
            return write1608(block, addr, length, value, secret);
        }
        return false;
    }

    @Override
    public boolean verifyPwd(Chip chip, int block, byte[] secret) {
        if (chip.chipName == Chip.CHIP_102) {
            // Type 0 keys are 2 bytes each; secret length must be even or the last key indexes
            // past the end.
            for (int i = 0; i < secret.length; i += 2) {
                if (secret.length > 2 && get102PwdAttemptCnt() <= 1) return false; // no guess among several keys may use the last attempt
                byte[] key = {secret[i], secret[i + 1]};
                if (verify102Pwd(key)) {
                    return true;
                }
            }
            return false;
        } else if (chip.chipName == Chip.CHIP_4442) {
            // Type 1 keys are 3 bytes each; secret length must be a multiple of 3.
            for (int i = 0; i < secret.length; i += 3) {
                if (secret.length > 3 && get4442PwdAttemptCnt() <= 1) return false; // no guess among several keys may use the last attempt
                byte[] key = {secret[i], secret[i + 1], secret[i + 2]};
                if (ZTChangAnReader.verify4442Pwd(key)) {
                    return true;
                }
            }
            return false;
        } else if (chip.chipName == Chip.CHIP_1608) {
            return ZTChangAnReader.verify1608Pwd(block, secret);
        } else {
            return true; // 不验证
        }
    }

    @Override
    public boolean changePwd(Chip chip, int block, byte[] oldSecret, byte[] newSecret) {
        if (chip.chipName == Chip.CHIP_102) {
            return change102Pwd(oldSecret, newSecret);
        } else if (chip.chipName == Chip.CHIP_4442) {
            return change4442Pwd(oldSecret, newSecret);
        } else if (chip.chipName == Chip.CHIP_1608) {
            return ZTChangAnReader.change1608Pwd(block, oldSecret, newSecret);
        }else{
            return true; // 不验证
        }
    }

    @Override
    public Chip getNvlChip() {
        // 返回卡的类型
        SlotCard sc = ZTDevice.careader.findTheSlotThatHasCardOn();
        // Slot codes -1 and -2 are reported as chips with the same code, and any other negative
        // code is reported as -3.
        if (sc.slot < 0) {
            if(sc.slot == -1){
                return new Chip(Chip.CHIP_UNKNOW);
            }else if(sc.slot == -2){
                return new Chip(Chip.CHIP_ERROR_DOUBLE);
            }else{
                return new Chip(Chip.CHIP_ERROR_WRONG);
            }
        } else {
            // A card with cardType 0 in slot 0 or 1 is reported as chip 9 before the memory card
            // type is probed.
            if ((sc.slot == 1 && sc.cardType == 0) || (sc.slot == 0 && sc.cardType == 0)) {
                return new Chip(Chip.CHIP_RF);
            }
            // Codes 0x04, 0x01, 0x06 and 0x03 map to chips 0, 1, 6 and 3. Anything else, including
            // -1 from a failed probe, yields null.
            int ct = ZTChangAnReader.getCardType();
            if (ct == 0x04) {
                return new Chip(Chip.CHIP_102); // 102
            }else if(ct == 0x01){
                return new Chip(Chip.CHIP_4442); // 4442
            } else if (ct == 0x06) {
                return new Chip(Chip.CHIP_1608); // 1608
            } else if(ct == 0x03){
                return new Chip(Chip.CHIP_24C02); // 24C02
            }
        }
        return null; // 不支持的卡
    }

    @Override
    public boolean hasCard() {
        // Opens and powers the slot and leaves it open; the open result is not checked here.
        openReader();
        boolean hascard = false;
        int res = ZTDevice.nativeReader.queryPresence(ZTChangAnReader.SLOT);
        if(res > 0){
            hascard = true;
        }
        return hascard;
    }

    /**
     * 打开读卡器
     *
     * @return
     */
    public static boolean openReader() {
        // Only a negative open result is failure. The powerOn result and its 4-byte buffer are not
        // inspected.
        int ret = ZTDevice.nativeReader.open(ZTChangAnReader.SLOT, null);
        if (ret < 0) return false;
        byte[] buf = new byte[4];
        ZTDevice.nativeReader.powerOn(ZTChangAnReader.SLOT, buf);
        return true;
    }

    /**
     * 关闭读卡器
     *
     * @return
     */
    public static boolean closeReader() {
        ZTDevice.nativeReader.powerOff(ZTChangAnReader.SLOT);
        return ZTDevice.nativeReader.close(ZTChangAnReader.SLOT) >= 0;
    }

    /**
     * 获取卡片类型
     *
     * @return
     */
    public static int getCardType() {
        int cardType = -1;
        // After a successful open, the finally block closes the reader on every path, including
        // exceptions, so this call never leaves it open.
        if (ZTChangAnReader.openReader() == false) {
            return cardType;
        }
        try {
            SmartCardSlotInfo slot = new SmartCardSlotInfo();
            slot.power = 0x02;    //没有检测到卡，不会自动上电的

            ZTDevice.nativeReader.setSlotInfo(ZTChangAnReader.SLOT, slot);
            int ret = ZTDevice.nativeReader.queryPresence(ZTChangAnReader.SLOT);
            if (ret > 0) {
                // Waits up to TIMEOUT (60000 ms), and only when presence was reported. A result of
                // 0 means the card is ready to be typed.
                ret = ZTDevice.nativeReader.waitForCard(ZTChangAnReader.SLOT, ZTChangAnReader.TIMEOUT);
                if (ret == 0) {
                    cardType = ZTDevice.nativeReader.getCardType(ZTChangAnReader.SLOT);
                }
            }
        } catch (Exception ex) {
            // 出错时返回 -1
        } finally {
            ZTChangAnReader.closeReader();
        }
        return cardType;
    }

    /**
     * 验证4442密码
     * 注意数组长度是3
     *
     * @param key
     * @return
     */
    public static boolean verify4442Pwd(byte[] key) {
        int ret = ZTDevice.nativeReader.verify(ZTChangAnReader.SLOT, key, 0x12);
        return ret == 0;
    }

    /**
     * 修改4442密码
     *
     * @param oldKey
     * @param newKey
     * @return
     */
    public static boolean change4442Pwd(byte[] oldKey, byte[] newKey) {
        // Aborts when no attempts remain or the counter cannot be read (-1), so no verify is tried
        // on an exhausted counter.
        if (ZTChangAnReader.get4442PwdAttemptCnt() <= 0)
            return false;
        if (oldKey != null) {
            if (ZTChangAnReader.verify4442Pwd(oldKey) == false)
                return false;
        }
        int ret = ZTDevice.nativeReader.write(ZTChangAnReader.SLOT, 0x02, 0x01, newKey);
        return ret == 0;
    }

    /**
     * 获取4442密码尝试次数
     *
     * @return
     */
    public static int get4442PwdAttemptCnt() {
        byte[] count = new byte[1];
        int ret = ZTDevice.nativeReader.read(ZTChangAnReader.SLOT, 0x02, 0x00, count);
        if (ret > 0) {
            // The count is the number of set low bits: 0x07 gives 3; 0x06, 0x05 and 0x03 give 2;
            // 0x04, 0x02 and 0x01 give 1; 0 gives 0. A read result of 0 or less gives -1.
            if ((count[0] & 0x07) == 0x07)
                return 0x03;
            if (Integer.bitCount(count[0] & 0x07) == 2)
                return 0x02;
            if ((count[0] & 0x07) != 0)
                return 0x01;
            return 0x00;
        }
        return -1;
    }

    /**
     * 读取4442数据,注意分配数组大小必须大于 len+offset
     * 读取4442需要设备物理锁开启
     *
     * @param offset
     * @param len
     * @param buf
     * @return
     */
    public static boolean read4442(int offset, int len, byte[] buf) {
        if (ZTChangAnReader.get4442PwdAttemptCnt() <= 0)
            return false;
        ZTDevice.nativeReader.lock(ZTChangAnReader.SLOT);
        int ret = ZTDevice.nativeReader.read(ZTChangAnReader.SLOT, 0x00, offset, buf);
        return ret >= 0;
    }

    /**
     * 写4442卡，注意如果设置了密码，必须验证
     *
     * @param offset
     * @param len
     * @param buf
     * @param key
     * @return
     */
    public static boolean write4442(int offset, int len, byte[] buf, byte[] key) {
        if (ZTChangAnReader.get4442PwdAttemptCnt() <= 0)
            return false;
        if (key != null) {
            if (ZTChangAnReader.verify4442Pwd(key) == false)
                return false;
        }
        int ret = ZTDevice.nativeReader.write(ZTChangAnReader.SLOT, 0x00, offset, buf);
        return ret >= 0;
    }

    /**
     * 读24C02卡
     *
     * @param offset
     * @param len
     * @param buf
     * @return
     */
    public static boolean read24C02(int offset, int len, byte[] buf) {
        int ret = ZTDevice.nativeReader.read(ZTChangAnReader.SLOT, 0x00, offset, buf);
        return ret >= 0;
    }

    /**
     * 写24C02卡
     *
     * @param offset
     * @param len
     * @param buf
     * @return
     */
    public static boolean write24C02(int offset, int len, byte[] buf) {
        int ret = ZTDevice.nativeReader.write(ZTChangAnReader.SLOT, 0x00, offset, buf);
        return ret >= 0;
    }


    /**
     * 验证102密码
     * 注意数组长度是2
     *
     * @param key
     * @return
     */
    public static boolean verify102Pwd(byte[] key) {
        int ret = ZTDevice.nativeReader.verify(ZTChangAnReader.SLOT, key, 0x12);
        return ret == 0;
    }

    /***
     * 修改102密码
     * @param oldKey
     * @param newKey
     * @return
     */
    public static boolean change102Pwd(byte[] oldKey, byte[] newKey) {
        if (ZTChangAnReader.get102PwdAttemptCnt() <= 0)
            return false;
        if (oldKey != null) {
            if (ZTChangAnReader.verify102Pwd(oldKey) == false)
                return false;
        }
        int ret = ZTDevice.nativeReader.write(ZTChangAnReader.SLOT, 0x00, 80, newKey);
        return ret == 0;
    }

    /**
     * 获取102密码重试剩余次数
     *
     * @return
     */
    public static int get102PwdAttemptCnt() {
        byte[] count = new byte[4];
        int ret = ZTDevice.nativeReader.read(ZTChangAnReader.SLOT, 0x00, 0x0c, count);
        if (ret > 0) {
            // The count sits in the high nibble of the first byte read from 0x0c. 0xF gives 4, 0x7
            // gives 3, 0x3 gives 2, 0x1 gives 1, and anything else gives 0. For example, 0x7A
            // gives 3.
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
     * 读102卡数据
     *
     * @param offset
     * @param len
     * @param buf
     * @param key
     * @return
     */
    public static boolean read102(int offset, int len, byte[] buf, byte[] key) {

        int ret = ZTChangAnReader.get102PwdAttemptCnt();

        if (ret <= 0)
            return false;

        if (key != null) {
            if (ZTChangAnReader.verify102Pwd(key) == false)
                return false;
        }
        // offset is multiplied by 8 before the read. For example, offset 10 becomes address 80,
        // the address change102Pwd writes the new key to.
        ret = ZTDevice.nativeReader.read(ZTChangAnReader.SLOT, 0x00, offset * 8, buf);
        return ret >= 0;
    }

    /**
     * 写
     *
     * @param offset
     * @param len
     * @param buf
     * @param key
     * @return
     */
    public static boolean write102(int offset, int len, byte[] buf, byte[] key) {

        if (ZTChangAnReader.get102PwdAttemptCnt() <= 0)
            return false;

        if (key != null) {
            if (ZTChangAnReader.verify102Pwd(key) == false)
                return false;
        }
        int ret = ZTDevice.nativeReader.write(ZTChangAnReader.SLOT, 0x00, offset * 8, buf);
        return ret >= 0;
    }

    /**
     * 读1608卡数据
     *
     * @param block
     * @param addr
     * @param len
     * @param data
     * @param secret
     * @return
     */
    public static boolean read1608(int block, int addr, int len, byte[] data, byte[] secret) {
        int area = block + 4 - 8;
        int ret = ZTDevice.nativeReader.verify(ZTChangAnReader.SLOT, secret, block);    //认证ABCD四区密码
        if (ret != 0) {
            return false;
        }
        ret = ZTDevice.nativeReader.read(ZTChangAnReader.SLOT, area, addr, data);
        return ret >= 0;
    }

    /**
     * 写1608卡数据
     *
     * @param block
     * @param addr
     * @param len
     * @param data
     * @param secret
     * @return
     */
    public static boolean write1608(int block, int addr, int len, byte[] data, byte[] secret) {
        if (ZTChangAnReader.get1608PwdAttemptCnt(block) <= 0)
            return false;
        // Write area is block + 4, so block 0 writes area 4.
        int area = block + 4;
        int ret = ZTDevice.nativeReader.verify(ZTChangAnReader.SLOT, secret, block);    //认证ABCD四区密码
        if (ret != 0) {
            return false;
        }
        ret = ZTDevice.nativeReader.write(ZTChangAnReader.SLOT, area, addr, data);
        return ret >= 0;
    }

    /**
     * 获取1608密码重试次数
     *
     * @param block
     * @return
     */
    public static int get1608PwdAttemptCnt(int block) {
        byte[] count = new byte[1];
        // Blocks 0 to 7 use block*8+64 (block 2 gives 80). Higher blocks use (block-8)*8+68 (block
        // 9 gives 76). A failed read gives 0, which makes write1608 refuse.
        int address = (block > 7 ? (block - 8) * 8 + 68 : block * 8 + 64);
        int ret = ZTDevice.nativeReader.read(ZTChangAnReader.SLOT, 0x03, address, count);
        if (ret > 0) {
            return count[0] & 0xFF;
        } else {
            return 0;
        }
    }

    /**
     * 1608密码验证
     *
     * @param block
     * @param secret
     * @return
     */
    public static boolean verify1608Pwd(int block, byte[] secret) {
        int ret = ZTDevice.nativeReader.verify(ZTChangAnReader.SLOT, secret, block);
        return ret == 0;
    }

    public static boolean change1608Pwd(int block, byte[] oldSecret, byte[] newSecret) {
        if (oldSecret != null) {
            int ret = ZTDevice.nativeReader.verify(ZTChangAnReader.SLOT, oldSecret, block);    //认证ABCD四区密码
            if (ret != 0) {
                return false;
            }
        }
        // The key address is one past the counter address from get1608PwdAttemptCnt. For example,
        // block 1 gives 73.
        int address = block > 7 ? (block - 8) * 8 + 69 : block * 8 + 65;
        int ret = ZTDevice.nativeReader.write(ZTChangAnReader.SLOT, 3, address, newSecret);
        return ret >= 0;
    }

    @Override
    public byte[] resetCPUCard() {
        // Returns 8 zero bytes without touching the reader. The PSAM calls do the same, and the RF
        // calls return an empty array.
        byte [] data = new byte[8];
        return data;
    }

    @Override
    public byte[] resetRFCard() {
        return new byte[0];
    }

    @Override
    public byte[] resetPSAMCard() {

        byte [] data = new byte[8];
        return data;
    }

    @Override
    public byte[] CPUsendAPDU(byte[] apdu) {
        byte [] data = new byte[8];
        return data;
    }

    @Override
    public byte[] RFsendAPDU(byte[] apdu) {
        return new byte[0];
    }

    @Override
    public byte[] PSAMsendAPDU(byte[] apdu) {
        byte [] data = new byte[8];
        return data;
    }
}
