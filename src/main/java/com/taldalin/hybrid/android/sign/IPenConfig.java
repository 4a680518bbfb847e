/*
 * Shared pen settings: stroke type codes for eraser, pen and brush, plus default width, black
 * colour and drawing tuning factors.
 */
package com.taldalin.hybrid.android.sign;

import android.graphics.Color;

/**
 * 笔参数配置
 */
public interface IPenConfig {

	int STROKE_TYPE_ERASER = 0;
	int STROKE_TYPE_PEN = 1;
	int STROKE_TYPE_BRUSH = 2;
	
	int PEN_WIDTH = 60; // 画笔宽度
	int PEN_COLOUR = Color.parseColor("#000000"); // 画笔颜色
	float DIS_VEL_CAL_FACTOR = 0.02f; // 移动距离计算因子
    float WIDTH_THRES_MAX = 10; // 画笔宽度控制因子
    int STEPFACTOR = 10; // 采样点划分步长
}
