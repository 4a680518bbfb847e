/*
 * Runs a named logic script. action unwraps an alias and a data object. run maps the alias through
 * LogicMapper to a file under the logics directory, reads the file and evaluates it with
 * ExpressionHelper. The script sees the request data plus every registered service by name. The
 * constructor registers the built-in services, including itself as "logic", then adds plugins
 * listed in the plugin.txt asset; a plugin replaces any built-in of the same name.
 */
package com.taldalin.hybrid.service;

import android.content.Context;
import android.util.Log;

import com.taldalin.hybrid.android.task.HintPlugin;
import com.taldalin.hybrid.ext.Logic;
import com.taldalin.hybrid.util.CommUtil;
import com.taldalin.hybrid.util.ExpLog;
import com.taldalin.hybrid.util.ExpressionHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 业务服务，用于对业务进行运算及执行
 */
public class LogicService extends GenericService {

    private static final Logger log = LoggerFactory.getLogger(LogicService.class);

    public LogicService(Context context){
        super(context);

        // If one step here fails, the remaining built-ins are skipped, but plugins are still
        // loaded afterwards.
        try {
            //注入各种默认服务
            services.put("log",new ExpLog());

            EntityService entityService = new EntityService(context);
            SqlService sqlService = new SqlService(context);
            services.put("entity",entityService);
            services.put("sql",sqlService);
            services.put("logic",this);

            if (!services.containsKey("hint")){
                services.put("hint",new HintPlugin(null));
            }

            RestService restService = new RestService(context);
            services.put("rest",restService);

            PathService pathService = new PathService(context);
            services.put("path",pathService);

            //注入HybridContext对象
            services.put("context",CommUtil.getHybridContext(context));

        }
        catch (Exception ex){
            ex.printStackTrace();
        }

        injectOthers(context);
    }

    private void injectOthers(Context context){
        BufferedReader reader = null;

        try {
            // Each line has the form "name,className", trimmed on both sides. The class needs a
            // public no-argument constructor and must be a Logic: "report, a.b.Report" registers
            // an instance under "report".
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open("plugin.txt")));
            String line;

            while ((line = reader.readLine()) != null) {
                String[] parts = line.split(",");
                Logic logic = (Logic)(Class.forName(parts[1].trim()).newInstance());
                logic.setContext(context);
                services.put(parts[0].trim(), logic);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public JSONObject action(JSONObject json){
        //{"alias":"chartTest","data":{}}
        JSONObject result = new JSONObject();

        try{
            // Preset failure reply. It is replaced by code 200 only after run returns.
            result.put("code", 500);
            result.put("data","不可处理异常。");

            // A missing alias or data field makes the getter throw, which yields code 500 with
            // that exception's message.
            String alias = json.getString("alias");
            Object obj = run(alias,json.getJSONObject("data"));

            result.put("code",200);
            result.put("data",obj);
        }
        catch (Exception ex){
            try {
                result.put("code", 500);
                result.put("data", ex.getMessage());
            }
            catch (Exception ex2){

            }
        }

        return result;
    }

    public Object run(String alias,JSONObject json) throws Exception{
        String path = LogicMapper.getLogic(context,alias);
        String base = CommUtil.getFilePath(context) + "logics/";
        String file = base + path;
        // Runs before the file is read, so a mapped path cannot reach outside the logics
        // directory.
        checkInside(base, file);
        String text = CommUtil.readFile(file);

        Map<String,Object> params = new HashMap<String,Object>();
        // Put in before the services, so a plugin registered as "data" would replace the request
        // data.
        params.put("data",json);
        Iterator<String> itr = services.keySet().iterator();

        while(itr.hasNext()){
            String key = itr.next();
            params.put(key,services.get(key));
        }

        Object result = ExpressionHelper.run(text, params);
        if (result == null)
            Log.d("执行表达式后返回", "null");
        else
            Log.d("执行表达式后返回",result + "");

        return result;
    }

    private static void checkInside(String base, String file) throws IOException {
        // Canonical paths resolve ".." and links. Base "/f/logics/" with file
        // "/f/logics/../x.logic" gives "/f/x.logic", which lacks the "/f/logics/" prefix and is
        // rejected. Requiring the trailing separator also stops a sibling such as "/f/logicsOld/a"
        // from passing.
        String basePath = new File(base).getCanonicalPath();
        String filePath = new File(file).getCanonicalPath();

        if (!filePath.startsWith(basePath + File.separator)) {
            throw new IOException("文件路径不在目录内。");
        }
    }
}
