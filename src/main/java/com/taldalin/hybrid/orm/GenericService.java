/*
 * Base for services that answer a JSON request through action. It holds an Android context and a
 * name-keyed map of helper objects filled by addService; a repeated name replaces the earlier
 * object.
 */
package com.taldalin.hybrid.orm;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class GenericService {
	protected Context context;
	protected HashMap<String, Object> services = new HashMap<String, Object>();
	
	public GenericService(Context context){
		this.context =context;
	}
	
	public void addService(String use, Object obj){
		this.services.put(use, obj);
	}
	
	
	public abstract JSONObject action(JSONObject jo);
}
