/*
 * Runs raw SQL strings on the database reached through DatabaseManager, and emulates cascading
 * deletes from the entity metadata map held in EntityService.metaMap. The three-argument run loads
 * that map, then sends delete statements to runDeleteSQL and update statements to runUpdateSQL,
 * and both repeat the statement for every child table EntityService reports. Deletes pass through
 * doCascade, which selects the affected ids and hands each one to cascadeDelete. cascadeDelete
 * removes files named in a path column, recursively deletes related rows found through the
 * one-to-one and one-to-many metadata, and finally deletes the row itself. The query helpers turn
 * cursor rows into JSON objects keyed by column name.
 */
package com.taldalin.hybrid.orm;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.af.util.Pair;
import com.taldalin.hybrid.android.db.QueryExecutor;
import com.taldalin.hybrid.service.EntityService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SqlHelper {

	/**
	 * Executes the statement as-is, with no cascade handling and no metadata loading.
	 */
	public static void run(final Context context, final String sql)
			throws Exception {
		DatabaseManager.getInstance().executeQuery(new QueryExecutor() {
			public Object run(SQLiteDatabase db) throws Exception {
				db.execSQL(sql);
				return null;
			}
		});
	}

	public static void run(final Context context, final String sql, final String flag)
			throws Exception {
		// Must run before routing, because doCascade, cascadeDelete and deleteFileDB all read
		// EntityService.metaMap and index into it without a null check.
		EntityService.metaMap = DBMeta.getMeta(context); // 级联所用的meta，未建过EntityService时为null
		DatabaseManager.getInstance().executeQuery(new QueryExecutor() {
			public Object run(SQLiteDatabase db) throws Exception {
				String[] sqlStr = sql.trim().split("\\s+"); // 分割SQL语句
				// Matching is on the exact lowercase first token, so a statement starting with
				// "DELETE" or "Update" falls through to a plain execSQL with no cascade.
				if ("delete".equals(sqlStr[0])) { // 如果是删除sql
					runDeleteSQL(context, sql);
				} else if ("update".equals(sqlStr[0])) { // 如果是修改sql
					runUpdateSQL(context, sql);
				}else{
					db.execSQL(sql);
				}
				return null;
			}
		});

	}

	/**
	 * 跟删除语句有关的级联
	 * 
	 * @param context
	 * @param sql
	 * @throws Exception
	 */
	public static void runDeleteSQL(Context context, String sql)
			throws Exception {

		// The delete form is assumed to be "delete from table ...", so token 2 is the table name
		// and must be a key in metaMap.
		String[] sqlStr = sql.trim().split("\\s+"); // 分割SQL语句
		List<String> childStr = EntityService.getChildName(sqlStr[2]); // 获得子类名

		for (String str : childStr) { // 循环子类名
			// replaceFirst treats the table name as a regex and swaps its first occurrence. For
			// example, "delete from animal where id=3" with child "dog" becomes "delete from dog
			// where id=3".
			String sqlRes = sql.replaceFirst(sqlStr[2], str); // 替换TABLE名
			doCascade(context, sqlRes); // 处理所有级联关系
			runsql(context, sqlRes); // 执行SQL
		}
		
		// 处理该语句
		doCascade(context, sql); // 处理所有级联关系
		runsql(context, sql); // 执行SQL
	}

	/**
	 * 更新语句有关的级联
	 * 
	 * @param context
	 * @param sql
	 * @throws Exception
	 */
	public static void runUpdateSQL(Context context, String sql)
			throws Exception {
		String[] sqlStr = sql.trim().split("\\s+"); // 分割SQL语句
		// The update form is "update table set ...", so token 1 is the table name. Updates reach
		// child tables but trigger no cascade.
		List<String> childStr = EntityService.getChildName(sqlStr[1]); // 获得子类名
		for (String str : childStr) { // 循环子类名
			String sqlRes = sql.replaceFirst(sqlStr[1], str); // 替换TABLE名
			runsql(context, sqlRes); // 执行SQL
		}
		// 处理该语句
		runsql(context, sql); // 执行SQL

	}

	/**
	 * 级联删除
	 * 
	 * @param context
	 * @param sql
	 *            传入的SQL语句为下列其中之一：
	 *            delete from table
	 *            delete from table where colName/id = id
	 */
	public static void doCascade(Context context, String sql) {

		sql = sql.trim();
		HashMap<String, HashMap<String, Object>> metaMap = EntityService.metaMap; // 获得所有meta信息

		String[] deleteSql = sql.split("\\s+"); // 分割SQL语句
		// metaMap.get(tabName) 中key所对应的值为HashMap
		// 其中的key包括 关联表相关信息"onetoone"、"onetomany"
		// 以及 idColName、 idType、 tableName、columns

		// 获得id名，（主键名）
		String idColName = (String) metaMap.get(deleteSql[2]).get("idColName");

		// 将SELECT id 与传入的删除SQL 拼装
		String resql = sql.replaceFirst(deleteSql[0], "SELECT " + idColName);
		// resql swaps the leading "delete" for a select of the primary key. For example, "delete
		// from user where id = 1" becomes "SELECT id from user where id = 1", which lists exactly
		// the rows the delete would remove.
		try {
			JSONArray value = SqlHelper.list(context, resql);
			if (value.length() > 0) {
				// 迭代出字符串
				for (int j = 0; j < value.length(); j++) {
					/*
					 * 获得JSONObject,例如"{id=1}" "{user_id=1}"
					 */
					JSONObject job = value.getJSONObject(j);
					String res = job.get(idColName).toString();
					// Each matched id is cascaded on its own. Any failure is printed and
					// swallowed, so the caller still runs the original delete.
					cascadeDelete(context, deleteSql[2], res); // 调用级联删除
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 级联删除
	 * 
	 * @param context
	 * @param tableName
	 * @param idValue
	 */
	public static void cascadeDelete(Context context, String tableName,
			String idValue) throws Exception {

		/*
		 * 根据tableName,获得主键名,及metaMap的信息
		 */
		HashMap<String, HashMap<String, Object>> metaMap = EntityService.metaMap; // 获得所有meta信息
		String idColName = (String) metaMap.get(tableName).get("idColName"); // 获得id名

		// Files are removed first, because their paths are read from the row that is deleted at
		// the end of this method.
		deleteFileDB(context, tableName, idValue);
		/**
		 * 级联删除代码
		 */
		if (metaMap.containsKey(tableName)) { // 如果该MAP中包含该tableName
			/*
			 * 定义List用存储 tableName相关联的表
			 */
			List<String> cascadeTable = new ArrayList<String>();

			// Copying the one-to-one map before putAll keeps the one-to-many entries from being
			// written into the shared metadata. A key in both maps keeps the one-to-many Pair.
			HashMap<String, Pair> cascadeMap = new HashMap<String, Pair>((HashMap<String, Pair>) metaMap
					.get(tableName).get("onetoone")); // 获得级联信息,1-1的关联关系集合

			cascadeMap.putAll((HashMap<String, Pair>) metaMap.get(tableName).get(
					"onetomany")); // 添加进1-N的关联关系集合

			/*
			 * 将MAP中的 关联表（key）的信息逐一存入LIST中
			 */
			if (cascadeMap != null) {
				// 获得tableName所有级联表名称,以及对应的Pair对象
				Set<String> keys = cascadeMap.keySet();
				Iterator<String> iter = keys.iterator();
				// 将表名存入List；
				while (iter.hasNext()) {
					cascadeTable.add(iter.next());
				}
				/*
				 * 循环删除所有Tablename相关联的表
				 */
				String strSql = "";
				// For each relation, pair.col is the related table's metadata key and pair.type is
				// the column in that table compared with this row's id.
				for (String str : cascadeTable) {
					// Pair 获得Pair值集合
					Pair pair = cascadeMap.get(str);
					// 获得关联表的表名及主键
					String tableString = (String) metaMap.get(pair.col).get(
							"tableName");
					String tableId = (String) metaMap.get(pair.col).get(
							"idColName");
					// 拼装SQL
					String selSql;

					/*
					 * 如果关联表对应的主键ID类型为字符型，存入的value再拼装语句的时候加入''，
					 * 为数值型，值直接拼装
					 */
					if (metaMap.get(pair.col).get("idType").equals("STRING")) {
						// Whether the id is quoted depends on the related table's idType, although
						// the value being compared is this table's id.
						selSql = "SELECT " + tableId + " FROM " + tableString
								+ " WHERE " + pair.type + "='" + escape(idValue) + "'";
					} else {
						selSql = "SELECT " + tableId + " FROM " + tableString
								+ " WHERE " + pair.type + "=" + numericLiteral(idValue);
					}
					try {
						JSONArray array = SqlHelper.list(context, selSql);
						// 迭代获得所有级联记录的主键
						if (array.length() > 0) {
							for (int j = 0; j < array.length(); j++) {

								/*
								 * 获得JSONObject,例如"{image_id=1}" "{student_id=1}"
								 */
								JSONObject job = array.getJSONObject(j);
								String res = job.get(tableId).toString();
								// 如果id是字符型，值加引号
								if (job.get(tableId) instanceof String) {
									// Quoting follows the runtime type of the fetched value: a
									// String id is quoted and escaped, any other value is inserted
									// as its toString.
									strSql = "DELETE FROM " + pair.col
											+ " WHERE " + tableId + "='" + escape(res)
											+ "'";
								} else {
									strSql = "DELETE FROM " + pair.col
											+ " WHERE " + tableId + "=" + res;
								}

								// Recursing through runDeleteSQL repeats the whole cascade for the
								// related row and its own child tables before that row is deleted.
								runDeleteSQL(context, strSql); // 级联删除关联记录

							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		String delSql;

		if (metaMap.get(tableName).get("idType").equals("STRING")) {
			delSql = "DELETE FROM " + tableName + " WHERE " + idColName + "= '"
					+ escape(idValue) + "'";
		} else {
			delSql = "DELETE FROM " + tableName + " WHERE " + idColName + "="
					+ numericLiteral(idValue);
		}
		// Runs after every relation has been processed, even ones whose lookup threw, so the
		// parent row is always deleted.
		runsql(context, delSql);

	}

	// 转义SQL字符串字面量中的单引号
	private static String escape(String value) {
		// Doubles each single quote, so O'Brien becomes O''Brien. Null stays null and would be
		// concatenated as the text "null".
		return value == null ? null : value.replace("'", "''");
	}

	// 数值型主键直接拼装，非数值内容按字符串字面量处理
	private static String numericLiteral(String value) {
		// Accepts signed integers, decimals and exponents after trimming, so " 42 " gives 42 and
		// "1.5e3" passes unchanged. ".5" does not match and gets quoted.
		if (value != null
				&& value.trim().matches("[-+]?\\d+(\\.\\d*)?([eE][-+]?\\d+)?")) {
			return value.trim();
		}
		// Non-numeric input falls back to a quoted string literal, so abc becomes 'abc' and null
		// becomes 'null'.
		return "'" + escape(String.valueOf(value)) + "'";
	}

	public static void runsql(final Context context, final String sql)
			throws Exception {
		DatabaseManager.getInstance().executeQuery(new QueryExecutor() {
			public Object run(SQLiteDatabase db) throws Exception {
				db.execSQL(sql);
				return null;
			}
		});
	}
	
	public static void deleteFileDB(Context context, String tableName, String idValue) {

		HashMap<String, HashMap<String, Object>> metaMap = EntityService.metaMap; // 获得所有meta信息
		Map<String, Object> columns = (Map<String, Object>) metaMap
				.get(tableName).get("columns");
		// Only tables whose metadata columns include a "path" key have their files removed.
		if (columns.containsKey("path")) {
			if (columns != null) { // 如果列信息不为空
				String idColName = (String) metaMap.get(tableName).get("idColName"); // 获得id名
				String selSql;
				if ("STRING".equals(metaMap.get(tableName).get("idType"))) {
					selSql = "SELECT path FROM " + tableName + " WHERE " + idColName + "='"
							+ escape(idValue) + "'";
				} else {
					selSql = "SELECT path FROM " + tableName + " WHERE " + idColName + "="
							+ numericLiteral(idValue);
				}
				try {
					JSONArray array = SqlHelper.list(context, selSql);
					// 迭代获得所有文件路径
					if (array.length() > 0) {
						for (int i = 0; i < array.length(); i++) {

							/*
							 * 获得JSONObject,例如"{path=...}"
							 */
							JSONObject job = array.getJSONObject(i);
							// Every row selected by this id has its file deleted. Lookup errors
							// are printed and ignored.
							String filePath = job.get("path").toString();
							if(filePath != null){
								deleteFile(filePath);
							}

						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public static boolean deleteFile(String filePath) {
		File file = new File(filePath);
		// Returns true only for an existing regular file that was actually deleted. Directories
		// and missing paths print a failure message and return false.
		if (file.isFile() && file.exists()) {
			Boolean succeedDelete = file.delete();
			if (succeedDelete) {
				System.out.println("删除" + filePath + "成功！");
				return true;
			} else {
				System.out.println("删除" + filePath + "失败！");
				return false;
			}
		} else {
			System.out.println("删除" + filePath + "失败！");
			return false;
		}
	}
	
	/**
	 * 执行查询
	 * 
	 * @param context
	 * @param sql
	 * @return
	 * @throws Exception
	 */
	public static JSONArray list(Context context, String sql) throws Exception {
		// A pageSize of 0 skips the LIMIT clause, so every row is returned.
		return pagedList(context, sql, 0, 0);
	}
	
	/**
	 * 返回一行数据的结果集
	 * 
	 * @param context
	 * @param sql
	 * @return
	 * @throws Exception
	 */
	public static JSONObject singleRow(final Context context, final String sql) throws Exception {
		
		final JSONObject row = new JSONObject();
		
		Object obj = DatabaseManager.getInstance().executeQuery(new QueryExecutor() {
			public Object run(SQLiteDatabase db) throws Exception {
				Cursor cursor = null;
				try {
					cursor = db.rawQuery(sql, new String[] {  });

					// With no rows the method returns an empty JSONObject rather than failing.
					if (cursor.moveToNext()) {
						for (int i = 0; i < cursor.getColumnCount(); i++) {
							row.put(cursor.getColumnName(i), Column.normalizeValue(cursor, i));
						}
					}
					
					// 检查规范性，指定sql语句只应该返回一行数据。
					if(cursor.moveToNext()){
						// The cursor is still closed in the finally block before this exception
						// reaches the caller.
						throw new Exception("返回超过一条结果。");
					}
					
					return row;
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		});
		return (JSONObject)obj;
	}
	
	/**
	 * 带截取的查询
	 * 
	 * @param context
	 * @param sql
	 * @param pageNo 页码，从1开始。
	 * @param pageSize 页尺寸，大于0时分页。
	 * @return
	 * @throws Exception
	 */
	public static JSONArray pagedList(Context context, final String sql, final int pageNo, final int pageSize) throws Exception {
		final JSONArray array = new JSONArray();
		
		Object obj = DatabaseManager.getInstance().executeQuery(new QueryExecutor() {
			public Object run(SQLiteDatabase db) throws Exception {
				Cursor cursor = null;
				try {
					String pagedSql = sql;
					if(pageSize > 0){
						// pageNo is 1-based, so pageNo 3 with pageSize 20 appends "LIMIT 20 OFFSET
						// 40".
						pagedSql += " LIMIT " + pageSize + " OFFSET " + (pageNo - 1) * pageSize;
					}
					
					cursor = db.rawQuery(pagedSql, new String[] {  });

					while (cursor.moveToNext()) {
						JSONObject row = new JSONObject();
						for (int i = 0; i < cursor.getColumnCount(); i++) {
							// Keys are column names, so a later column with the same name
							// overwrites the earlier value in the row.
							row.put(cursor.getColumnName(i), Column.normalizeValue(cursor, i));
						}
						array.put(row);
					}
					
					return array;
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		});
		
		// The executor returns the array filled inside the callback, and it is cast back here.
		return (JSONArray)obj;
	}
	
}
