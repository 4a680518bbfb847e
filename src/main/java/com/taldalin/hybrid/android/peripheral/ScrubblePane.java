/*
 * Records finger strokes as Paths and draws them in blue over a white background. Touch events
 * build one Path per stroke and add it to paths when the finger lifts. onDraw repaints every
 * finished stroke. saveImage renders the same view into a bitmap sized by onSizeChanged and writes
 * it as PNG. clearPane empties the strokes, and getBitmapThumbnail loads an image file downsampled
 * toward a requested size.
 */
package com.taldalin.hybrid.android.peripheral;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class ScrubblePane extends View {
	ArrayList<Path> paths = new ArrayList<Path>();
	Path path;
	boolean dirty;
	float preX; // 起始点的x坐标值
	float preY; // 起始点的y坐标值
	public String url;

	// 笔的宽度值
	private static final int STROKE_WIDTH = 5;

	private int w;
	private int h;

	public ScrubblePane(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean onTouchEvent(final MotionEvent event) {
		// 获取拖动事件的发生位置
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
		// 接收触屏事件
		case MotionEvent.ACTION_DOWN:
			// Marks that at least one stroke has begun; saveImage writes nothing until this is
			// set.
			dirty = true;
			path = new Path();
			path.moveTo(x, y);
			preX = x;
			preY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// The previous point is the control point and the new point is the end, so each move
			// adds a curve segment; preX and preY then advance.
			path.quadTo(preX, preY, x, y);
			preX = x;
			preY = y;
			break;
		case MotionEvent.ACTION_UP:
			// A stroke joins paths only on ACTION_UP, so onDraw shows it only after the finger
			// lifts.
			paths.add(path);
			break;
		}
		invalidate();
		return true;
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw,
			final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The size is kept for the background rect and for the bitmap in saveImage.
		this.w = w;
		this.h = h;
	}

	@Override
	public void onDraw(final Canvas canvas) {
		Paint paint = new Paint();
		// 设置背景颜色为白色
		paint.setColor(Color.WHITE);
		canvas.drawRect(0, 0, w, h, paint);

		// 设置画笔的颜色为蓝色
		paint.setColor(Color.BLUE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(STROKE_WIDTH);
		paint.setAntiAlias(true);
		paint.setDither(true);

		// 绘制轨迹
		for (Path p : paths) {
			canvas.drawPath(p, paint);
		}
	}

	public Bitmap getBitmapThumbnail(final String file_path, final int width,
			final int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file_path, opts);
		// Takes the smaller of the height and width ratios. A 4000x3000 file asked for at 800x600
		// gives min(5, 5) = 5. A file smaller than requested gives 0, which the decoder treats as
		// 1.
		opts.inSampleSize = Math.min((int) (opts.outHeight / (float) height)
				, (int) (opts.outWidth / (float) width));
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(file_path, opts);
	}

	public void clearPane() {
		paths.clear();
		url = null;
		invalidate();
	}

	public void saveImage(final String fileName) {
		if (!dirty) {
			return;
		}
		FileOutputStream out = null;
		File file = new File(fileName);

		// onSizeChanged must already have run, because w and h come from it.
		Bitmap bt = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas();
		canvas.setBitmap(bt);
		// draw calls onDraw on the bitmap's canvas, so the file gets the same white background and
		// strokes as the screen.
		this.draw(canvas);
		try {
			out = new FileOutputStream(file);
			bt.compress(Bitmap.CompressFormat.PNG, 50, out);
			bt.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Throwable ignore) {
			}
		}
	}
}
