package com.taldalin.hybridwork.android;

import com.taldalin.hybrid.android.PosBridge;

/**
 * 项目的页面本地方法类。
 */
public class ProjectNativeMethod extends PosBridge {
}
