/*
 * Converts a bitmap into one byte array holding a complete raster print command, ready to send to
 * the printer.
 */
package com.taldalin.hybrid.util.command;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * 图片打印指令（ESC/POS 光栅位图）
 */
public class PrintPicture {

    /**
     * Builds the ESC/POS raster command "GS v 0" for a print head width dots wide: the bitmap is scaled to
     * width (keeping its aspect), each pixel becomes black when its luminance is below 128 (transparent is
     * white), and the rows follow the 8-byte header m xL xH yL yH, 8 dots a byte, high bit first.
     *
     * @param bmp   图片
     * @param width 打印宽度（点）
     * @param mode  0 正常，1 倍宽，2 倍高，3 倍宽倍高
     */
    public static byte[] POS_PrintBMP(Bitmap bmp, int width, int mode) {
        // Example: a 200x100 bitmap at width 384 gives a height of round(100 * 384 / 200) = 192,
        // 48 bytes per row and 8 + 48 * 192 = 9224 bytes in all. Math.max keeps a very flat image
        // at least one row high.
        int height = Math.max(1, Math.round(bmp.getHeight() * (float) width / bmp.getWidth()));
        Bitmap scaled = Bitmap.createScaledBitmap(bmp, width, height, true);
        // Rows are rounded up to whole bytes: a width of 380 needs 48 bytes, and the last 4 bits
        // stay 0, which is white.
        int bytesPerRow = (width + 7) / 8;

        byte[] data = new byte[8 + bytesPerRow * height];
        data[0] = 0x1D;
        data[1] = 0x76;
        data[2] = 0x30;
        data[3] = (byte) mode;
        // Width in bytes and height in dots are written low byte first, as two 16-bit values.
        data[4] = (byte) (bytesPerRow & 0xFF);
        data[5] = (byte) ((bytesPerRow >> 8) & 0xFF);
        data[6] = (byte) (height & 0xFF);
        data[7] = (byte) ((height >> 8) & 0xFF);

        int k = 8;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = scaled.getPixel(x, y);
                // This is integer luminance with weights 299/587/114. Pure red (255, 0, 0) gives
                // 76, so it prints black.
                int gray = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                if (Color.alpha(pixel) >= 128 && gray < 128) {
                    // Dot x goes to byte x / 8 with mask 0x80 >> (x % 8). For x = 9 that is byte
                    // 1, mask 0x40.
                    data[k + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
            k += bytesPerRow;
        }
        // createScaledBitmap can return the original when no scaling is needed. Only a separate
        // copy is recycled, so the caller's bitmap stays usable.
        if (scaled != bmp) {
            scaled.recycle();
        }
        return data;
    }
}
