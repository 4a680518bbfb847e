/*
 * Adapts a card-reader SDK, reached through static readers held by CTDevice, to the ICardReader
 * interface. It covers AT102, AT4442, AT24C02 and 1608 memory cards, M1 cards, contact CPU cards,
 * RF cards and a PSAM card. Interface methods such as read, write, verifyPwd and changePwd switch
 * on chip.chipName and hand off to static helpers. Each helper uses the vMem* readers when the
 * shared SLOT field is 1 and the mem* readers otherwise. SLOT is set from the "SLOT" preference
 * only inside openReader, hasCard and getCardType, so one of those must run first for the slot to
 * take effect. AT102 and AT4442 access checks the remaining password attempts and, where a key is
 * passed, verifies it before touching data.
 */
package com.taldalin.hybrid.pos.reader;

import android.os.RemoteException;

import com.taldalin.hybrid.activity.MainActivity;
import com.taldalin.hybrid.pos.device.CTDevice;
import com.taldalin.hybrid.pos.plugin.SlotCard;
import com.taldalin.hybrid.util.CommUtil;
import com.taldalin.hybrid.util.HexDump;

/**
 * 国都长安设备SDK接口
 */
public class CTChangAnReader implements ICardReader{
    /**
     * Selects the reader set used by every helper: 1 picks the vMem* readers, any other value the
     * mem* readers. It starts at 0, and the code here only ever assigns 1 to it, read from the
     * "SLOT" preference, so once set it stays 1.
     */
    private static int SLOT = 0;//0：卡托内;1:卡托外
    private static int TIMEOUT = 60*1000;


    /**
     * 打开读卡器
     *
     * @param chip
     */
    @Override
    public boolean openDevice(Chip chip) {
        // openReader also refreshes SLOT from preferences before opening anything.
        return openReader(chip);
    }

    /**
     * 关闭读卡器
     *
     * @param chip
     */
    @Override
    public boolean closeDevice(Chip chip) {
        // closeReader does not read the preference, so it closes readers of whichever slot was
        // last selected.
        return closeReader(chip);
    }

    /**
     * 读卡
     *
     * @param chip
     */
    @Override
    public boolean read(Chip chip) {
        try {
            CardAgent.log("StartReadCard-chipName:" + chip.chipName);
            if (chip.chipName == Chip.CHIP_4442) {//AT4442
                // read4442 asks the SDK for len - 1 bytes and then forces buf[255] to 0xFF, so
                // chip.buf needs at least 256 bytes.
                return read4442(0, 256, chip.buf);
            } else if (chip.chipName == Chip.CHIP_102) {//AT102
                // chip.secret is a hex string of back-to-back 2-byte keys, 4 hex characters each,
                // tried in order; e.g. "AB12CD34" tries AB12, then CD34. A length not divisible by
                // 4 makes substring throw, which the outer catch logs and turns into false.
                if (chip.secret != null) {
                    //循环测试密码读卡
                    for (int i = 0; i < chip.secret.length(); i += 4) {
                        if (chip.secret.length() > 4 && get102PwdAttemptCnt() <= 1) return false; // no guess among several keys may use the last attempt
                        String pwd = chip.secret.substring(i, i + 4);
                        if (verify102Pwd(HexDump.hexStringToByteArray(pwd))) {
                            // Keeps only the matching key in chip.secret. If no key matches, the
                            // loop ends and control reaches the final return false.
                            chip.secret = pwd;//直接赋值
                            // read102 verifies this key again before reading, and scales both the
                            // offset 0 and the length 178 by 8.
                            return read102(0, 178, chip.buf,HexDump.hexStringToByteArray(pwd));
                        }
                    }
                } else {
                    // With no secret, read102 skips key verification but still refuses when the
                    // attempt counter reads 0 or cannot be read.
                    return read102(0, 178, chip.buf,null);
                }
            } else if (chip.chipName == Chip.CHIP_24C02) {//AT24C02
                // read24C02 fills chip.buf in 8-byte chunks and reports success only if chip.buf
                // is exactly 256 bytes long.
                return read24C02(0, 256, chip.buf);
            } else if (chip.chipName == Chip.CHIP_1608) {//AT4416
                if (chip.secret != null) {//用户区
                    // The split list holds two entries per area, at index 2*area and 2*area+1.
                    // Type 0 picks the odd one, so area 2 uses kmms[5]. That entry may chain
                    // several 6-hex-character (3-byte) keys, which are tried in turn.
                    String[] kmms = chip.secret.split("\\|");//用户卡的密码
                    String area2WritePwd = get1608AreaPwd(2,0,kmms);
                    for (int i = 0; i < area2WritePwd.length(); i += 6) {
                        String pwd = area2WritePwd.substring(i, i + 6);
                        // Verifies with type 1 and reads 256 bytes on the first accepted key.
                        // read1608 places area 2 data at buf offset 384, so chip.buf needs at
                        // least 640 bytes. If no key passes, control falls to return false.
                        if (verify1608Pwd((byte)2,(byte)1, HexDump.hexStringToByteArray(pwd))) {
                            return read1608(2, 0, 256, chip.buf);
                        }
                    }
                }else if (chip.secret_1608 != null) {
                    // Same scheme for area 7: type 0 gives index (7+1)*2-1 = 15, and read1608
                    // copies the 256 bytes to buf offset 128.
                    String[] kmms = chip.secret_1608.split("\\|");
                    String area2WritePwd = get1608AreaPwd(7,0,kmms);
                    for (int i = 0; i < area2WritePwd.length(); i += 6) {
                        String pwd = area2WritePwd.substring(i, i + 6);
                        if (verify1608Pwd((byte)7,(byte)1, HexDump.hexStringToByteArray(pwd))) {
                            return read1608(7, 0, 256, chip.buf);
                        }
                    }
                }else{
                    // With neither secret set, only the 128 bytes of area 8 are read, with no
                    // password verification.
                    return read1608Config(8, 0, 128, chip.buf);
                }
            } else if (chip.chipName == Chip.CHIP_m1card) {//M1
                if (chip.secret != null) {
                    String[] kmms = chip.secret.split("\\|");//用户卡的密码
                    // The M1 key is always the sixth "|"-separated entry. A list with fewer
                    // entries throws, and the catch below returns false.
                    String pwd = kmms[5];
                    byte[] key = HexDump.hexStringToByteArray(pwd);
                    return readM1card(chip.addid, key, chip);
                }else {
                    // Without a secret, authentication uses six 0xFF bytes, the same key write
                    // falls back to.
                    byte[] key = {(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF};
                    return readM1card(chip.addid, key, chip);
                }
            } else if (chip.chipName == Chip.CHIP_iccard) {//CPU卡
                // For CPU cards, success only means the card answered a reset; chip.buf is not
                // filled.
                return resetCPUCard() != null;
            }
        }catch (Exception e) {
            // Any exception ends here and the method returns false, including index and hex-parse
            // errors from the secret handling above.
            CardAgent.log("ReadCardExcep:" + e.getMessage());
        }
        return false;
    }

    /**
     * 写卡
     *
     * @param chip
     * @param block  写操作块
     * @param offset 偏移量
     * @param len
     * @param buf
     * @param secret 如果有保密修改，那么secret值不为空，
     *               否则为空就是不需要保密设置（普通卡）
     */
    @Override
    public boolean write(Chip chip, int block, int offset, int len, byte[] buf, byte[] secret) {
        if (chip.chipName == Chip.CHIP_102) {
            // The secret argument is not passed on, so write102 skips key verification and only
            // requires a counter above 0. It scales offset and len by 8.
            return write102(offset,len,buf,null);
        } else if (chip.chipName == Chip.CHIP_4442) {
            // A non-null secret is verified as a 3-byte AT4442 key before writeData runs.
            return write4442(offset,len,buf,secret);
        } else if (chip.chipName == Chip.CHIP_24C02) {
            return write24c02(offset, len, buf);
        }else if(chip.chipName == Chip.CHIP_1608){
            // block is used as the 1608 area and the key is verified as type 0, as in verifyPwd,
            // whereas read verifies type 1. A failed check falls through to return false.
            if (verify1608Pwd((byte)block,(byte)0,secret)) {//校验密码
                return write1608(block,offset,buf);
            }
        } else if (chip.chipName == Chip.CHIP_m1card) {//M1
            byte[] key = {(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF};//默认密码
            String pwd = "";
            // With no secret, the default key in hex plus "|" is used. chip.secret stays null, so
            // later calls on the same chip use the default key too.
            if (chip.secret == null) {//默认密码设置
                String defaultSecret = HexDump.toHexString(key)+"|";
                String[] kmms = defaultSecret.split("\\|");//用户卡的密码
                pwd = kmms[0];
            }else{
                String[] kmms = chip.secret.split("\\|");//用户卡的密码
                // offset is reused as an index into the "|"-separated key list, so it must be
                // below the number of entries.
                pwd = kmms[offset];
            }
            if (block == 3) {
                return true;//写密码是不写的,此处需返回true
            }else if(block == 4){
                // Only block 4 writes, and the data goes to block chip.addid, not to block 4. Any
                // block other than 3 or 4 returns false.
                key = HexDump.hexStringToByteArray(pwd);
                if (writeM1card(chip.addid,key, buf,block)) {
                    return true;
                }
            }
        } else if (chip.chipName == Chip.CHIP_iccard) {//CPU卡
            // buf must be framed as CPUsendAPDU expects: buf[2] is the payload length and the
            // payload starts at index 3. Any non-null response counts as success; its contents are
            // not checked.
            if (CPUsendAPDU(buf) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * 读密码校验
     *
     * @param chip
     * @param secret 如果有保密修改，那么secret值不为空，否则为空就是不需要保密设置（普通卡）
     * @param block  读操作块
     */
    @Override
    public boolean verifyPwd(Chip chip, int block, byte[] secret) {
        if (chip.chipName == Chip.CHIP_102) {//AT102
            // secret holds consecutive 2-byte keys tried in order. Its length must be even, since
            // an odd trailing byte makes secret[i + 1] run past the end and throw. A null secret
            // throws as well.
            for (int i = 0; i < secret.length; i += 2) {
                if (secret.length > 2 && get102PwdAttemptCnt() <= 1) return false; // no guess among several keys may use the last attempt
                if (verify102Pwd(new byte[]{secret[i], secret[i + 1]})) {
                    return true;
                }
            }
        } else if (chip.chipName == Chip.CHIP_4442) {//AT4442
            // Same pattern with 3-byte keys, so the length must be a multiple of 3; e.g. 6 bytes
            // tries bytes 0-2, then 3-5.
            for (int i = 0; i < secret.length; i += 3) {
                if (secret.length > 3 && get4442PwdAttemptCnt() <= 1) return false; // no guess among several keys may use the last attempt
                if (verify4442Pwd(new byte[]{secret[i], secret[i + 1], secret[i + 2]})) {
                    return true;
                }
            }
        } else if (chip.chipName == Chip.CHIP_1608) {//AT4416
            // block is passed as the 1608 area, and the type 0 key gets a single attempt.
            return verify1608Pwd((byte) block, (byte) 0x00, secret);
        } else{//其他卡暂无密码校验
            return true;
        }
        return false;
    }

    /**
     * 修改密码
     *
     * @param chip
     * @param block
     * @param oldSecret
     * @param newSecret
     * @return
     */
    @Override
    public boolean changePwd(Chip chip, int block, byte[] oldSecret, byte[] newSecret) {
        if (chip.chipName == Chip.CHIP_102) {//AT102
            // A null oldSecret makes change102Pwd skip verifying the current key.
            return change102Pwd(oldSecret,newSecret);
        } else if (chip.chipName == Chip.CHIP_4442) {//AT4442
            return change4442Pwd(oldSecret,newSecret);
        } else if (chip.chipName == Chip.CHIP_1608) {//AT4416
            // Password change is not offered for 1608 cards and reports failure, while card types
            // without passwords report success.
            return false;
        } else {//其他卡暂无修改密码
            return true;
        }
    }

    /**
     * 查找插槽上的卡，判断类型
     *
     * @return 卡类型,(0AT102,1AT4442,3AT24C02,
     * 6AT4416,7-CPU,9-RF卡)，slot小于0时返回slot值(-1为无)，无法识别时返回null
     */
    @Override
    public Chip getNvlChip() {

        // Asks the SDK which slot holds a card. The answer carries a slot number and a cardType
        // code, mapped below.
        SlotCard sc = CTDevice.careader.findTheSlotThatHasCardOn();
        // Negative slots become error chips: -1 means none, -2 double, and any other negative
        // value a wrong card.
        if (sc.slot < 0) {
            if (sc.slot == -1) {
                return new Chip(Chip.CHIP_UNKNOW);
            } else if (sc.slot == -2) {
                return new Chip(Chip.CHIP_ERROR_DOUBLE);
            } else {
                return new Chip(Chip.CHIP_ERROR_WRONG);
            }
        }
        // cardType 0 in slot 0 or 1 is treated as an RF card. Any other cardType in those slots,
        // and any slot above 2, falls through to null.
        if ((sc.slot == 1 && sc.cardType == 0)
          ||(sc.slot == 0 && sc.cardType == 0)) {//使用RF卡
            return new Chip(Chip.CHIP_RF);
        }else if (sc.slot == 2) {
            // Slot 2 maps cardType 1, 0, 3 and 6 to memory chips. For other codes a contact reset
            // through isICCard decides between a CPU card and null.
            if(sc.cardType == 1){
                return new Chip(Chip.CHIP_4442);
            }else if(sc.cardType == 0){
                return new Chip(Chip.CHIP_102);
            }else if(sc.cardType == 3){
                return new Chip(Chip.CHIP_24C02);
            }else if(sc.cardType == 6){
                return new Chip(Chip.CHIP_1608);
            }else if(isICCard()){
                return new Chip(Chip.CHIP_iccard);
            }
        }
        return null;
    }

    /**
     * 查找插槽上是否有卡
     *
     * @return
     */
    @Override
    public boolean hasCard() {
        try {
            boolean hascard=false;
            // Refreshes SLOT before choosing which memory readers to poll.
            String Slot = CommUtil.getSharedPreference(MainActivity.context,"SLOT");
            if("1".equals(Slot)){
                SLOT = 1;
            }
            // The M1 and contact IC readers serve both slots, so they are opened before the branch
            // and closed after it.
            CTDevice.m1card.open();
            CTDevice.iccard.open();
            if(SLOT == 1){
                CTDevice.vMem102.open();
                CTDevice.vMem1608.open();
                CTDevice.vMem4442.open();
                CTDevice.vMemAT24C02.open();
                // Because || short-circuits, polling stops at the first reader reporting status 1.
                // The memory readers are closed below either way.
                hascard = CTDevice.vMem102.status() == 1
                        ||CTDevice.vMem1608.status() == 1
                        ||CTDevice.vMem4442.status() == 1
                        ||CTDevice.vMemAT24C02.status() == 1
                        ||CTDevice.m1card.status() == 1
                        ||CTDevice.iccard.status() == 1;
                CTDevice.vMem102.close();
                CTDevice.vMem1608.close();
                CTDevice.vMem4442.close();
                CTDevice.vMemAT24C02.close();
            }else{
                CTDevice.mem102.open();
                CTDevice.mem1608.open();
                CTDevice.mem4442.open();
                CTDevice.memAT24C02.open();
                hascard = CTDevice.mem102.status() == 1
                        ||CTDevice.mem1608.status() == 1
                        ||CTDevice.mem4442.status() == 1
                        ||CTDevice.memAT24C02.status() == 1
                        ||CTDevice.m1card.status() == 1
                        ||CTDevice.iccard.status() == 1;
                CTDevice.mem102.close();
                CTDevice.mem1608.close();
                CTDevice.mem4442.close();
                CTDevice.memAT24C02.close();
            }
            CTDevice.m1card.close();
            CTDevice.iccard.close();

            return hascard;
        } catch (RemoteException e) {
            // An SDK RemoteException is reported as no card.
            return false;
        }
    }
    /**
     * Picks one entry from the "|"-split key list: type 0 gives index 2*area+1, type 1 gives
     * 2*area; e.g. area 7 with type 0 gives 15. Any other type returns null, and a list that is
     * too short throws ArrayIndexOutOfBoundsException.
     */
    private static String get1608AreaPwd(int area,int type,String[] pwd){
        String result = null;
        if(type == 0){
            int number = (area+1)*2-1;
            result = pwd[number];
            return result;
        }else if(type == 1){
            int number = (area+1)*2-2;
            result = pwd[number];
            return result;
        }
        return result;
    }
    /**
     * 4416校验密码
     * @param area
     * @param type
     * @param key
     * @return
     */
    public static boolean verify1608Pwd(byte area,byte type,byte[] key)
    {
        // Resets the selected 1608 reader before each verification. A failed reset returns false
        // without calling verifyPsw.
        try {
            if(SLOT ==1){
                if (CTDevice.vMem1608.reset()) {
                    return CTDevice.vMem1608.verifyPsw(area, type, key);
                }
            }else{
                if (CTDevice.mem1608.reset()) {//复位成功
                    return CTDevice.mem1608.verifyPsw(area, type, key);
                }
            }
        } catch (RemoteException e) {
            return false;
        }
        return false;
    }

    /*4416读
    offset 偏移量
     */
    public static boolean read1608(int area,int offset,int len,byte[] buf){
        // Reads len bytes from area at offset, then copies a fixed 256 bytes, not len, into buf:
        // at 384 for area 2, at 128 for other areas. buf must reach 640 or 384 bytes. Data shorter
        // than 256 makes arraycopy throw, and that exception is not caught here.
        byte[] data = null;
        try {
            if(SLOT == 1){
                data = CTDevice.vMem1608.read((byte) area, (byte) offset, len);
            }else{
                data = CTDevice.mem1608.read((byte) area, (byte) offset, len);
            }
            if (null != data) {
                if(area == 2){//用户卡不足的部分，往后移动
                    System.arraycopy(data, 0, buf, 384, 256);
                }else{//公司卡向后移动
                    System.arraycopy(data, 0, buf, 128, 256);
                }

            }
        } catch (RemoteException e) {
            return false;
        }
        return (null != data);
    }
    /*4416读
    offset 偏移量
    */
    public static boolean read1608Config(int area,int offset,int len,byte[] buf){
        // Copies a fixed 128 bytes regardless of len, so both the returned data and buf must hold
        // at least 128 bytes.
        byte[] data = null;
        try {
            if(SLOT == 1){
                data = CTDevice.vMem1608.read((byte) area, (byte) offset, len);
            }else{
                data = CTDevice.mem1608.read((byte) area, (byte) offset, len);
            }
            if (null != data) {
                System.arraycopy(data,0,buf,0,128);//卡的配置信息固定从0到0X80
            }
        } catch (RemoteException e) {
            return false;
        }
        return (null != data);
    }
    /**
     * Writes data at area and offset with no password check of its own; write verifies the area
     * key before calling it.
     */
    public static boolean write1608(int area,int offset,byte[]data){
        try {
            boolean result;
            if(SLOT == 1){
                result = CTDevice.vMem1608.write((byte) area, (byte) offset, data);
            }else{
                result = CTDevice.mem1608.write((byte) area, (byte) offset, data);
            }

            return result;
        } catch (RemoteException e) {
            return false;
        }
    }
    public static boolean openReader(Chip chip)
    {
        // Refreshes SLOT from the preference, then opens the reader for chip.chipName on the
        // selected slot.
        String Slot = CommUtil.getSharedPreference(MainActivity.context,"SLOT");
        if("1".equals(Slot)){
            SLOT = 1;
        }
        try {
            boolean result = false;
            if(SLOT == 1){
                // Most branches ignore the outcome of open() and report true once it returns
                // without throwing; the 1608 branches return open()'s own result. An unlisted chip
                // type yields false.
                if (chip.chipName == Chip.CHIP_102) {//AT102
                    CTDevice.vMem102.open();
                    result = true;
                }else if (chip.chipName == Chip.CHIP_4442) {//AT4442
                    CTDevice.vMem4442.open();
                    result = true;
                }else if (chip.chipName == Chip.CHIP_24C02) {//AT24C02
                    CTDevice.vMemAT24C02.open();
                    result = true;
                }else if (chip.chipName == Chip.CHIP_1608) {//AT1608
                    result = CTDevice.vMem1608.open();
                } else if (chip.chipName == Chip.CHIP_m1card) {
                    CTDevice.m1card.open();//打开M1
                    result =  true;
                } else if (chip.chipName == Chip.CHIP_iccard) {//CPU卡
                    // CPU cards also open the PSAM reader, which PSAMsendAPDU and resetPSAMCard
                    // use.
                    CTDevice.iccard.open();//接触式IC卡
                    CTDevice.psam1.open();//psam卡
                    result = true;
                }else if (chip.chipName ==Chip.CHIP_RF){//RF卡
                    CTDevice.rfcard.open();
                    result = true;
                }
            }else{
                if (chip.chipName == Chip.CHIP_102) {//AT102
                    CTDevice.mem102.open();
                    result = true;
                }else if (chip.chipName == Chip.CHIP_4442) {//AT4442
                    CTDevice.mem4442.open();
                    result = true;
                }else if (chip.chipName == Chip.CHIP_24C02) {//AT24C02
                    CTDevice.memAT24C02.open();
                    result = true;
                }else if (chip.chipName == Chip.CHIP_1608) {//AT1608
                    result = CTDevice.mem1608.open();
                } else if (chip.chipName == Chip.CHIP_m1card) {
                    CTDevice.m1card.open();//打开M1
                    result =  true;
                } else if (chip.chipName == Chip.CHIP_iccard) {//CPU卡
                    CTDevice.iccard.open();//接触式IC卡
                    CTDevice.psam1.open();//psam卡
                    result = true;
                }else if (chip.chipName ==Chip.CHIP_RF){//RF卡
                    CTDevice.rfcard.open();
                    result = true;
                }
            }
            return result;
        } catch (RemoteException e) {
            return false;
        }
    }
    public static boolean closeReader(Chip chip)
    {
        try {
            boolean result = false;
            // Follows openReader's per-type choice on the last selected slot; for CPU cards only
            // the contact IC reader is closed here.
            if(SLOT == 1){
                if (chip.chipName == Chip.CHIP_102) {//AT102
                    CTDevice.vMem102.close();
                    result = true;
                }else if (chip.chipName == Chip.CHIP_4442) {//AT4442
                    CTDevice.vMem4442.close();
                    result = true;
                }else if (chip.chipName == Chip.CHIP_24C02) {//AT24C02
                    CTDevice.vMemAT24C02.close();
                    result = true;
                }else if (chip.chipName == Chip.CHIP_1608) {//AT1608
                    result = CTDevice.vMem1608.close();
                } else if (chip.chipName == Chip.CHIP_m1card) {
                    CTDevice.m1card.close();//关闭M1
                    result =  true;
                } else if (chip.chipName == Chip.CHIP_iccard) {//CPU卡
                    CTDevice.iccard.close();//接触式IC卡
                    result = true;
                }else if (chip.chipName ==Chip.CHIP_RF){//RF卡
                    CTDevice.rfcard.close();
                    result = true;
                }
            }else{
                if (chip.chipName == Chip.CHIP_102) {//AT102
                    CTDevice.mem102.close();
                    result = true;
                }else if (chip.chipName == Chip.CHIP_4442) {//AT4442
                    CTDevice.mem4442.close();
                    result = true;
                }else if (chip.chipName == Chip.CHIP_24C02) {//AT24C02
                    CTDevice.memAT24C02.close();
                    result = true;
                }else if (chip.chipName == Chip.CHIP_1608) {//AT1608
                    result = CTDevice.mem1608.close();
                } else if (chip.chipName == Chip.CHIP_m1card) {
                    CTDevice.m1card.close();//关闭M1
                    result =  true;
                } else if (chip.chipName == Chip.CHIP_iccard) {//CPU卡
                    CTDevice.iccard.close();//接触式IC卡
                    result = true;
                }else if (chip.chipName ==Chip.CHIP_RF){//RF卡
                    CTDevice.rfcard.close();
                    result = true;
                }
            }
            return result;
        } catch (RemoteException e) {
            return false;
        }
    }

    /**
     * Probes card types in a fixed order, opening and closing each reader: AT102 header bytes,
     * then AT4442 bytes 6 and 7, then a contact IC reset, then the AT24C02 read result, and
     * finally a 1608 reset. Returns the first match's chip constant, or -1.
     */
    public static int getCardType() {
        byte[] buf = null;//初始为空，防止读错了
        try {
            String Slot = CommUtil.getSharedPreference(MainActivity.context,"SLOT");
            if("1".equals(Slot)){
                SLOT = 1;
            }
            if(SLOT ==1){
                CTDevice.vMem102.open();//打开AT102
                CTDevice.vMem102.reset();
                // Address and length count in the units read102 scales by 8, so 16 here covers the
                // first two data bytes. They are compared below against three byte pairs.
                buf = CTDevice.vMem102.read(0, 16);
                CTDevice.vMem102.close();//关闭AT102
                //  数据区中判断, 卡类型。AT102卡号为2个字节，在数据区的前两个字节。,00为盲卡
                if (buf[0] == 0x0f && buf[1] == 0x0f)
                    return Chip.CHIP_102;
                if (buf[0] == 0x71 && buf[1] == 0x55)
                    return Chip.CHIP_102;
                if (buf[0] == 0x17 && buf[1] == (byte)0xaa)
                {//LG
                    return Chip.CHIP_102;
                }

                buf = null;
                CTDevice.vMem4442.open();//打开4442
                CTDevice.vMem4442.reset();
                // A null buffer here or above makes the byte comparisons throw
                // NullPointerException; the outer catch turns that into -1 and ends the probe.
                buf = CTDevice.vMem4442.read((byte) 0, (byte) 8);
                CTDevice.vMem4442.close();//关闭4442
                if (buf[6] == (byte) 0x81 && buf[7] == 0x15)
                    return Chip.CHIP_4442;

                buf = null;
                CTDevice.vMemAT24C02.open();//打开AT24C02
                // This result is checked only after the CPU-card test. A card that answers a
                // contact reset is therefore reported as a CPU card even if this read returned 8
                // bytes.
                buf = CTDevice.vMemAT24C02.read((byte) 0xA1, (byte) 8);
                CTDevice.vMemAT24C02.close();//关闭AT24C02
                if (isICCard()) {//接触式IC卡
                    return Chip.CHIP_iccard;
                }else if (buf != null && buf.length == 8){
                    return Chip.CHIP_24C02;
                }else{
                    // Last resort: a successful 1608 reset identifies a 1608 card, otherwise -1 is
                    // returned.
                    CTDevice.vMem1608.open();
                    boolean reset = CTDevice.vMem1608.reset();
                    if (reset) {//复位成功
                        return Chip.CHIP_1608;
                    }else{//Psam,M1
                        return -1;
                    }
                }
            }else{
                // Same probe sequence on the mem* readers.
                CTDevice.mem102.open();//打开AT102
                CTDevice.mem102.reset();
                buf = CTDevice.mem102.read(0, 16);
                CTDevice.mem102.close();//关闭AT102
                //  数据区中判断, 卡类型。AT102卡号为2个字节，在数据区的前两个字节。,00为盲卡
                if (buf[0] == 0x0f && buf[1] == 0x0f)
                    return Chip.CHIP_102;
                if (buf[0] == 0x71 && buf[1] == 0x55)
                    return Chip.CHIP_102;
                if (buf[0] == 0x17 && buf[1] == (byte)0xaa)
                {//LG
                    return Chip.CHIP_102;
                }
                //4442 从0地址取8个字节
                buf = null;
                CTDevice.mem4442.open();//打开4442
                CTDevice.mem4442.reset();
                buf = CTDevice.mem4442.read((byte) 0, (byte) 8);
                CTDevice.mem4442.close();//关闭4442
                if (buf[6] == (byte) 0x81 && buf[7] == 0x15)
                    return Chip.CHIP_4442;
                //24C02 A1
                buf = null;
                CTDevice.memAT24C02.open();//打开AT24C02
                buf = CTDevice.memAT24C02.read((byte) 0xA1, (byte) 8);
                CTDevice.memAT24C02.close();//关闭AT24C02
                if (isICCard()) {//接触式IC卡
                    return Chip.CHIP_iccard;
                }else if (buf != null && buf.length == 8){
                    return Chip.CHIP_24C02;
                }else{
                    CTDevice.mem1608.open();
                    boolean reset = CTDevice.mem1608.reset();
                    if (!reset) {//复位失败
                        return -1;//M1,Psam
                    }else{
                        return Chip.CHIP_1608;//1608
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from a probe, including one caused by a null read, gives -1.
            return -1;
        }
    }


    /**
     * AT4442读卡
     *
     * @param offset
     * @param len
     * @param buf
     * @return
     */
    public static boolean read4442(int offset, int len, byte[] buf) {
        byte[] data = null;
        //读卡前先判断剩余密码次数
        if (get4442PwdAttemptCnt() <= 0) {
            return false;
        }
        try {
            if(SLOT == 1){
                // Requests len - 1 after a byte cast. The copy below takes data.length bytes into
                // buf from index 0, so buf must be at least that long and at least 256 for the
                // forced last byte.
                data = CTDevice.vMem4442.read((byte) offset, (byte) (len - 1));
            }else{
                data = CTDevice.mem4442.read((byte) offset, (byte) (len - 1));
            }
            if (null != data) {
                System.arraycopy(data, 0, buf, 0, data.length);
                byte[] fixData = {(byte) 0xFF};
                System.arraycopy(fixData, 0, buf, 255, fixData.length);//强制最后一个字节为FF，用于读写区分
                return true;
            }
        } catch (RemoteException e) {
            return false;
        }
        // Reached only when the SDK returned null, so this returns false.
        return (null != data);
    }

    /**
     * 4442卡密码次数
     *
     * @return -1 异常，0不可再更改  1 剩1次,2 剩2次, 3 剩3次
     */
    public static int get4442PwdAttemptCnt() {
        byte[] buf = null;
        try {
            if(SLOT == 1){
                buf = CTDevice.vMem4442.readSecurityData();
            }else{
                buf = CTDevice.mem4442.readSecurityData();
            }
            // A null security read gives -1, which the callers' <= 0 checks treat the same as a
            // locked card.
            if (null == buf) {
                return -1;
            }
            // Maps the first security byte to attempts left: 0x07 gives 3; 0x06, 0x05 or 0x03 give
            // 2; 0x04, 0x02 or 0x01 give 1. Every other value gives 0.
            if (buf[0] == 0x07) {
                return 3;
            } else if (buf[0] == 0x06 || buf[0] == 0x05 || buf[0] == 0x03) {
                return 2;
            } else if (buf[0] == 0x04 || buf[0] == 0x02 || buf[0] == 0x01) {
                return 1;
            } else {
                // The accepted values give the count of set bits among the low three bits.
                // Anything else, e.g. 0x00 or 0x0F, counts as no attempts left.
                return 0;
            }
        } catch (RemoteException e) {
            return -1;
        }
    }
    /**
     * AT102卡密码次数
     *
     * @return -1 异常，0无密码 1 剩1次,2 剩2次, 3 剩3次 ，4 剩4次
     * FF       B=FF=255 P1   (剩4次)
     * 01111111 B=7F=127 P2   (剩3次)
     * 00111111 B=3F=63 P2    (剩2次)
     * 00011111 B=1F=31 P2    (剩1次)
     */
    public static int get102PwdAttemptCnt() {
        byte[] buf = null;
        try {
            if(SLOT ==1){
                // Addresses count bits: 96 = 12 * 8 selects byte 12, and length 8 returns one
                // byte, whose buf[0] is checked below.
                buf = CTDevice.vMem102.read(96, 8);//AT102第12个字节

            }else{
                buf = CTDevice.mem102.read(96, 8);//AT102第12个字节
            }
            if (null == buf) {
                return -1;
            }
            //第一个字节判断次数
            if (buf[0] == (byte) 0xff) {//第一次
                return 4;
            } else if (buf[0] == (byte) 0x7f) {//第二次
                return 3;
            }else if (buf[0] == (byte) 0x3f) {//第三次
                return 2;
            } else if (buf[0] == (byte) 0x1f) {//第四次
                return 1;
            } else {
                // Any other pattern, e.g. 0x0F or 0xFE, gives 0, which the read, write and change
                // helpers treat as locked.
                return 0;
            }
        } catch (RemoteException e) {
            return -1;
        }
    }
    /**
     * AT4442校验密码
     *
     * @param key 密码 key 为 3 个字节  横着放
     * @return
     */
    public static boolean verify4442Pwd(byte[] key)
    {
        try {
            if(SLOT == 1){
                // Resets before each verify. A failed reset returns false without presenting the
                // key.
                if (CTDevice.vMem4442.reset()) {
                    return CTDevice.vMem4442.verify((byte) 1, key);
                }
            }else{
                if (CTDevice.mem4442.reset()) {
                    return CTDevice.mem4442.verify((byte) 1, key);
                }
            }
        } catch (RemoteException e) {
            return false;
        }
        return false;
    }
    /**
     *
     *AT4442修改密码
     *
     * @param oldKey
     * @param newKey
     * @return
     */
    public static boolean change4442Pwd(byte[] oldKey, byte[] newKey) {
        boolean b = false;
        // Locked or unreadable counters (<= 0) refuse the change before any verify. A null oldKey
        // skips verification, and a RemoteException leaves b false.
        if (get4442PwdAttemptCnt() <= 0) {
            return b;//已锁,默认false
        }
        if (oldKey != null && !verify4442Pwd(oldKey)) {//旧密码不为null 且密码校验失败
            return false;
        }
        try {
            if(SLOT == 1){
                b = CTDevice.vMem4442.changePassword(newKey);
            }else{
                b = CTDevice.mem4442.changePassword(newKey);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * AT4442写卡
     *
     * @param offset
     * @param len
     * @param buf
     * @param key
     * @return
     */
    public static boolean write4442(int offset, int len, byte[] buf, byte[] key) {
        //写卡前先判断剩余密码次数
        if (get4442PwdAttemptCnt() <= 0) {
            return false;//已锁
        }
        if (key != null && !verify4442Pwd(key)) {//写卡时,密码不为null,且密码校验失败
            return false;
        }
        try {
            if(SLOT == 1){
                // writeData starts at offset cast to a byte and writes the whole of buf.
                return CTDevice.vMem4442.writeData((byte) offset, buf);
            }else{
                return CTDevice.mem4442.writeData((byte) offset, buf);
            }
        } catch (RemoteException e) {
            return false;
        }
    }
    /**
     * AT102校验密码
     *
     * @param key 密码 key 为 2 个字节
     * @return
     */
    public static boolean verify102Pwd(byte[] key) {
        try {
            if(SLOT == 1){
                // Opens and resets the reader on every call, then presents the key. Unlike
                // verify4442Pwd, the reset outcome does not gate the check.
                CTDevice.vMem102.open();
                CTDevice.vMem102.reset();
                return CTDevice.vMem102.verifyPassword(key);

            }else{
                CTDevice.mem102.open();
                CTDevice.mem102.reset();
                return CTDevice.mem102.verifyPassword(key);
            }
        } catch (RemoteException e) {
            return false;
        }
    }
    /**
     * AT102读卡
     *
     * @param offset
     * @param len
     * @param buf
     * @param key
     * @return
     */
    public static boolean read102(int offset, int len, byte[] buf, byte[] key) {
        byte[] data = null;
        int ret = get102PwdAttemptCnt();
        // ret <= 0 covers both a locked counter (0) and an unreadable one (-1).
        if (ret <= 0) {
            return false;//已锁
        }
        if (key != null && !verify102Pwd(key)) {//读卡时,密码不为null,且密码校验失败
            return false;
        }

        try {
            if(SLOT == 1){
                // offset and len are scaled by 8 for the SDK, as in get102PwdAttemptCnt; e.g.
                // offset 0, len 178 becomes read(0, 1424). All returned data is copied into buf
                // from index 0.
                data = CTDevice.vMem102.read(offset * 8, len * 8);
            }else{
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
            // Reads 8-byte chunks from device address 0xA1; e.g. len 256 gives 32 reads at offsets
            // 0, 8, ... 248, each copied to the same offset in buf. A remainder below 8 bytes is
            // not read, and the byte cast keeps the low 8 bits of each offset.
            for (int i = 0; i < len / 8; i++) {
                int off = i * 8;
                if(SLOT == 1){
                    data = CTDevice.vMemAT24C02.read((byte) 0xA1, (byte) off);
                }else{
                    data = CTDevice.memAT24C02.read((byte) 0xA1, (byte) off);
                }
                if (data == null) return false;
                System.arraycopy(data, 0, buf, off, data.length);
            }
        } catch (RemoteException e) {
            return false;
        }
        // Success also requires buf to be exactly len long, so a longer buffer returns false even
        // after every chunk was read.
        return (buf.length == len);
    }

    /*写数据区AT102
     offset 偏移量
     len 长度
    * */
    public static boolean write102(int offset, int len, byte[] buf, byte[] key) {
        //写卡前先判断剩余密码次数
        if (get102PwdAttemptCnt() <= 0) {
            return false;//已锁
        }
        if (key != null && !verify102Pwd(key)) {//有密码并且密码失败
            return false;
        }
        try {
            if(SLOT == 1){
                // Erases len*8 starting at offset*8, then writes buf at offset*8. A failed erase
                // skips the write and returns false.
                if (CTDevice.vMem102.eraseData(offset * 8, len * 8)) {
                    return CTDevice.vMem102.write(offset * 8, buf);
                }
            }else{
                if (CTDevice.mem102.eraseData(offset * 8, len * 8)) {
                    return CTDevice.mem102.write(offset * 8, buf);
                }
            }
        } catch (RemoteException e) {
            // A RemoteException is printed and the method returns false.
            e.printStackTrace();
        }
        return false;
    }
    /**
     * AT102修改密码
     * @param oldKey old
     * @param newKey new
     *               @return
     */
    public static boolean change102Pwd(byte[] oldKey, byte[] newKey) {
        boolean b = false;
        if (get102PwdAttemptCnt() <= 0) {
            return b;//已锁,默认false
        }
        // A null oldKey skips verifying the current key before changePassword.
        if (oldKey != null && !verify102Pwd(oldKey)) {//旧密码不为null 且密码校验失败
            return false;
        }
        try {
            if(SLOT == 1){
                b = CTDevice.vMem102.changePassword(newKey);
            }else{
                b = CTDevice.mem102.changePassword(newKey);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return b;
    }
    /*写数据区24C02
	 offset 偏移量
	 len 长度
	 */
    public static boolean write24c02(int offset, int len, byte[] buf) {
        //写卡时偏移量不是从0开始的，不是从0开始写
        // 而是从0xA0+n位置
        try {
            if(SLOT == 1){
                // Writes len/8 chunks of 8 bytes, each copied from buf at off, to device address
                // 0xA0 at off, and returns false at the first failed chunk. buf must hold len
                // bytes, or arraycopy throws and the catch returns false.
                for (int i = 0; i < len / 8; i++) {
                    int off = i * 8;
                    byte[] writeData = new byte[8];
                    //分8个字节循环写
                    System.arraycopy(buf, off, writeData, 0, 8);
                    boolean b = CTDevice.vMemAT24C02.write((byte) 0xA0, (byte) off, writeData);
                    if (!b) return false;
                }
            }else{
                for (int i = 0; i < len / 8; i++) {
                    int off = i * 8;
                    byte[] writeData = new byte[8];
                    //分8个字节循环写
                    System.arraycopy(buf, off, writeData, 0, 8);
                    boolean b = CTDevice.memAT24C02.write((byte) 0xA0, (byte) off, writeData);
                    if (!b) return false;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /*
     * M1
     *
     * */
    public static int isRadioFrequency() {
        try {
            CTDevice.rfcard.open();
            CTDevice.rfcard.reset();
            // Only a card type code of 0x10 maps to 8; every other code, and any RemoteException,
            // gives -1.
            int ret = CTDevice.rfcard.readCardType();
            CTDevice.rfcard.close();
            return ret == 0x10 ? 8:-1;//M1卡只用判断16个
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }
    /**
     * m1卡认证
     * @param key_type
     * @param addid
     * @param key
     * @param resetData
     * @return
     * @throws RemoteException
     */
    public static boolean m1cardattest(int key_type,byte addid,byte[] key,byte[] resetData) throws RemoteException{
        // The resetData argument is replaced by a fresh reset, so the caller's value is ignored
        // and its variable stays unchanged. A null reset fails before auth, and auth succeeds only
        // when it returns 0.
        resetData = CTDevice.m1card.reset();
        if (resetData == null) {
            return false;
        }
        int ret = CTDevice.m1card.auth(key_type,addid,key,resetData);
        if (ret == 0) {
            return true;
        }
        return false;
    }
    public static boolean readM1card(int addid,byte[] key,Chip chip) {
        byte[] resetData = null;
        // A single 16-byte buffer is reused for each of the four block reads.
        byte[] buf = new byte[16];

        try {
            if (!m1cardattest(0, (byte)addid, key, resetData)){
                return false;
            }
            // Reads blocks addid to addid+3 after authenticating at addid. Any nonzero readBlock
            // result fails the whole read.
            for (int i = 0; i < 4; i++) {
                int ret = CTDevice.m1card.readBlock((byte)(addid+i),buf);
                if (ret != 0){
                    return false;
                }
                for (int j = 0; j < buf.length; j++) {
                    // addid 16 fills chip.buf[0..64) and addid 20 fills chip.buf[64..128); e.g.
                    // byte 0 of block i=2 under addid 20 lands at 2*16+64 = 96. Other addid values
                    // read the blocks but copy nothing, and the method still returns true.
                    if (addid == 16) {
                        chip.buf[i*buf.length+j] = buf[j];
                    }
                    if (addid == 20) {
                        chip.buf[i*buf.length+j+64] = buf[j];
                    }
                }
            }
            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }



    }
    public static boolean writeM1card(int addid,byte[] key,byte[] buf,int block) {
        byte[] resetData = null;

        try {
            if (!m1cardattest(0, (byte)addid, key, resetData)){
                return false;
            }

            // block only decides whether to write: 3 returns true after authenticating. Anything
            // else writes buf to block addid and succeeds only when writeBlock returns 0.
            if (block == 3) {
                return true;
            }else {
                int ret = CTDevice.m1card.writeBlock((byte) addid, buf);
                if (ret == 0) {
                    return true;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
        return false;

    }
    /**
     * IC卡
     * @return
     */
    public static boolean isICCard() {//复位测试接触式IC卡
        try {
            CTDevice.iccard.open();
            // A non-null reset answer is taken to mean a contact CPU card is present.
            byte[] result = CTDevice.iccard.reset();
            CTDevice.iccard.close();
            return  result != null;
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }
    public static void ICCardCheck() throws Exception{
        // Only status 0 throws; any other status value passes.
        int n = CTDevice.iccard.status();
        if (n == 0){
            throw new Exception("卡状态不正确，请确认卡是否插入正确！");
        }
    }
    /*
     * CPU卡发送指令
     *APDU 指令
     * */
    @Override
    public byte[] CPUsendAPDU(byte[] APDU) {
        byte[] result = null;
        // APDU[2] is the payload length and the payload starts at index 3, so {a, b, 5, p0..p4}
        // sends 5 bytes. The length byte is unsigned (0..255), and APDU must hold 3 + length
        // bytes.
        byte[] apdu = new byte[APDU[2] & 0xFF];
        // The copy runs outside the try, so an APDU shorter than 3 + length throws out of this
        // method instead of returning null.
        System.arraycopy(APDU, 3, apdu, 0, APDU[2] & 0xFF);
        try {
            // An exception from the SDK is printed and null is returned, which write treats as
            // failure.
            result = CTDevice.iccard.send(apdu);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    //RF发送指令
    @Override
    public byte[] RFsendAPDU(byte[] apdu) {
        byte[] result = null;
        try {
            // Unlike CPUsendAPDU and PSAMsendAPDU, the apdu is sent unchanged, with no 3-byte
            // header stripped.
            result = CTDevice.rfcard.send(apdu);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /* ICCard异步通信
 * APDU 指令
 * */
    public static byte[] asyncSendIccard(byte[] APDU) {
        byte[] result = null;
        try {
            // Also sends the APDU unchanged, through the SDK's asynchronous call; returns null on
            // any exception.
            result = CTDevice.iccard.sendAsync(APDU);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     *复位CPU卡
     * @return
     */
    @Override
    public byte[] resetCPUCard() {
        byte[] result = null;
        try {
            // read uses a non-null answer here as the CPU-card success signal; any exception gives
            // null.
            result = CTDevice.iccard.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     *复位RF卡
     * @return
     */
    @Override
    public byte[] resetRFCard() {
        byte[] result = null;
        try {
            // Returns null when the reset throws.
            result = CTDevice.rfcard.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * PSAM卡发送指令
     * @param APDU apdu指令
     * @return
     */
    @Override
    public byte[]PSAMsendAPDU(byte[] APDU){
        byte[] result = null;
        // Same framing as CPUsendAPDU: APDU[2] is the unsigned payload length, and the bytes from
        // index 3 are sent; e.g. {x, y, 2, a, b} sends {a, b}. The copy is outside the try, so a
        // short array throws out.
        byte[] apdu = new byte[APDU[2] & 0xFF];
        System.arraycopy(APDU, 3, apdu, 0, APDU[2] & 0xFF);
        try {
            result = CTDevice.psam1.sendApdu(apdu);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * psam复位
     * @return
     */
    @Override
    public byte[] resetPSAMCard(){
        byte[] result = null;
        try {
            // Uses the PSAM reader that openReader opens for CPU cards; returns null on
            // RemoteException.
            result = CTDevice.psam1.reset();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }
}
