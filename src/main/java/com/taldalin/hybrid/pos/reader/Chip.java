/*
 * Holds the raw memory image of one card chip, identified by an integer type code, and turns it
 * into hex text. The constructor sizes buf from the type code. Callers then fill buf and use the
 * instance methods: isBlankChip tests a chip-specific byte range for all 0xFF, and getRegisters
 * renders buf as uppercase hex in a per-chip layout of '|'-separated fields, some of them fixed
 * text. removeDuplicatePass works only on its string argument and chipName, dropping repeated
 * fixed-width keys. hexStr2Bytes is static and fills any caller-supplied array, independent of an
 * instance.
 */
package com.taldalin.hybrid.pos.reader;

import java.util.Arrays;

/**
 * 磁卡数据处理器
 *
 */
public class Chip {
    public static final int CHIP_UNKNOW = -1;       //未知芯片
    public static final int CHIP_ERROR_DOUBLE = -2; //重复磁卡
    public static final int CHIP_ERROR_WRONG = -3;  //错误磁卡
    public static final int CHIP_RF = 9;            // 射频卡
    public static final int CHIP_102 = 0;           // 4102
    public static final int CHIP_24C01 = 2;         // 24C01
    public static final int CHIP_24C02 = 3;         // 24C02
    public static final int CHIP_24C16 = 4;         // 24C16
    public static final int CHIP_4442 = 1;          // 4442
    public static final int CHIP_1608 = 6;          // 1608
    public static final int CHIP_m1card = 8;        // m1card卡
    public static final int CHIP_m1CardTT = 10;     // m1ee卡
    public static final int CHIP_iccard = 7;        // iccard卡
    public static final int CHIP_153 = 11;          // 153卡
    public static final int CHIP_psam1 = 111;       // psam卡1
    public static final int CHIP_psam2 = 112;       // psam卡2
    public static final int CHIP_psam3 = 113;       // psam卡3
    public static final int CHIP_5557 = 1001;      // 5557卡
    // 以下为各芯片的缓冲区长度
    public static final int BUF_102_SIZE = 256 - 78;       // 4102
    public static final int BUF_4442_SIZE = 256;           // 4442
    public static final int BUF_24C01_SIZE = 128;          // 24C01
    public static final int BUF_24C02_SIZE = 256;          // 24C02
    public static final int BUF_24C16_SIZE = 256;          // 24C16
    public static final int BUF_1608_SIZE = 640;           // 1608
    public static final int BUF_m1card_SIZE = 128;         // m1card卡
    public static final int BUF_m1CardTT_SIZE = 16;        // m1ee卡
    public static final int BUF_iccard_SIZE = 13;          // iccard卡
    public static final int BUF_psam1_SIZE = 8;            // pasm卡1
    public static final int BUF_psam2_SIZE = 8;            // pasm卡2
    public static final int BUF_psam3_SIZE = 8;            // pasm卡3
    public static final int BUF_RF_SIZE = 8;               // 射频卡
    public static final int BUF_UNKNWN_SIZE = 8;           // 未知
    public static final int BUF_DOUBLE_SIZE = 8;           // 重复
    public static final int BUF_WRONG_SIZE = 8;            // 错误
    /**
     * Evaluates to 2304 bytes, which is larger than every per-chip size declared here.
     */
    public static final int MAX_BUF_SIZE = 256 * 9;
    /**
     * Evaluates to 448; getRegisters reads only bytes 0 to 255 of a 153 buffer.
     */
    public static final int BUF_153_SIZE = 512 - 64;
    /**
     * Evaluates to 40 bytes, all of which getRegisters dumps for CHIP_5557.
     */
    public static final int BUF_5557_SIZE = 8 * 5;       // 5557
    public int state;
    public int chipName;
    public byte[] buf;
    public String secret = "";                              //可以写的时候转换成字符串，或者play返回经过处理后传递给read的密码
    public String secret_1608 = "";                         //只用于1608区域密码
    public String newSecret = "";
    public int addid;
    // 4442卡内区域划分
    // 密码区
    public static final int CHIP_4442_PWD_AREA = 0;    // 4442卡密码区
    public static final int CHIP_4442_PWD_BYTE = 1;    // 密码存储起始位置
    public static final int CHIP_4442_PWD_LENGTH = 3;  // 密码存储长度
    // 密码卡类型
    public static final int CHIP_4442_CARD_TYPE = 2;
    // 充电警示区
    public static final int CHIP_4442_CWJS_AREA = 0;
    public static final int CHIP_4442_CWJS_BYTE = 0;
    public static final int CHIP_4442_CWJS_LENGTH = 1;
    // 客户信息区
    public static final int CHIP_4442_MSG_AREA = 2;
    public static final int CHIP_4442_MSG_BYTE = 0;

    // 102卡内区域划分
    // 普通卡cardtype为0，密码卡为1
    public static final int CHIP_102_CARD_TYPE = 3;    // 102卡类型0.普通卡1.密码卡
    // 密码区,密码必须放在第0个block中
    public static final int CHIP_102_PWD_AREA = 0;     // 102卡密码区域
    public static final int CHIP_102_PWD_BYTE = 10;    // 密码存储起始位置
    public static final int CHIP_102_PWD_LENGTH = 2;   // 密码存储长度
    // 充电警示区
    public static final int CHIP_102_CWJS_AREA = 0;
    public static final int CHIP_102_CWJS_BYTE = 12;
    public static final int CHIP_102_CWJS_LENGTH = 1;
    // 客户信息区
    // 第1块
    public static final int CHIP_102_MSG1_AREA = 0;     // 信息区域
    public static final int CHIP_102_MSG1_BYTE = 0;     // 信息存储起始位置
    public static final int CHIP_102_MSG1_LENGTH = 22;  // 信息存储长度
    // 第2块
    public static final int CHIP_102_MSG2_AREA = 1;     // 信息区域
    public static final int CHIP_102_MSG2_BYTE = 22;    // 信息存储起始位置
    public static final int CHIP_102_MSG2_LENGTH = 70;  // 信息存储长度
    // 第3块
    public static final int CHIP_102_MSG3_AREA = 2;     // 信息区域
    public static final int CHIP_102_MSG3_BYTE = 92;    // 信息存储起始位置
    public static final int CHIP_102_MSG3_LENGTH = 86;  // 信息存储长度

    // 153卡内区域划分
    // 不加密的第0区
    public static final int CHIP_153_AREA0_WRITE = 0;
    public static final int CHIP_153_AREA0_READ = 1;
    // 加密的第1区
    public static final int CHIP_153_AREA1_WRITE = 2;
    public static final int CHIP_153_AREA1_READ = 3;
    // 第2区
    public static final int CHIP_153_AREA2_WRITE = 4;
    public static final int CHIP_153_AREA2_READ = 5;
    // 第几区
    public static final int CHIP_153_AREA_0 = 0;
    public static final int CHIP_153_AREA_1 = 1;
    public static final int CHIP_153_AREA_2 = 2;
    public static final int CHIP_153_CONFIG = 3;
    // 长度
    public static final int CHIP_153_LENGTH_0 = 64;
    public static final int CHIP_153_LENGTH_1 = 64;
    public static final int CHIP_153_LENGTH_2 = 64;
    public static final int CHIP_153_LENGTH_3 = 64;

    // 1608卡内区域划分
    // 普通卡cardtype为0，密码卡为1
    public static final int CHIP_1608_CARD_TYPE = 7;    // 1608卡类型0.普通卡1.密码卡
    // 不加密的第0区
    public static final int CHIP_1608_AREA0_WRITE = 0;
    public static final int CHIP_1608_AREA0_READ = 1;
    // 加密的第1区
    public static final int CHIP_1608_AREA1_WRITE = 2;
    public static final int CHIP_1608_AREA1_READ = 3;
    // 不加密的第2区
    public static final int CHIP_1608_AREA2_WRITE = 4;
    public static final int CHIP_1608_AREA2_READ = 5;
    // 加密的第3区
    public static final int CHIP_1608_AREA3_WRITE = 6;
    public static final int CHIP_1608_AREA3_READ = 7;
    // 加密的第4区
    public static final int CHIP_1608_AREA4_WRITE = 8;
    public static final int CHIP_1608_AREA4_READ = 9;
    // 加密的第5区
    public static final int CHIP_1608_AREA5_WRITE = 10;
    public static final int CHIP_1608_AREA5_READ = 11;
    // 加密的第6区
    public static final int CHIP_1608_AREA6_WRITE = 12;
    public static final int CHIP_1608_AREA6_READ = 13;
    // 第7区为自由区 必须用密码卡写
    public static final int CHIP_1608_AREA7_WRITE = 14;
    public static final int CHIP_1608_AREA7_READ = 15;

    // 第几区
    public static final int CHIP_1608_AREA_0 = 0;
    public static final int CHIP_1608_AREA_1 = 1;
    public static final int CHIP_1608_AREA_2 = 2;
    public static final int CHIP_1608_AREA_3 = 3;
    public static final int CHIP_1608_AREA_4 = 4;
    public static final int CHIP_1608_AREA_5 = 5;
    public static final int CHIP_1608_AREA_6 = 6;
    public static final int CHIP_1608_AREA_7 = 7;
    public static final int CHIP_1608_CONFIG = 8;
    // 长度
    public static final int CHIP_1608_LENGTH_0 = 256;
    public static final int CHIP_1608_LENGTH_1 = 256;
    public static final int CHIP_1608_LENGTH_2 = 256;
    public static final int CHIP_1608_LENGTH_3 = 256;
    public static final int CHIP_1608_LENGTH_4 = 256;
    public static final int CHIP_1608_LENGTH_5 = 256;
    public static final int CHIP_1608_LENGTH_6 = 256;
    public static final int CHIP_1608_LENGTH_7 = 256;
    public static final int CHIP_1608_LENGTH_CONFIG = 128;


    // 5557卡内区域划分
    public static final int CHIP_5557_AREA_0 = 0;
    public static final int CHIP_5557_AREA_1 = 1;
    public static final int CHIP_5557_AREA_2 = 2;
    public static final int CHIP_5557_AREA_3 = 3;
    public static final int CHIP_5557_AREA_4 = 4;
    public static final int CHIP_5557_AREA_5 = 5;
    public static final int CHIP_5557_AREA_6 = 6;
    public static final int CHIP_5557_AREA_7 = 7;
    public static final int CHIP_5557_PAGE_0 = 0;
    public static final int CHIP_5557_PAGE_1 = 1;
    public static final int CHIP_5557_AorBit_0 = 0;
    public static final int CHIP_5557_AorBit_1 = 1;

    /**
     * 新建一个chip的对象
     *
     * @param c chip类型
     */
    public Chip(int c) {
        chipName = c;
        // The three password strings are set to null here, overriding their "" initializers, so a
        // new Chip has null secrets until a caller assigns them.
        secret = null;
        secret_1608 = null;
        newSecret = null;
        // Each known chip code gets a buffer of its own size. A code not listed leaves buf null.
        if (c == CHIP_102)
            buf = new byte[BUF_102_SIZE];
        else if (c == CHIP_4442)
            buf = new byte[BUF_4442_SIZE];
        else if (c == CHIP_24C01)
            buf = new byte[BUF_24C01_SIZE];
        else if (c == CHIP_24C02)
            buf = new byte[BUF_24C02_SIZE];
        else if (c == CHIP_1608)
            buf = new byte[BUF_1608_SIZE];
        else if (c == CHIP_24C16)
            buf = new byte[BUF_24C16_SIZE];
        else if (c == CHIP_RF)
            buf = new byte[BUF_RF_SIZE];
        else if (c == CHIP_UNKNOW)
            buf = new byte[BUF_UNKNWN_SIZE];
        else if (c == CHIP_ERROR_DOUBLE)
            buf = new byte[BUF_DOUBLE_SIZE];
        else if (c == CHIP_ERROR_WRONG)
            buf = new byte[BUF_WRONG_SIZE];
        else if (c == CHIP_m1card)
            buf = new byte[BUF_m1card_SIZE];
        else if (c == CHIP_m1CardTT)
            buf = new byte[BUF_m1CardTT_SIZE];
        else if (c == CHIP_iccard)
            buf = new byte[BUF_iccard_SIZE];
        else if (c == CHIP_psam1)
            buf = new byte[BUF_psam1_SIZE];
        else if (c == CHIP_psam2)
            buf = new byte[BUF_psam2_SIZE];
        else if (c == CHIP_psam3)
            buf = new byte[BUF_psam3_SIZE];
        else if (c == CHIP_153)
            buf = new byte[BUF_153_SIZE];
        else if (c == CHIP_5557)
            buf = new byte[BUF_5557_SIZE];


    }

    /**
     * 检查是否是空芯片
     */
    public boolean isBlankChip() {
        // Blank means every byte in the checked range equals 0xFF. For CHIP_102 only bytes 10 to
        // 19 are checked, and for CHIP_4442 bytes 32 to 255. The other listed types check their
        // whole buffer, e.g. 640 bytes for 1608.
        if (chipName == CHIP_102) {
            return isEmpty(buf, 10, 10);
        } else if (chipName == CHIP_4442) {
            return isEmpty(buf, 32, 224);
        } else if (chipName == CHIP_24C01) {
            return isEmpty(buf, 0, 128);
        } else if (chipName == CHIP_24C02) {
            return isEmpty(buf, 0, 256);
        } else if (chipName == CHIP_24C16) {
            return isEmpty(buf, 0, 256);
        } else if (chipName == CHIP_1608) {
            return isEmpty(buf, 0, 640);
        } else if (chipName == CHIP_m1card) {
            return isEmpty(buf, 0, 128);
        } else if (chipName == CHIP_m1CardTT) {
            return isEmpty(buf, 0, 16);
        }
        // Every type not listed above, including CHIP_153, CHIP_iccard, CHIP_5557 and the error
        // codes, is never reported blank.
        return false;
    }

    /**
     * Scans buf from offset up to but not including offset+len and stops at the first byte that is
     * not 0xFF. A len of 0 returns true. The range must lie inside buf, otherwise an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    private boolean isEmpty(byte[] buf, int offset, int len) {
        for (int i = offset; i < offset + len; i++) {
            // The cast is needed because Java bytes are signed: 0xFF is stored as -1, and
            // comparing against the int 255 would never match.
            if (buf[i] != (byte) 0xff) {
                return false;
            }
        }
        return true;
    }

    /**
     * 十六进制字符串转为byte数组
     */
    public static void hexStr2Bytes(byte[] b, String s) {
        // Clearing comes first because each byte is built up by accumulation (b*16 + digit), so
        // old contents would leak into the result. b needs at least (s.length()+1)/2 elements. For
        // example, "1F" gives 0*16+1 = 1, then 1*16+15 = 31. With an odd length such as "ABC", the
        // last digit lands alone in the low nibble: b[0] = 0xAB and b[1] = 0x0C.
        Arrays.fill(b, (byte) 0x00);
        // Upper-casing lets 'a' to 'f' go through the same c - 'A' + 10 mapping as 'A' to 'F'.
        s = s.toUpperCase();
        for (int i = 0; i < s.length(); i++)
            b[i / 2] = (byte) (b[i / 2] * 16 + hexChar2Decimal(s.charAt(i)));
    }

    private static byte hexChar2Decimal(char c) {
        // Any character above '9' is treated as a letter, e.g. 'C' gives 12. Anything else is
        // offset from '0', e.g. '7' gives 7.
        if (c > '9')
            return (byte) (c - 'A' + 10);
        else
            return (byte) (c - '0');
    }

    /**
     * 将byte[]字符串转换成字符串
     */
    public String bytes2HexStr(int off, int len) {
        // Each byte becomes two uppercase hex digits, high nibble first. off+len must not exceed
        // buf.length. A len of 0 returns an empty string.
        String s = "";
        for (int i = off; i < off + len; i++) {
            int a = buf[i];
            // This widens the signed byte to the range 0 to 255. For example, 0xAB is read as -85,
            // +256 gives 171, and 171/16 = 10 and 171%16 = 11 produce "AB".
            if (a < 0)
                a += 256;
            s += dec2HexChr(a / 16) + "" + dec2HexChr(a % 16);
        }
        return s;
    }

    private char dec2HexChr(int a) {
        // Maps 0 to 9 onto '0' to '9' and 10 to 15 onto 'A' to 'F'. Callers only pass a/16 and
        // a%16 of a value from 0 to 255, so the input stays within 0 to 15.
        if (a > 9)
            return (char) (a - 10 + 'A');
        else
            return (char) (a + '0');
    }

    /**
     * 将寄存器转换成字符串
     */
    public String getRegisters() {
        // Each supported type has its own layout. The RF, psam, unknown and error codes fall
        // through to the exception.
        if (chipName == CHIP_102) {
            return bytes2HexStr(0, 178);
        } else if (chipName == CHIP_4442) {
            return bytes2HexStr(0, 256);
        } else if (chipName == CHIP_24C01) {
            return bytes2HexStr(0, 128);
        } else if (chipName == CHIP_24C02) {
            return bytes2HexStr(0, 256);
        } else if (chipName == CHIP_24C16) {
            return bytes2HexStr(0, 256);
        } else if (chipName == CHIP_1608) {
            // The 640-byte 1608 buffer is emitted out of order. First come bytes 0 to 127, then
            // fixed text, then bytes 384 to 639, then bytes 128 to 383, and a trailing "|00". Runs
            // of consecutive '|' mark empty fields, so the separator count must be kept as is for
            // whatever parses this string.
            return bytes2HexStr(0, 128) + "|23272b2f33373b3f" + "|||"
                    + bytes2HexStr(384, 256) + "|||||" + bytes2HexStr(128, 256)
                    + "|00";
        } else if (chipName == CHIP_153) {
            // For CHIP_153 the order is bytes 192 to 255 first, then fixed text, then the 64-byte
            // blocks at 0, 64 and 128 with '|' between them, and a closing "|00".
            return bytes2HexStr(192, 64) + "|373737|"
                    + bytes2HexStr(0, 64) + "|"
                    + bytes2HexStr(64, 64) + "|"
                    + bytes2HexStr(128, 64) + "|00";
        } else if (chipName == CHIP_m1card) {
            // Eight 16-byte blocks joined by '|', covering all 128 bytes in buffer order.
            return bytes2HexStr(0, 16) + "|" + bytes2HexStr(16, 16) + "|"
                    + bytes2HexStr(32, 16) + "|" + bytes2HexStr(48, 16) + "|"
                    + bytes2HexStr(64, 16) + "|" + bytes2HexStr(80, 16) + "|"
                    + bytes2HexStr(96, 16) + "|" + bytes2HexStr(112, 16);
        } else if (chipName == CHIP_iccard)
            return bytes2HexStr(0, 13);
        else if (chipName == CHIP_m1CardTT)
            return bytes2HexStr(0, BUF_m1CardTT_SIZE);
        else if (chipName == CHIP_5557)
            return bytes2HexStr(0,BUF_5557_SIZE);
        else
            throw new IllegalStateException("系统状态错误!");
    }

    // 去除重复密码
    public String removeDuplicatePass(String s) {
        // The string is returned untouched for chips other than 102, 4442 and 1608, or when it
        // already contains '|'. A null s throws NullPointerException once chipName is one of those
        // three, because of s.contains.
        if ((chipName != CHIP_102 && chipName != CHIP_4442
                && chipName != CHIP_1608)
                || s.contains("|"))
            return s;
        int i;
        String j;
        // Keys are 4 characters wide for CHIP_102 and 6 characters wide for 4442 and 1608.
        int keySize = this.chipName == CHIP_102 ? 4 : 6;
        StringBuilder r = new StringBuilder();
        for (i = 0; i < s.length(); i += keySize) {
            // s.length() must be a multiple of keySize. Otherwise the last substring runs past the
            // end and throws StringIndexOutOfBoundsException.
            j = s.substring(i, i + keySize);
            boolean dup = false;
            // Compares the candidate against each key already kept, stepping keySize characters at
            // a time. The first occurrence wins and the original order is preserved. For example,
            // with CHIP_102, "12341234ABCD" becomes "1234ABCD". The cost grows quadratically with
            // the number of keys.
            for (int k = 0; k < r.length(); k += keySize) {
                String kk = r.substring(k, k + keySize);
                if (kk.equals(j)) {
                    dup = true;
                    break;
                }
            }
            if (!dup)
                r.append(j);
        }
        return r.toString();
    }
}
