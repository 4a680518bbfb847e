// Stand-in for the maker's path library class com.af.path.Delegate: a parsed path program (see
// Program for the grammar). invoke looks the entity up in types (the ORM meta: entity name ->
// {"tableName", "columns", ...}), runs "select * from <tableName> [where <condition>]" through
// sqlRunner and returns the rows as a JSONArray of JSONObjects (numbers stay numbers, a null value
// is kept as JSONObject.NULL). The params map is not used: the program text arrives with its
// values already filled in.
package com.af.path;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Delegate {
    public HashMap<String, HashMap<String, Object>> types;
    public ISqlRunner sqlRunner;

    private final String entity;
    private final String condition;

    Delegate(String entity, String condition) {
        this.entity = entity;
        this.condition = condition;
    }

    public Object invoke(Map<String, Object> params) throws JSONException {
        HashMap<String, Object> meta = types == null ? null : types.get(entity);
        if (meta == null || meta.get("tableName") == null) {
            throw new IllegalArgumentException("未知实体: " + entity);
        }
        String sql = "select * from " + meta.get("tableName");
        if (condition != null && !condition.isEmpty()) {
            sql += " where " + condition;
        }
        List<Map<String, Object>> rows = sqlRunner.queryToList(sql);
        JSONArray result = new JSONArray();
        for (Map<String, Object> row : rows) {
            JSONObject o = new JSONObject();
            for (Map.Entry<String, Object> e : row.entrySet()) {
                o.put(e.getKey(), e.getValue() == null ? JSONObject.NULL : e.getValue());
            }
            result.put(o);
        }
        return result;
    }
}
