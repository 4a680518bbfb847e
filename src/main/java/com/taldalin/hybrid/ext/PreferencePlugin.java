/*
 * Reads and writes string shared preferences by key, using the context from the Logic base.
 */
package com.taldalin.hybrid.ext;

import com.taldalin.hybrid.util.CommUtil;

public class PreferencePlugin  extends Logic{
	
	public String get(String key){	
		 return  CommUtil.getSharedPreference(getContext(), key);
	}
	
	public void set(String key, String value){
		CommUtil.setSharedPreference(getContext(), key, value);
	}
}
