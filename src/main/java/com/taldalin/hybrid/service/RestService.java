/*
 * Calls a remote HTTP endpoint described by a JSON request and returns the response body parsed as
 * JSON. action wraps execute and gives code 200 with the parsed JSONObject or JSONArray, or code
 * 500 with the exception message. execute reads action ("get" or "post" in any case), url and, for
 * post, an optional data string. Post bodies may be encrypted and post replies decrypted, as
 * DevConfig directs.
 */
package com.taldalin.hybrid.service;

import android.content.Context;
import android.os.StrictMode;

import com.taldalin.hybrid.util.DevConfig;
import com.taldalin.hybrid.util.EncryUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * rest服务
 */
public class RestService extends GenericService {
    public RestService(Context context){
        super(context);
    }

    @Override
    public JSONObject action(JSONObject json) {
        JSONObject result = new JSONObject();

        try{
            // Preset reply, kept only if building the error reply fails as well.
            result.put("code",500);
            result.put("data","不可处理异常。");
            Object obj = execute(json);
            result.put("code",200);
            result.put("data",obj);
        }
        catch (Exception ex){
            try{
                result.put("code",500);
                result.put("data",ex.getMessage());
            }
            catch (Exception ex2){
                ;
            }
        }

        return  result;
    }

    public Object execute(JSONObject json) throws Exception{
        String method = json.getString("action");
        String result;

        // Set on the calling thread before any request, so StrictMode permits the network call on
        // whichever thread runs it.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Compared after lowercasing, so "GET" and "Post" match. Any other action throws below.
        if (method.toLowerCase().equals("get")){
            HttpGet getMethod = new HttpGet(json.getString("url"));
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(getMethod);

            // Any status other than 200, other 2xx codes included, throws. This branch sets no
            // timeout and does no decryption.
            if (response.getStatusLine().getStatusCode() == 200) {
                result = EntityUtils.toString(response.getEntity(), "UTF8");
            }
            else{
                throw new Exception("调用失败。");
            }
        }
        else if (method.toLowerCase().equals("post")){
            HttpPost httpPost = new HttpPost(json.getString("url"));

            // The body is sent only when data is present, not JSON null and not empty; otherwise
            // the POST has no entity.
            if (!json.isNull("data") && json.getString("data").length() != 0) {
                String data = json.getString("data");

                // The whole data string is encrypted before being wrapped as a UTF-8 entity.
                if (DevConfig.isEncrypt()){
                    data = EncryUtil.encry(data, DevConfig.getEncryptType(), DevConfig.getEncryptKey());
                }

                httpPost.setEntity(new StringEntity(data, "UTF8"));
            }

            HttpClient httpClient = new DefaultHttpClient();
            // Connection timeout in milliseconds, that is 200 seconds, set on the POST client
            // only.
            httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 200000);
            HttpResponse response = httpClient.execute(httpPost);

            if (response.getStatusLine().getStatusCode() == 200) {
                result = EntityUtils.toString(response.getEntity(), "UTF8");

                if(DevConfig.isDecry())
                {
                   // Decryption happens before the JSON check, so it is the decrypted text that
                   // must start with "{" or "[".
                   result=EncryUtil.decry(result,DevConfig.getDecryType(),DevConfig.getDecryKey());
                }
            }
            else{
                throw  new Exception("调用失败。");
            }
        }
        else{
            throw new Exception("不支持的rest调用方式。");
        }

        Object parsed;

        // Only the first character decides the branch. A body with leading whitespace such as "
        // {}", or a plain string, fails; malformed JSON after the bracket throws from the
        // constructor.
        if (result.startsWith("{")){
            parsed = new JSONObject(result);
        }
        else if(result.startsWith("[")){
            parsed = new JSONArray(result);
        }
        else{
            throw new Exception("调用rest服务失败。");
        }

        return parsed;
    }

    private boolean parseArray(JSONArray array,List<Map<String,Object>> list){
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                Map<String,Object> map = new HashMap<String,Object>();
                list.add(map);

                if (!parseJSON(obj,map)){
                    return false;
                }
            }

            return true;
        }
        catch (Exception ex){
            return false;
        }
    }

    private boolean parseJSON(JSONObject obj,Map<String,Object> map){
        try{
            Iterator<String> itr = obj.keys();

            while (itr.hasNext()){
                String key = itr.next();
                Object property = obj.get(key);
                ValueWrapper wrapper = new ValueWrapper();

                if (!parseProperty(property,wrapper)){
                    return false;
                }
                else{
                    map.put(key,wrapper.value);
                }
            }

            return true;
        }
        catch (Exception ex){
            return false;
        }
    }

    private boolean parseProperty(Object property,ValueWrapper wrapper){
        if (property instanceof JSONArray){
            List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();

            if (!parseArray((JSONArray) property, list)) {
                return false;
            }
            else{
                wrapper.value = list;
            }
        }
        else if(property instanceof JSONObject){
            Map<String,Object> map = new HashMap<String,Object>();

            if (!parseJSON((JSONObject)property,map)){
                return false;
            }
            else{
                wrapper.value = map;
            }
        }
        else {
            wrapper.value = property;
        }

        return true;
    }
}
