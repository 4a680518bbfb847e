/*
 * Answers a JSON request by running SQL and returning {code, data}, with 200 on success and 500
 * plus the exception message on failure. A request with "alias" takes the alias path. call looks
 * up a template path through SqlMapper, reads that file and renders it with the criteria and every
 * entry of services through ExpressionHelper. find then lists the rows, paged or not. If "count"
 * is present, getSumAndCnt wraps the same rendered SQL in a count and sum query. Requests with
 * "cmd" or "cmd2", or with no key at all, pass the raw "sql" string straight to SqlHelper.
 */
package com.taldalin.hybrid.service;

import android.content.Context;

import com.taldalin.hybrid.orm.JSonMapConverter;
import com.taldalin.hybrid.orm.SqlHelper;
import com.taldalin.hybrid.util.CommUtil;
import com.taldalin.hybrid.util.ExpressionHelper;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 提供可配置的SQL服务，使用指定的SQL
 *
 */
public class SqlService extends GenericService{
    private static final Logger log = LoggerFactory.getLogger(SqlService.class);

    public SqlService(Context context) {
        super(context);
    }

    @Override
    public JSONObject action(JSONObject json) {
        JSONObject result = new JSONObject();
        try{
            // Every branch below overwrites code and data before it returns, and the catch
            // rewrites both, so these values are replaced on every path.
            result.put("code", 500);
            result.put("data", "不可处理异常。");
            if (json.has("alias")){
                JSONObject data = new JSONObject();
                // Only the presence of "count" matters. The summary uses the same "criteria" plus
                // an optional "sums" array, and its row sits under data.sum beside data.rows.
                if (json.has("count")){
                    JSONObject sumJSON = this.getSumAndCnt(json.getString("alias"), json);
                    data.put("sum", sumJSON);
                    log.debug("得到行数：" + sumJSON);
                }
                // When pageNo is present, pageSize must be too, or getInt throws and the request
                // ends as 500. Without pageNo, -1 is passed for both page arguments.
                if (json.has("pageNo")){
                    // Both alias branches require a "criteria" object. Without it getJSONObject
                    // throws and the catch returns 500.
                    JSONArray array = this.find(json.getString("alias"), json.getJSONObject("criteria") , json.getInt("pageNo"), json.getInt("pageSize"));
                    result.put("code", 200);
                    data.put("rows", array);
                    result.put("data", data);
                    log.debug("得到数据" + data.toString());
                    return result;
                }else{
                    JSONArray array = find(json.getString("alias"), json.getJSONObject("criteria"), -1, -1);
                    result.put("code", 200);
                    data.put("rows", array);
                    result.put("data", data);
                    log.debug("得到数据" + data.toString());
                    return result;
                }
            }else if (json.has("cmd")){
                SqlHelper.run(context, json.getString("sql"));
                result.put("code", 200);
                result.put("data", "");
                return result;
            }
            else if (json.has("cmd2")){
                SqlHelper.run(context, json.getString("sql"), "cmd2");
                result.put("code", 200);
                result.put("data", "");
                return result;
            }
            else{
                // In this fallback the row array goes directly into data, unlike the alias path,
                // which wraps it as data.rows.
                JSONArray rows = SqlHelper.list(context, json.getString("sql"));
                result.put("code", 200);
                result.put("data", rows);
                return result;
            }
        }catch (Exception ex){
            try {
                result.put("code", 500);
                result.put("data", ex.getMessage());
            }catch (Exception e){}
        }
        return result;
    }

    public void run(String sql) throws Exception {
        SqlHelper.run(context, sql);
    }

    /**
     * 只需要得到sum，count
     *
     * @param sqlModuleName
     * @param jsonCriteria      SQL条件对象
     * @return                  {n: XXX, YYY: 111},其中YYY为指定的求和对象
     */
    public JSONObject getSumAndCnt(String sqlModuleName, JSONObject jsonCriteria) throws Exception{
        // Takes the whole request and reads its nested "criteria". For example, sums ["amount"]
        // and rendered SQL S become "select sum(amount) amount, count(*) n from ( S) ___t___",
        // read as one row.
        JSONObject param = jsonCriteria.getJSONObject("criteria");

        Map<String, Object> params = JSonMapConverter.toMap(param);
        String sql = call(sqlModuleName, params);

        JSONArray sums = null;
        if (jsonCriteria.has("sums")){
            sums = jsonCriteria.getJSONArray("sums");
        }
        sql = attachSumsOnSql(sql, sums);

        return SqlHelper.singleRow(context, sql);

    }

    /**
     * 使用SQL语句
     * @param sqlModuleName         SQL模块名称
     * @param jsonCriteria          SQL条件对象
     * @return                      JSON数组
     */
    public JSONArray find(String sqlModuleName, JSONObject jsonCriteria, int pageNo,
                          int pageSize) throws Exception
    {
        // load SQL module
        Map<String, Object> params = JSonMapConverter.toMap(jsonCriteria);
        // Newlines and tabs become spaces before paging. getSumAndCnt does not do this.
        String sql = call(sqlModuleName, params).replace("\n", " ").replace("\t", " ");

        // execute SQL module
        return SqlHelper.pagedList(context, sql, pageNo, pageSize);
    }

    /**
     * 连接sums对象。
     *
     * @param rawSql    源SQL
     * @param sums       求和字段名数组
     * @return          构造后的SQL
     */
    private String attachSumsOnSql(String rawSql, JSONArray sums) throws Exception{
        // Each name is inserted verbatim as both the summed column and its result key. A
        // non-string entry makes the cast throw.
        String sql = "select ";

        if (sums != null){
            for (int i = 0; i < sums.length(); i++){
                String name = (String)sums.get(i);
                sql += "sum("+ name + ") "+ name + ", ";
            }
        }

        // With null or empty sums the query is just "select count(*) n from ( S) ___t___". The
        // count always appears under key n.
        sql += "count(*) n from ( " + rawSql + ") ___t___";
        return sql;
    }

    /**
     * Load and render sql.
     *
     * @param alias                 SqlMapper中的别名
     * @param params                参数
     * @return                      渲染后的SQL
     */
    public String call(String alias, Map<String, Object> params){
        // The template file is read from the app file path plus "sqls/" plus the path mapped to
        // this alias.
        String path = SqlMapper.getSql(context, alias);

        // load sql.
        String sql = CommUtil.readFile(CommUtil.getFilePath(context) + "sqls/" + path);

        // include the place holder char
        sql = "$" + sql;

        // bind the other services.
        Iterator<String> itr = services.keySet().iterator();
        // Every services entry is written into the caller's map, so a criteria key with the same
        // name as a service is replaced by the service.
        while(itr.hasNext()){
            String key = itr.next();
            params.put(key, services.get(key));
        }

        // render
        sql = ExpressionHelper.run(sql, params).toString();

        return sql;
    }
}
