/*
 * Translates between ORM type names, SQLite column types and values. It quotes text values for SQL
 * literals, reads a cursor cell into a Java object by its stored type, and maps type names to
 * SQLite affinities.
 */
package com.taldalin.hybrid.orm;

import android.database.Cursor;
import android.database.CursorWindow;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCursor;

public class Column {

    /**
     * A null value becomes unquoted NULL. String, date and time values are escaped and quoted,
     * e.g. O'Neil becomes 'O''Neil'. Any other type is inserted as given. A null type throws
     * NullPointerException.
     */
    public static String normalizeValue(String type, String value) {
        if (value == null) {
            return "NULL";
        }

        type = type.toLowerCase();
        if (type.equals("string") == true || type.equals("date") == true || type.equals("time") == true) {
            return DatabaseUtils.sqlEscapeString(value);
        }
        else {
            return value;
        }

    }

    /**
     * Reads the current row's cell. The cast means only an SQLiteCursor works here. The checks run
     * null, string, float, long, so a BLOB cell throws, and a float comes back as Double.
     */
    public static Object normalizeValue(Cursor cursor, int cpos) {
        SQLiteCursor sqLiteCursor = (SQLiteCursor) cursor;
        CursorWindow cursorWindow = sqLiteCursor.getWindow();
        int pos = cursor.getPosition();

        Object value = null;
        if (cursorWindow.isNull(pos, cpos)) {
            value = null;
        }
        else if (cursorWindow.isString(pos, cpos)) {
            value = cursor.getString(cpos);
        }
        else if (cursorWindow.isFloat(pos, cpos)) {
            value = cursor.getDouble(cpos);
        }
        else if (cursorWindow.isLong(pos, cpos)) {
            value = cursor.getLong(cpos);
        }
        else {
            throw new RuntimeException("不支持的数据类型。");
        }
        return value;

    }

    /**
     * Matching ignores case, e.g. "Boolean" gives NUMERIC. Any unlisted type falls back to TEXT.
     */
    public static String normalizeType(String type) {
        type = type.toLowerCase();
        if (type.equals("string")) {
            return "TEXT";
        }
        else if (type.equals("date")) {
            return "TEXT";
        }
        else if (type.equals("time")) {
            return "TEXT";
        }
        else if (type.equals("integer")) {
            return "INTEGER";
        }
        else if (type.equals("boolean")) {
            return "NUMERIC";
        }
        else if (type.equals("double")) {
            return "REAL";
        }
        else if (type.equals("big_decimal")) {
            return "REAL";
        }
        else if (type.equals("blob")) {
            return "BLOB";
        }
        else {
            return "TEXT";
        }

    }

    /**
     * 类型兼容检查，目前始终视为兼容
     * 
     * @param jsonType
     * @param type
     * @return 总是 true
     */
    public static boolean isCompatible(String jsonType, String type) {
        return true;
    }

}
