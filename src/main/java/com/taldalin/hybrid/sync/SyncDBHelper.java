package com.taldalin.hybrid.sync;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.af.util.Pair;
import com.taldalin.hybrid.R;
import com.taldalin.hybrid.android.db.QueryExecutor;
import com.taldalin.hybrid.orm.DatabaseManager;
import com.taldalin.hybrid.service.EntityService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the SQLite tables from the ORM meta (DBMeta form): one table per entity named by
 * tableName, holding the id, the columns, the version and the foreign keys (associations and
 * inverseid). Column types follow EntityService.normalizeColType.
 */
public class SyncDBHelper {

    /**
     * Counts the sqlite_master rows of type table that have exactly this name. The name is bound
     * as a parameter, and the cursor is closed even when the query throws.
     */
    public static boolean hasTable(Context context, final String table) throws Exception {
        Object obj = DatabaseManager.getInstance().executeQuery(new QueryExecutor() {
            @Override
            public Object run(SQLiteDatabase db) throws Exception {
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery("select count(*) from sqlite_master where type = 'table' and name = ?",
                            new String[]{table});
                    return cursor.moveToFirst() && cursor.getInt(0) > 0;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        });
        // The executor result is unboxed here, so the query must always return a Boolean.
        return (Boolean) obj;
    }

    /**
     * The id column goes into the map first, so it leads the create statement. A later column
     * whose lower-case name equals the id's is then skipped.
     */
    public static void createTable(Context context, String table, HashMap<String, Object> entityMeta) throws Exception {
        String dialect = dialect(context);
        LinkedHashMap<String, String[]> cols = new LinkedHashMap<String, String[]>();
        String idColName = (String) entityMeta.get("idColName");
        String idGenerator = (String) entityMeta.get("idGenerator");
        if (idColName != null) {
            String idDef;
            // ID_AUTO makes the id an auto-increment integer key. Any other generator uses the
            // normalized idType plus PRIMARY KEY, and a missing idType gives TEXT PRIMARY KEY.
            if ("ID_AUTO".equals(idGenerator)) {
                idDef = "INTEGER PRIMARY KEY AUTOINCREMENT";
            } else {
                idDef = colType(dialect, (String) entityMeta.get("idType")) + " PRIMARY KEY";
            }
            // The map key is lower case, while the stored name keeps its case for the SQL text.
            cols.put(idColName.toLowerCase(), new String[]{idColName, idDef});
        }
        addColumns(cols, dialect, entityMeta, true);

        // Example: id ID with ID_AUTO and one column NAME with no type gives create table T (ID
        // INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT). The first flag puts commas only between
        // columns.
        StringBuilder sb = new StringBuilder("create table " + table + " (");
        boolean first = true;
        for (String[] col : cols.values()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append(col[0]).append(" ").append(col[1]);
            first = false;
        }
        sb.append(")");
        execSQL(sb.toString());
    }

    /**
     * Adds the columns the meta names and the table lacks. Existing columns are left as they are.
     */
    public static void updateTable(Context context, String table, HashMap<String, Object> entityMeta) throws Exception {
        LinkedHashMap<String, String[]> cols = new LinkedHashMap<String, String[]>();
        // With withOwn set, the foreign keys are included too, so this also covers what
        // createOrUpdateLinkColumn would add.
        addColumns(cols, dialect(context), entityMeta, true);
        addMissingColumns(table, cols);
    }

    /**
     * Adds the foreign-key columns (associations, inverseid) of one entity to its table.
     */
    public static void createOrUpdateLinkColumn(Context context, HashMap<String, Object> entityMeta) throws Exception {
        String table = (String) entityMeta.get("tableName");
        LinkedHashMap<String, String[]> cols = new LinkedHashMap<String, String[]>();
        // With withOwn false, only associations and inverseid columns are collected.
        addColumns(cols, dialect(context), entityMeta, false);
        addMissingColumns(table, cols);
    }

    /**
     * Adds the single column key2 to table2 when it is absent. The type goes through the same
     * normalization, and a null type gives TEXT.
     */
    public static void createOrUpdateLinkColumn(Context context, String table2, String key2, String type) throws Exception {
        LinkedHashMap<String, String[]> cols = new LinkedHashMap<String, String[]>();
        cols.put(key2.toLowerCase(), new String[]{key2, colType(dialect(context), type)});
        addMissingColumns(table2, cols);
    }

    /**
     * Collects column name and type: with withOwn the entity's own columns and version, always
     * the foreign keys. Keys are lower case, as SQLite column names ignore case.
     */
    @SuppressWarnings("unchecked")
    private static void addColumns(LinkedHashMap<String, String[]> cols, String dialect,
                                   HashMap<String, Object> md, boolean withOwn) {
        // Both the verColName and verName columns, when named, take the verType.
        if (withOwn) {
            addPairs(cols, dialect, (Map<String, Pair>) md.get("columns"));
            String verType = (String) md.get("verType");
            addColumn(cols, (String) md.get("verColName"), colType(dialect, verType));
            addColumn(cols, (String) md.get("verName"), colType(dialect, verType));
        }
        addPairs(cols, dialect, (Map<String, Pair>) md.get("associations"));
        addPairs(cols, dialect, (Map<String, Pair>) md.get("inverseid"));
    }

    private static void addPairs(LinkedHashMap<String, String[]> cols, String dialect, Map<String, Pair> pairs) {
        if (pairs == null) {
            return;
        }
        for (Pair pair : pairs.values()) {
            addColumn(cols, pair.col, colType(dialect, pair.type));
        }
    }

    private static void addColumn(LinkedHashMap<String, String[]> cols, String name, String type) {
        // Absent names, including the text null, are skipped, so no column gets that name.
        if (name == null || name.length() == 0 || "null".equals(name)) {
            return;
        }
        // The first type seen for a name wins; later entries with the same name in any case are
        // ignored.
        if (!cols.containsKey(name.toLowerCase())) {
            cols.put(name.toLowerCase(), new String[]{name, type});
        }
    }

    /**
     * The type is upper-cased before normalization, so meta types match in any case.
     */
    private static String colType(String dialect, String type) {
        if (type == null) {
            return "TEXT";
        }
        return EntityService.normalizeColType(dialect, type.toUpperCase());
    }

    private static String dialect(Context context) {
        return context.getResources().getString(R.string.dialect);
    }

    private static void addMissingColumns(String table, LinkedHashMap<String, String[]> cols) throws Exception {
        // Existing names are read once, before any alter statement runs.
        Set<String> existing = columnNames(table);
        List<String> sqls = new ArrayList<String>();
        for (Map.Entry<String, String[]> e : cols.entrySet()) {
            if (!existing.contains(e.getKey())) {
                sqls.add("alter table " + table + " add column " + e.getValue()[0] + " " + e.getValue()[1]);
            }
        }
        // Statements run one by one. A failure stops the rest, and columns already added stay in
        // the table.
        for (String sql : sqls) {
            execSQL(sql);
        }
    }

    private static Set<String> columnNames(final String table) throws Exception {
        Object obj = DatabaseManager.getInstance().executeQuery(new QueryExecutor() {
            @Override
            public Object run(SQLiteDatabase db) throws Exception {
                Set<String> names = new HashSet<String>();
                Cursor cursor = null;
                try {
                    // A missing table returns no rows, so every collected column then counts as
                    // missing.
                    cursor = db.rawQuery("pragma table_info(" + table + ")", null);
                    int idx = cursor.getColumnIndex("name");
                    while (cursor.moveToNext()) {
                        // Names are lower-cased so they compare equal to the lower-case map keys.
                        names.add(cursor.getString(idx).toLowerCase());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return names;
            }
        });
        return (Set<String>) obj;
    }

    private static void execSQL(final String sql) throws Exception {
        DatabaseManager.getInstance().executeQuery(new QueryExecutor() {
            @Override
            public Object run(SQLiteDatabase db) throws Exception {
                db.execSQL(sql);
                return null;
            }
        });
    }
}
