/*
 * Runs a named path program. action maps the alias through PathMapper to a file under the paths
 * directory. It evaluates that file's text as an expression to produce the program text, parses
 * the result with Program, and invokes the Delegate with database metadata and a paging
 * SqlExecutor. The reply carries code 200 and the result. On failure it carries code 500 with the
 * message and stack trace, after the trace is posted to the server's log endpoint.
 */
package com.taldalin.hybrid.service;

import android.content.Context;

import com.af.path.Delegate;
import com.af.path.Program;
import com.taldalin.hybrid.orm.DBMeta;
import com.taldalin.hybrid.orm.JSonMapConverter;
import com.taldalin.hybrid.util.CommUtil;
import com.taldalin.hybrid.util.ExpressionHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class PathService extends GenericService {
    public PathService(Context context){
        super(context);
    }

    @Override
    public JSONObject action(JSONObject json) {
        JSONObject result = new JSONObject();

        try{
            result.put("code",500);
            result.put("data","不可处理异常。");

            String alias = json.getString("alias");
            String fn = PathMapper.getPath(context,alias);

            // These defaults mean no paging. If pageSize is given, pageNo must be given too, or
            // getInt throws.
            int pageSize = -1;
            int pageNo = 0;

            if (json.has("pageSize")){
                pageSize = json.getInt("pageSize");
                pageNo = json.getInt("pageNo");
            }

            String base = CommUtil.getFilePath(context) + "paths/";
            String file = base + fn;
            checkInside(base, file);
            String xpath = CommUtil.readFile(file);
            Map<String,Object> params = JSonMapConverter.toMap(json.getJSONObject("data"));
            // params starts from the request data; call then adds this service's registered
            // objects to it.
            xpath = call(xpath,params);

            Program prog = new Program(xpath);
            Delegate d = prog.parse();
            d.types = DBMeta.getMeta(context);
            d.sqlRunner = new SqlExecutor(context,pageNo,pageSize);

            // The delegate is invoked with an empty map, so request data reaches it only through
            // the text produced by call.
            result.put("data",d.invoke(new HashMap<String, Object>()));
            result.put("code", 200);
        }
        catch (Exception ex){
            try{
                // Posts the stack trace to the stored cc_base_url plus "/rs/log".
                // RestService.action turns its own failures into a reply, so the return value is
                // ignored.
                RestService rest = new RestService(context);
                JSONObject param = new JSONObject();
                String url = CommUtil.getSharedPreference(context,"cc_base_url");
                url = url + "/rs/log";
                param.put("action","post");
                param.put("url",url);

                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter);
                ex.printStackTrace(printWriter);
                param.put("data",stringWriter.getBuffer().toString());

                rest.action(param);

                result.put("code",500);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                PrintStream ps = new PrintStream(baos);
                ex.printStackTrace(ps);
                String exception = baos.toString();
                result.put("exception", exception);
                result.put("data", ex.getMessage());
            }
            catch (Exception ex2){
                // If this block throws, result keeps whatever was already put, starting from the
                // preset 500 and generic message.
                ;
            }
        }

        return result;
    }

    public String call(String raw,Map<String,Object> params){
        // The "$" is prepended before evaluation. The string form of the evaluated value becomes
        // the program text.
        raw = "$" + raw;
        // Only objects added through addService are copied in, and they overwrite request keys of
        // the same name.
        Iterator<String> itr = services.keySet().iterator();

        while (itr.hasNext()) {
            String key = itr.next();
            params.put(key,services.get(key));
        }

        raw = ExpressionHelper.run(raw,params).toString();

        return raw;
    }

    private static void checkInside(String base, String file) throws IOException {
        // Same check as in run: the canonical file path must start with the canonical paths
        // directory plus a separator.
        String basePath = new File(base).getCanonicalPath();
        String filePath = new File(file).getCanonicalPath();

        if (!filePath.startsWith(basePath + File.separator)) {
            throw new IOException("文件路径不在目录内。");
        }
    }
}
