/*
 * Caches ORM metadata from orm.json in the app files directory as static maps keyed by entity
 * name, and writes it back. getMeta loads lazily through readDBMeta. str2Map keeps selected
 * attributes per entity, turning column-like sections into name-to-Pair maps and inverses into
 * string maps. The special key _entityLiftMap_ is stored both as an entry and in entityLiftMap.
 * saveMeta writes the current metaMap as Gson JSON to the same file.
 */
package com.taldalin.hybrid.orm;

import android.content.Context;

import com.af.util.Pair;
import com.taldalin.hybrid.util.LogUtil;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DBMeta implements Serializable {

    private static HashMap<String, HashMap<String, Object>> metaMap = null;

    public static HashMap<String, String> entityLiftMap = null;

    /**
     * When orm.json is missing or unreadable, metaMap stays null and null is returned, and each
     * later call tries the file again. A parse error partway through leaves the entries str2Map
     * had already filled.
     */
    public static HashMap<String, HashMap<String, Object>> getMeta(Context context) {
    	if(metaMap==null){
    		readDBMeta(context);
    		return metaMap;
    	}
        return metaMap;
    }
    
    /**
     * When metaMap is null, Gson writes the text null. Write errors reach the caller after the
     * writer is closed.
     */
    public static void saveMeta(Context context) throws Exception{
    	String path = context.getFilesDir().getAbsolutePath()+File.separator+"orm.json";
        Gson gson = new Gson();
        String json = gson.toJson(metaMap);
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path)));
            bw.write(json);
        } finally {
            if (bw != null) {
                bw.close();
            }
        }
    }

    private static void readDBMeta(Context context){
    	try{
    		String path = context.getFilesDir().getAbsolutePath()+File.separator+"orm.json";
        	File file = new File(path);
        	if(!file.exists()){
        		//找不到可管理的orm文件，此documents没有可用orm配置
        		return;
        	}
            BufferedReader br = null;
            try {
            	String json = "";
                br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                String line;
                while ((line = br.readLine()) != null) {
                    // Lines are joined with no separator, which leaves JSON intact as long as no
                    // string value spans a line break.
                    json += line;
                }
                str2Map(json);
            } finally {
                if (br != null) {
                    br.close();
                }
            }

    	}catch(Exception e){
    		LogUtil.d("DBMeta", "读orm配置异常。");
    	}
    	
    }
    
    /**
     * Both maps are replaced on every call, so earlier metadata is discarded, not merged. Example:
     * {"_entityLiftMap_":{"A":"B"}} gives entityLiftMap A→B and metaMap["_entityLiftMap_"] =
     * {A:B}.
     */
    public static void str2Map(String lump) throws JSONException {
    	metaMap = new HashMap<String, HashMap<String, Object>>();
    	entityLiftMap = new HashMap<String, String>();
        JSONObject jo = new JSONObject(lump);
        Iterator<String> itr = jo.keys();
        while (itr.hasNext()) {
            String attr = itr.next();
            if (attr.equals("_entityLiftMap_")) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                metaMap.put(attr, map);

                entityLiftMap = new HashMap<String, String>();
                JSONObject lift = jo.getJSONObject(attr);
                Iterator<String> liftItr = lift.keys();
                while (liftItr.hasNext()) {
                    String key = liftItr.next();
                    entityLiftMap.put(key, lift.getString(key));
                    map.put(key, lift.getString(key));
                }
            }
            else {
                HashMap<String, Object> map = new HashMap<String, Object>();
                metaMap.put(attr, map);
                // Every other top-level value must be a JSON object, or getJSONObject throws.
                str2Map(map, jo.getJSONObject(attr));
            }
        }
    }

    /**
     * Only the attributes named below are copied; any other key is dropped.
     */
    private static void str2Map(HashMap<String, Object> map, JSONObject jo) throws JSONException {
        Iterator<String> itr = jo.keys();
        while (itr.hasNext()) {
            // 提取属性和归并属性值
            String attr = itr.next();
            if (attr.equals("entityName") || attr.equals("idName") || attr.equals("verName")
                    || attr.equals("verColName") || attr.equals("idColName") || attr.equals("idType")
                    || attr.equals("verType")) {
                map.put(attr, jo.getString(attr));
            }
            else if (attr.equals("idGenerator")) {
                String v = jo.getString(attr);
                // ID_SEQ is rewritten to ID_AUTO, and other generator names are kept as given.
                if (v.equals("ID_SEQ")) {
                    map.put("idGenerator", "ID_AUTO");
                }
                else {
                    map.put("idGenerator", v);
                }
            }
            else if (attr.equals("sequence")) {
                map.put("sequence", jo.getString(attr));
            }
            else if (attr.equals("tableName")) {
                String tn = jo.getString(attr);
                // Only the text before the first dot is stripped, e.g. "dbo.users" gives "users"
                // and "a.b.c" gives "b.c".
                if (tn.contains(".")) {
                    map.put(attr, tn.substring(tn.indexOf('.') + 1));
                }
                else {
                    map.put(attr, jo.getString(attr));
                }
            }
            else if (attr.equals("columns") || attr.equals("links") || attr.equals("onetoone")
                    || attr.equals("onetomany") || attr.equals("associations") || attr.equals("inverseid")
                    || attr.equals("subclasses")) {
                HashMap<String, Pair> cols = new HashMap<String, Pair>();
                map.put(attr, cols);
                // A null section still gets an empty map, so callers find the key present.
                if (jo.isNull(attr) == false) {
                    DBMeta.addPairs(cols, jo.getJSONObject(attr));
                }
            }
            else if (attr.equals("inverses")) {
                HashMap<String, String> cols = new HashMap<String, String>();
                map.put(attr, cols);
                if (jo.isNull(attr) == false) {
                    DBMeta.addInverse(cols, jo.getJSONObject(attr));
                }
            }
        }
    }

    /**
     * Takes two forms: an object {"col":…, "type":…}, or a string whose first and last characters
     * are dropped, e.g. "(name:string)" gives Pair("name","string"). A string with no colon throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void addPairs(HashMap<String, Pair> map, JSONObject jo) throws JSONException {
        Iterator<String> itr = jo.keys();
        Pair pair;
        while (itr.hasNext()) {
            String attr = itr.next();
            if (jo.get(attr) instanceof JSONObject) {
                JSONObject p = jo.getJSONObject(attr);
                pair = new Pair(p.getString("col"), p.getString("type"));
                map.put(attr, pair);
            }
            else {
                String[] v = jo.getString(attr).substring(1).split(":");
                pair = new Pair(v[0], v[1].substring(0, v[1].length() - 1));
                map.put(attr, pair);
            }
        }
    }

    private static void addInverse(HashMap<String, String> map, JSONObject jo) throws JSONException {
        Iterator<String> itr = jo.keys();
        while (itr.hasNext()) {
            String attr = itr.next();
            map.put(attr, jo.getString(attr));
        }
    }

}
