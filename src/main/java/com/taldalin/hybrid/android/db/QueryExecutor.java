/*
 * A callback that runs database work on a given SQLiteDatabase and returns the result.
 */
package com.taldalin.hybrid.android.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * 数据库执行函数
 */
public interface QueryExecutor {
    public Object run(SQLiteDatabase db) throws Exception;
}
