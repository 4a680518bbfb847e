/*
 * Captures a handwritten signature and saves it as a PNG. Touch events go to StrokePen, which
 * collects the samples of the stroke in progress and paints them into the view's bitmap when the
 * finger lifts. onDraw shows the bitmap and then the unfinished stroke on top. The bitmap only
 * exists after onSizeChanged, so earlier touches go to View. saveImage composites the same way on
 * a copy, and reset clears both the bitmap and the pen.
 */
package com.taldalin.hybrid.android.sign;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 签名板。Finished strokes are kept on a white bitmap the size of the view; the stroke in progress is drawn
 * by the pen on top of it and added to the bitmap when the finger lifts.
 */
public class SignatureView extends View {

    private final StrokePen pen = new StrokePen();
    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    // true once a pen stroke has been drawn since the last reset
    private boolean drawn;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Selects the stroke mode: IPenConfig.STROKE_TYPE_ERASER (0) or STROKE_TYPE_PEN (1).
     */
    public void setCanvasCode(int code) {
        // The mode is read by widthFor for each new sample and by draw for the whole stroke in
        // progress, so switching mid-stroke recolours the unfinished stroke on the next draw.
        pen.strokeType = code;
    }

    /**
     * Clears all strokes.
     */
    public void reset() {
        // Clearing the points also drops an unfinished stroke; the bitmap keeps its size and is
        // only painted white.
        pen.points.clear();
        if (bitmap != null) {
            bitmap.eraseColor(Color.WHITE);
        }
        drawn = false;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero size is skipped because createBitmap rejects zero width or height; the previous
        // bitmap stays in use.
        if (w <= 0 || h <= 0) {
            return;
        }
        Bitmap old = bitmap;
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmapCanvas = new Canvas(bitmap);
        // strokes already drawn survive a size change
        if (old != null) {
            // The old image is copied at the top-left, so a shrink crops its right and bottom
            // edges and a growth leaves a white margin.
            bitmapCanvas.drawBitmap(old, 0, 0, null);
            old.recycle();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Until the view has a bitmap there is nowhere to commit strokes, so the touch is not
        // handled here.
        if (bitmapCanvas == null) {
            return super.onTouchEvent(event);
        }
        if (pen.onTouchEvent(event, bitmapCanvas)) {
            // Only pen strokes set drawn, so a signature made only of eraser strokes is never
            // saved. Erasing all the ink also leaves drawn true.
            if (pen.strokeType == IPenConfig.STROKE_TYPE_PEN) {
                drawn = true;
            }
            invalidate();
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
        // After ACTION_UP the pen's points are empty, so a finished stroke is not painted twice.
        pen.draw(canvas);
    }

    /**
     * Writes the signature to path as a PNG. Nothing is written when no pen stroke was drawn since the last
     * reset.
     */
    public void saveImage(String path) {
        // Returns without writing anything until a pen stroke has been drawn since the last reset.
        if (!drawn || bitmap == null) {
            return;
        }
        // Draws the unfinished stroke on a mutable copy, leaving the live bitmap unchanged.
        Bitmap out = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        pen.draw(new Canvas(out));
        FileOutputStream fos = null;
        try {
            new File(path).getParentFile().mkdirs();
            fos = new FileOutputStream(path);
            // PNG is lossless, so the quality value has no effect.
            out.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignore) {
                }
            }
            out.recycle();
        }
    }

    /**
     * Pen whose width follows the speed of the finger: each sample's width falls with the distance moved since
     * the previous one (DIS_VEL_CAL_FACTOR), from PEN_WIDTH / WIDTH_THRES_MAX when still, and each segment is
     * drawn in STEPFACTOR steps so the width changes smoothly. The eraser paints white at PEN_WIDTH.
     */
    private static class StrokePen extends BasePen implements IPenConfig {

        // x, y, width of each sample of the stroke in progress
        final List<float[]> points = new ArrayList<>();
        /**
         * Starts in pen mode until setCanvasCode changes it.
         */
        int strokeType = STROKE_TYPE_PEN;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        StrokePen() {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        public void draw(Canvas canvas) {
            if (points.isEmpty()) {
                return;
            }
            // The eraser paints the white background colour rather than transparency, so erased
            // areas are saved as white.
            paint.setColor(strokeType == STROKE_TYPE_ERASER ? Color.WHITE : PEN_COLOUR);
            // A single sample only exists between ACTION_DOWN and the first move. ACTION_UP always
            // adds a second sample, so a tap is committed as a zero-length line.
            if (points.size() == 1) {
                float[] p = points.get(0);
                paint.setStrokeWidth(p[2]);
                canvas.drawPoint(p[0], p[1], paint);
                return;
            }
            for (int i = 1; i < points.size(); i++) {
                float[] a = points.get(i - 1);
                float[] b = points.get(i);
                // Each segment a to b is split into STEPFACTOR pieces, and each piece uses the
                // width at its far end. For example, with 4 steps and widths 6 to 2 the pieces get
                // 5, 4, 3 and 2.
                for (int s = 0; s < STEPFACTOR; s++) {
                    float t0 = s / (float) STEPFACTOR;
                    float t1 = (s + 1) / (float) STEPFACTOR;
                    paint.setStrokeWidth(a[2] + (b[2] - a[2]) * t1);
                    canvas.drawLine(a[0] + (b[0] - a[0]) * t0, a[1] + (b[1] - a[1]) * t0,
                            a[0] + (b[0] - a[0]) * t1, a[1] + (b[1] - a[1]) * t1, paint);
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event, Canvas canvas) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    points.clear();
                    // At distance 0 the exponential term is 1, so the first sample gets exactly
                    // PEN_WIDTH / WIDTH_THRES_MAX, or PEN_WIDTH in eraser mode.
                    points.add(new float[]{x, y, widthFor(0, PEN_WIDTH / WIDTH_THRES_MAX)});
                    return true;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    // A move or lift with no stroke started, for example after ACTION_CANCEL, is
                    // not handled and goes to the view's default handling.
                    if (points.isEmpty()) {
                        return false;
                    }
                    float[] last = points.get(points.size() - 1);
                    float distance = (float) Math.hypot(x - last[0], y - last[1]);
                    points.add(new float[]{x, y, widthFor(distance, last[2])});
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        // the finished stroke goes onto the view's bitmap
                        draw(canvas);
                        points.clear();
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled stroke is dropped without being committed to the bitmap.
                    points.clear();
                    return true;
                default:
                    return false;
            }
        }

        private float widthFor(float distance, float lastWidth) {
            if (strokeType == STROKE_TYPE_ERASER) {
                return PEN_WIDTH;
            }
            // The width falls exponentially with the distance moved, so faster movement gives a
            // thinner line. Averaging with the last width then smooths it, with a floor of 1
            // pixel. For example, lastWidth 6 and a new width of 2 give 4, and a second sample
            // with width 2 gives 3.
            float width = (float) (PEN_WIDTH / WIDTH_THRES_MAX * Math.exp(-DIS_VEL_CAL_FACTOR * distance));
            // halfway towards the new width, so the line does not jump
            return Math.max(1f, (lastWidth + width) / 2);
        }
    }
}
