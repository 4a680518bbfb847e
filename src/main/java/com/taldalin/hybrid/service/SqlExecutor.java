/*
 * Runs SQL for the path program and returns rows as maps from column name to value. queryToList
 * hands a callback to the shared DatabaseManager, which supplies the database. The callback
 * optionally appends paging, walks the cursor, converts each cell with normalizeValue and closes
 * the cursor in all cases. Rows are collected into a list captured by the callback, and that list
 * is what gets returned.
 */
package com.taldalin.hybrid.service;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import com.af.path.ISqlRunner;
import com.taldalin.hybrid.android.db.QueryExecutor;
import com.taldalin.hybrid.orm.DatabaseManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * xpath的sql执行程序。
 */
public class SqlExecutor implements ISqlRunner {
    public SqlExecutor(Context context, int pageNo, int pageSize) {
        this.context = context;
        this.pageNo = pageNo;
        this.pageSize = pageSize;
    }

    Context context;
    int pageNo;
    int pageSize;

    public List<Map<String,Object>> queryToList(final String sql){
        final List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        try {
            DatabaseManager.getInstance().executeQuery(new QueryExecutor() {
                @Override
                public Object run(SQLiteDatabase db) throws Exception {
                    Cursor cursor = null;

                    try {
                        String pagedSql = sql;

                        //分页
                        if (pageSize > 0) {
                            // pageNo counts from 1: pageNo 3 with pageSize 20 gives "LIMIT 20
                            // OFFSET 40". A pageSize of 0 or -1 leaves the SQL unchanged.
                            pagedSql += " LIMIT " + pageSize + " OFFSET " + (pageNo - 1) * pageSize;
                        }

                        cursor = db.rawQuery(pagedSql, new String[0]);

                        while (cursor.moveToNext()) {
                            Map<String, Object> row = new HashMap<String, Object>();

                            for (int i = 0; i < cursor.getColumnCount(); i++) {
                                // Columns sharing a name share one key, and the later column's
                                // value wins.
                                row.put(cursor.getColumnName(i), normalizeValue(cursor, i));
                            }

                            list.add(row);
                        }

                        return list;
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            });
        }
        catch (RuntimeException ex){
            // Unchecked exceptions pass through unchanged. Checked ones are wrapped, since
            // queryToList declares none.
            throw ex;
        }
        catch (Exception ex){
            throw new RuntimeException(ex);
        }

        return list;
    }

    private static Object normalizeValue(Cursor cursor,int idx){
        // Requires an SQLiteCursor, which rawQuery returns here. Its window reports each cell's
        // stored type at the current row.
        SQLiteCursor sqLiteCursor = (SQLiteCursor)cursor;
        CursorWindow cursorWindow = sqLiteCursor.getWindow();
        int pos = cursor.getPosition();

        if (cursorWindow.isNull(pos,idx)){
            return null;
        }
        else{
            if (cursorWindow.isString(pos,idx)){
                return cursor.getString(idx);
            }
            else if(cursorWindow.isFloat(pos,idx)){
                // A real becomes a BigDecimal through the double's string form, so 0.1 stays 0.1.
                // An integer becomes an exact BigDecimal, and a BLOB cell falls through to the
                // exception.
                return BigDecimal.valueOf(cursor.getDouble(idx));
            }
            else if(cursorWindow.isLong(pos,idx)){
                return new BigDecimal(cursor.getLong(idx));
            }
            else{
                throw new RuntimeException("不支持的数据类型。");
            }
        }
    }
}
