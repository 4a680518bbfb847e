/*
 * Base for services that answer a JSON request through action. Each one keeps its Android context
 * and a name-keyed object map filled by addService, where a repeated name replaces the old entry.
 */
package com.taldalin.hybrid.service;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 服务基类。
 */
public abstract class GenericService{
    public GenericService(Context context){
        this.context = context;
    }

    protected Context context;
    protected HashMap<String,Object> services = new HashMap<String,Object>();

    public void addService(String name,Object service){
        services.put(name,service);
    }

    public abstract JSONObject action(JSONObject json);
}
