/*
 * Static helpers over ZTDevice.nativeReader, fixed to slot 0. One sets a card mode; the other does
 * a 1608 read that maps the block to an area and succeeds when the reader returns a non-negative
 * value.
 */
package com.taldalin.hybrid.pos.reader;

import com.taldalin.hybrid.pos.device.ZTDevice;

/**
 * 证通设备默认读卡器，使用 ZTDevice.nativeReader 的 0 号卡槽；与 ZTChangAnReader 相同，
 * 1608 卡读数据不验证密码
 */
public class ZTNativeReader extends ZTChangAnReader {
    private static int SLOT = 0;
    private static int cardMod = 0;

    /**
     * 设置卡模式
     *
     * @param mode
     */
    public static void setCardMod(int mode) {
        cardMod = mode;
    }

    /**
     * 读1608卡数据，不验证密码
     */
    public static boolean read1608(int block, int addr, int len, byte[] data) {
        // The area is the block minus 4; for example, block 6 reads area 2.
        int area = block + 4 - 8;
        return ZTDevice.nativeReader.read(SLOT, area, addr, data) >= 0;
    }
}
