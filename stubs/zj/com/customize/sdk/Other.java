// Stand-in for the Zijiang printer SDK (zj.com.customize.sdk.Other): draws a text caption below
// an icon bitmap.

package zj.com.customize.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class Other {

    public static Bitmap createAppIconText(Bitmap icon, String text, int textSize, boolean bold, int textHeight) {
        Bitmap result = Bitmap.createBitmap(icon.getWidth(), icon.getHeight() + textHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(icon, 0, 0, null);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(textSize);
        paint.setFakeBoldText(bold);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, icon.getWidth() / 2f, icon.getHeight() + textSize, paint);
        return result;
    }
}
