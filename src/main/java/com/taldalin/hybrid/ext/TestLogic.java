/*
 * Logs at debug level the shared preference stored under the given key.
 */
package com.taldalin.hybrid.ext;

import android.util.Log;

import com.taldalin.hybrid.util.CommUtil;

public class TestLogic extends Logic {
	public void hint(String msg) {
		Log.d("hint: ", CommUtil.getSharedPreference(getContext(), msg));
	}
}
