/*
 * Abstract pen that subclasses implement to draw onto a Canvas; touch handling returns false
 * unless a subclass overrides it.
 */
package com.taldalin.hybrid.android.sign;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * 画笔基础类
 */
public abstract class BasePen {

	/**
	 * 画
	 * 
	 * @param canvas 画布
	 */
	public abstract void draw(Canvas canvas);
	
	/**
	 * 触摸事件
	 * 
	 * @param event 事件
	 * @param canvas 画布
	 * @return
	 */
	public boolean onTouchEvent(MotionEvent event, Canvas canvas) {
		return false;
	}
}
