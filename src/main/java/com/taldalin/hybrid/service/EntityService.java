/*
 * Saves and deletes entity rows in the local SQLite database from JSON, driven by per-entity
 * metadata maps. action dispatches "delete" to delete and "save"/"saveBatch" to the public
 * partialSave. partialSave picks the entity's metadata, merging in parent metadata when the entity
 * appears in entityLiftMap. The private partialSave then chooses insert or update, builds SQL text
 * from literals produced by normalizeValue, and runs it through DatabaseManager. Afterwards it
 * recurses into linked child rows, passing along the id it just wrote. metaMap and entityLiftMap
 * are static, so every instance reads and overwrites the same maps.
 */
package com.taldalin.hybrid.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.af.util.Pair;
import com.taldalin.hybrid.R;
import com.taldalin.hybrid.android.db.QueryExecutor;
import com.taldalin.hybrid.orm.DBMeta;
import com.taldalin.hybrid.orm.DatabaseManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 实体操作
 */
public class EntityService extends GenericService {

	/**
	 * 实体操作
	 *
	 * @param context
	 */
	public EntityService(Context context) {
		super(context);
		// Each new instance reassigns the static metaMap and entityLiftMap. All instances and the
		// static helpers therefore share whichever maps were loaded last.
		metaMap = DBMeta.getMeta(context);
		entityLiftMap = DBMeta.entityLiftMap;
	}
	
	private String findDialect() throws Exception {
		// The dialect is read from a string resource on every call. normalizeVer and
		// normalizeValue compare it only against "Oracle"; any other value gets the non-Oracle
		// literals.
		return context.getResources().getString(R.string.dialect);
	}

	/**
	 * 深度克隆
	 * 
	 * @param o
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public <T extends Serializable> T deepClone(T o) throws Exception {
		// Copies the object by serializing it to an in-memory byte array and reading it back. The
		// object and everything it reaches must be Serializable, or writeObject throws.
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(byteOut);
		out.writeObject(o);
		out.flush();
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(
				byteOut.toByteArray()));
		// The cast through getClass().cast gives the copy the same runtime class as the argument.
		return (T) o.getClass().cast(in.readObject());
	}

	/**
	 * 元数据增强
	 * 
	 * @param pmd
	 * @param entityName
	 * @throws Exception
	 */
	private void enhanceMetaData(HashMap<String, Object> pmd,
			String entityName) throws Exception {
		// 增强links;
		HashMap<String, Object> md = metaMap.get(entityName);
		@SuppressWarnings("unchecked")
		HashMap<String, Pair> links = (HashMap<String, Pair>) md.get("links");
		@SuppressWarnings("unchecked")
		HashMap<String, Pair> plinks = (HashMap<String, Pair>) pmd.get("links");
		// Both metadata maps must hold a "links" map; a missing one fails here with a
		// NullPointerException.
		for (String key : links.keySet()) {
			plinks.put(key, this.deepClone(links.get(key)));
		}

		// 增强subclasses
		@SuppressWarnings("unchecked")
		HashMap<String, Pair> sub = (HashMap<String, Pair>) (md.containsKey("subclasses") ? md
				.get("subclasses") : (new HashMap<String, Pair>()));
		@SuppressWarnings("unchecked")
		HashMap<String, Pair> psub = (HashMap<String, Pair>) (pmd
				.containsKey("subclasses") ? pmd.get("subclasses")
				: (new HashMap<String, Pair>()));
		// The map is put back because psub may be a fresh empty map when the parent had no
		// subclasses.
		pmd.put("subclasses", psub);
		for (String key : sub.keySet()) {
			psub.put(key, this.deepClone(sub.get(key)));
		}

		// 增强多对一
		@SuppressWarnings("unchecked")
		HashMap<String, String> inv = (HashMap<String, String>) md
				.get("inverses");
		@SuppressWarnings("unchecked")
		HashMap<String, String> pinv = (HashMap<String, String>) pmd
				.get("inverses");
		// Inverse targets are plain entity-name strings, so they are copied without cloning.
		for (String key : inv.keySet()) {
			pinv.put(key, inv.get(key));
		}
		@SuppressWarnings("unchecked")
		HashMap<String, Pair> invid = (HashMap<String, Pair>) (md
				.containsKey("inverseid") ? md.get("inverseid")
				: new HashMap<String, Pair>());
		@SuppressWarnings("unchecked")
		HashMap<String, Pair> pinvid = (HashMap<String, Pair>) (pmd
				.containsKey("inverseid") ? pmd.get("inverseid")
				: new HashMap<String, Pair>());
		// As with subclasses, the map is stored back in case it was created just above.
		pmd.put("inverseid", pinvid);
		for (String key : invid.keySet()) {
			pinvid.put(key, this.deepClone(invid.get(key)));
		}
	}

	@SuppressWarnings({ "unchecked" })
	public String partialSave(String entityName, JSONObject row)
			throws Exception {
		HashMap<String, Object> md;
		// Example: if entityLiftMap maps "B" to "A", md becomes a clone of A's metadata with B's
		// links, subclasses, inverses and inverseid merged in. Otherwise B's own metaMap entry is
		// used directly.
		if (entityLiftMap.containsKey(entityName)) {
			String pEntityName = entityLiftMap.get(entityName);
			md = this.deepClone(metaMap
					.get(pEntityName));
			this.enhanceMetaData(md, entityName);
		} else {
			md = metaMap.get(entityName);
		}

		String dialect = findDialect();
		Serializable aid = partialSave(row, md, null, null, dialect);
		JSONObject result = new JSONObject();
		// The returned JSON holds one property, named by idName, whose value is the saved id as
		// text, including any id generated during the insert.
		result.put((String) md.get("idName"), aid.toString());
		return result.toString();
	}

	/**
	 * Same metadata selection and save as partialSave(String, JSONObject), but returns the bare id
	 * string instead of a JSON object.
	 */
	public String partialSaveBackId(String entityName, JSONObject row)
			throws Exception {
		@SuppressWarnings("unchecked")
		HashMap<String, Object> md;
		if (entityLiftMap.containsKey(entityName)) {
			String pEntityName = entityLiftMap.get(entityName);
			md = this.deepClone(metaMap
					.get(pEntityName));
			this.enhanceMetaData(md, entityName);
		} else {
			md = metaMap.get(entityName);
		}

		String dialect = findDialect();
		Serializable aid = partialSave(row, md, null, null, dialect);
		return aid.toString();
	}

	/**
	 * 保存
	 * 
	 * @param row
	 * @param md
	 * @param pIdValue
	 * @param pEntityName
	 * @param dialect
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Serializable partialSave(JSONObject row,
			HashMap<String, Object> md, Object pIdValue, String pEntityName,
			String dialect) throws Exception {
		Object idValue = null;
		// pIdValue and pEntityName are null for a top-level save. For a cascaded child they carry
		// the parent's id and entity name, which doInsert and doUpdate use to fill the child's
		// foreign key column.
		String idName = (String) md.get("idName");
		String idType = (String) md.get("idType");
		if (row.has(idName)) {
			idValue = row.get(idName);
		}
		HashMap<String, Pair> columns = (HashMap<String, Pair>) md
				.get("columns");
		HashMap<String, Pair> links = (HashMap<String, Pair>) md.get("links");
		int affectedRows;
		boolean isInsert = false;
		// A row without its id attribute is always inserted.
		if (idValue == null) { // 插入操作
			affectedRows = this.doInsert(row, md, pIdValue, pEntityName,
					dialect, idName, idType, columns);
		} else { // 修改操作
			// For any generator other than ID_ASSIGNED, a present id means the row already exists.
			// For ID_ASSIGNED the client supplies the id, so hasKeyRow decides between update and
			// insert.
			if (!md.get("idGenerator").equals("ID_ASSIGNED")) {
				isInsert = false;
				affectedRows = this.doUpdate(row, md, pIdValue, pEntityName,
						dialect, idValue, idType, columns);
			} else {
				if (this.hasKeyRow(dialect, (String) md.get("tableName"),
						(String) md.get("idColName"), idValue, idType)) {
					isInsert = false;
					affectedRows = this.doUpdate(row, md, pIdValue,
							pEntityName, dialect, idValue, idType, columns);
				} else {
					isInsert = true;
					affectedRows = this.doInsert(row, md, pIdValue,
							pEntityName, dialect, idName, idType, columns);
				}
			}
		}

		// 如果影响行数为0，抛出异常
		if (affectedRows == 0) {
			Log.d("EntityService", "修改失败，数据在其他地方可能被修改。");
			throw new Exception("修改失败，数据在其他地方可能被修改。");
		}

		// The id is read again because doInsert writes generated ids (GUID, ID_AUTO rowid, foreign
		// id) back into row.
		idValue = row.get(idName);
		Iterator<String> itr = row.keys();
		while (itr.hasNext()) {
			String attr = itr.next();
			// Only attributes listed in this entity's links are cascaded; plain columns were
			// already written above.
			if (!links.containsKey(attr) || !row.has(attr)) {
				continue;
			}

			// pair.col names the child entity and is used as its metaMap key. cEntityName is this
			// entity's name, passed down as the child's parent name.
			Pair pair = links.get(attr);
			HashMap<String, Object> cmd = metaMap
					.get(pair.col);
			String cEntityName = (String) md.get("entityName");
			if (row.isNull(attr)) {
				// A null link deletes the child only when the link key equals the child entity
				// name, the one-to-one case. The child row whose id equals this row's id is
				// deleted.
				if (pair.col.equals(attr)) {
					this.deleteOneToOne(dialect, (String) cmd.get("tableName"),
							(String) cmd.get("idColName"), row.get(idName),
							idType);
				}
			} else {
				Object obj = row.get(attr);
				// A JSON array saves each element as a child row. A single object saves one child.
				// Both receive this row's id as pIdValue.
				if (obj instanceof JSONArray) {
					JSONArray rows = row.getJSONArray(attr);
					for (int i = 0; i < rows.length(); i++) {
						this.partialSave(rows.getJSONObject(i), cmd, idValue,
								cEntityName, dialect);
					}
				} else {
					this.partialSave((JSONObject) obj, cmd, idValue,
							cEntityName, dialect);
				}
			}
		}

		return (Serializable) idValue;
	}

	/**
	 * 一对一删除
	 * 
	 * @param dialect
	 * @param tableName
	 * @param idCol
	 * @param idValue
	 * @param idType
	 * @throws Exception
	 */
	private void deleteOneToOne(String dialect, String tableName, String idCol,
			Object idValue, String idType) throws Exception {
		// The child table's id column is matched against the parent's id, formatted with the
		// parent's idType. This relies on the one-to-one child sharing its parent's key.
		String sql = "delete from " + tableName + " where " + idCol + "="
				+ this.normalizeValue(dialect, idValue, idType);
		Log.d("EntityService", "一对一删除sql:" + sql);
		this.SQLUpdate(sql);
	}

	/**
	 * 判断行是否存在
	 * 
	 * @param dialect
	 * @param tableName
	 * @param idColName
	 * @param idValue
	 * @param idType
	 * @return
	 * @throws Exception
	 */
	private boolean hasKeyRow(final String dialect,
			final String tableName, final String idColName, final Object idValue,
			final String idType) throws Exception{
		// Runs "select 1" on the id column inside DatabaseManager's executor. The result is true
		// when the cursor yields at least one row.
		Object obj = DatabaseManager.getInstance().executeQuery(
				new QueryExecutor(){
					@Override
					public Object run(SQLiteDatabase db) throws Exception{
						Cursor cursor = null;
						try {
							String querySql = "select 1 from "+tableName+" where "+idColName+"="+normalizeValue(dialect, idValue, idType);
							cursor = db.rawQuery(querySql, null);
							return cursor.moveToNext();
						}finally{
							// The cursor is closed even when rawQuery or moveToNext throws.
							if(cursor !=null){
								cursor.close();
							}
						}
					}
				});
		return (Boolean) obj;
	}

	/**
	 * 更新数据
	 * 
	 * @param row
	 * @param md
	 * @param pIdValue
	 * @param pEntityName
	 * @param dialect
	 * @param idValue
	 * @param idType
	 * @param columns
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private int doUpdate(JSONObject row, HashMap<String, Object> md,
			Object pIdValue, String pEntityName, String dialect,
			Object idValue, String idType, HashMap<String, Pair> columns)
			throws Exception {
		// verValue stays null when the entity has a version attribute but the row omits it.
		// normalizeVer then sets version 1, and the WHERE compares against null.
		String verName = (String) md.get("verName");
		String verType = (String) md.get("verType");
		Object verValue = null;
		if (verName != null && row.has(verName)) {
			verValue = row.get(verName);
		}
		StringBuilder sb = new StringBuilder();
		String foreignkey = null;

		// 处理父表外键
		if (pEntityName != null) {
			HashMap<String, Pair> associations = (HashMap<String, Pair>) md
					.get("associations");
			if (associations != null && associations.containsKey(pEntityName)) {
				Pair pair = associations.get(pEntityName);
				foreignkey = pair.col;
				sb.append(" " + foreignkey + "="
						+ this.normalizeValue(dialect, pIdValue, pair.type)
						+ ", ");
			}
		}
		if (verName != null) {
			// Optimistic lock: the SET writes the next version and the WHERE below requires the
			// old one. Example: version 3 gives "ver=4 ... and ver=3".
			sb.append(" " + md.get("verColName") + "="
					+ this.normalizeVer(dialect, verValue, verType) + ", ");
		}
		Iterator<String> itr = row.keys();
		while (itr.hasNext()) {
			String attr = itr.next();
			if (!columns.containsKey(attr)) {
				continue;
			}
			// The foreign key and version columns are skipped because they were already written
			// above; a duplicate assignment would otherwise appear.
			if (attr.equals(foreignkey) || attr.equals(verName)) {
				continue;
			}

			Pair pair = columns.get(attr);
			sb.append(" "
					+ pair.col
					+ "="
					+ (row.isNull(attr) ? "null, " : (this.normalizeValue(
							dialect, row.get(attr), pair.type) + ", ")));
		}

		// The builder is empty only when there is no parent foreign key, no version and no
		// matching column.
		if (sb.length() == 0) {
			Log.d("EntityService", "提交的数据错误：" + row.toString());
			throw new Exception("提交的数据错误：" + row.toString());
		}

		// Removes the trailing ", " left by the last assignment.
		sb.delete(sb.length() - 2, sb.length());
		sb.insert(0, "update " + md.get("tableName") + " set ");
		sb.append(" where "
				+ md.get("idColName")
				+ " = "
				+ this.normalizeValue(dialect, idValue, idType));
		if (md.get("verName") != null) {
			sb.append(" and "
					+ md.get("verColName")
					+ "="
					+ this.normalizeValue(dialect, verValue, (String) md
							.get("verType")));
		}

		Log.d("EntityService", "生成的更新sql: " + sb);
		int affectedRow = this.SQLUpdate(sb.toString());

		// 如果有子类表的话，根据值匹配更新子类表
		if (md.containsKey("subclasses")) {
			HashMap<String, Pair> subclasses = (HashMap<String, Pair>) md
					.get("subclasses");
			for (String sentity : subclasses.keySet()) {
				Pair p = subclasses.get(sentity);
				// A null or missing discriminator ends the loop, so no subclass table is updated.
				if (row.isNull(p.col)) {
					break;
				}

				String dv = row.getString(p.col);
				if (!p.type.equals(dv)
						&& !p.type.contains(dv + ",")
						&& !p.type.contains("," + dv)) {
					continue;
				}

				StringBuffer buf = new StringBuffer();
				HashMap<String, Object> smd = metaMap
						.get(sentity);
				String keyAttr = (String) smd.get("idName");
				HashMap<String, Pair> attrs = (HashMap<String, Pair>) smd
						.get("columns");
				// Every subclass column that is present in row, except the id, is written. Null
				// values become SQL null through normalizeValue.
				for (String attr : attrs.keySet()) {
					if (attr.equals(keyAttr) || !row.has(attr)) {
						continue;
					}
					p = attrs.get(attr);
					buf.append(p.col
							+ "="
							+ this.normalizeValue(
									dialect,
									row.isNull(attr) ? null : row.get(attr),
									p.type) + ", ");
				}
				buf.delete(buf.length() - 2, buf.length());
				buf.insert(0, "update " + smd.get("tableName") + " set ");
				// The subclass row shares the base row's id value and idType.
				buf.append(" where "
						+ smd.get("idColName")
						+ " = "
						+ this.normalizeValue(dialect, idValue, idType));
				Log.d("EntityService", "生成的子更新sql: " + buf.toString());
				this.SQLUpdate(buf.toString());

				// 存在子更新子更新表的关联关系，但不能更新自己表的关联关系
				HashMap<String, Pair> links = (HashMap<String, Pair>) smd
						.get("links");
				HashMap<String, Pair> pLinks = (HashMap<String, Pair>) md
						.get("links");
				Iterator<String> itrLink = row.keys();
				while (itrLink.hasNext()) {
					String attr = itrLink.next();
					Pair pair;
					// Links already in the base metadata were cascaded by partialSave after this
					// update. Only links that belong to the subclass alone are handled here, so
					// none is saved twice.
					if (pLinks.containsKey(attr) || !links.containsKey(attr)
							|| !row.has(attr)) {
						continue;
					}
					pair = links.get(attr);
					HashMap<String, Object> cmd = metaMap
							.get(pair.col);
					String cEntityName = (String) smd.get("entityName");
					if (row.isNull(attr)) {
						if (pair.col.equals(attr)) {
							this.deleteOneToOne(dialect,
									(String) cmd.get("tableName"),
									(String) cmd.get("idColName"), idValue,
									idType);
						}
					} else {
						Object obj = row.get(attr);
						if (obj instanceof JSONArray) {
							JSONArray rows = row.getJSONArray(attr);
							for (int i = 0; i < rows.length(); i++) {
								this.partialSave(rows.getJSONObject(i), cmd,
										idValue, cEntityName, dialect);
							}
						} else {
							this.partialSave((JSONObject) obj, cmd, idValue,
									cEntityName, dialect);
						}
					}
				}

				// Only the first matching subclass is updated.
				break;
			}
		}

		// Nested many-to-one objects are saved after this row's own update.
		this.handleInverses(row, md, dialect);

		return affectedRow;
	}

	/**
	 * 多对一子数据插入或更新
	 * 
	 * @param row
	 * @param md
	 * @param dialect
	 * @throws Exception
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void handleInverses(JSONObject row, HashMap<String, Object> md,
			String dialect) throws Exception {
		// Each inverse maps an attribute to the entity it references. The entity must have an
		// "inverses" map, or keySet throws a NullPointerException.
		HashMap<String, String> inverses = (HashMap<String, String>) md
				.get("inverses");
		for (String inverse : inverses.keySet()) {
			// isNull is true for both a missing and an explicit null attribute, so either is
			// skipped.
			if (row.isNull(inverse)) {
				continue;
			}
			Object arow = row.get(inverse);
			// Only nested objects are saved here, as top-level rows with no parent. Scalar values
			// are written as a foreign key column by doInsert through inverseid.
			if (arow instanceof JSONObject) {
				HashMap<String, Object> amd = metaMap
						.get(inverses.get(inverse));
				this.partialSave((JSONObject) arow, amd, null, null, dialect);
			}
		}
	}

	/**
	 * 插入
	 * 
	 * @param row
	 * @param md
	 * @param pIdValue
	 * @param pEntityName
	 * @param dialect
	 * @param idName
	 * @param idType
	 * @param columns
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings({ "unchecked" })
	private int doInsert(JSONObject row, HashMap<String, Object> md,
			Object pIdValue, String pEntityName, String dialect, String idName,
			String idType, HashMap<String, Pair> columns) throws Exception {
		String verName = (String) md.get("verName");
		String verType = (String) md.get("verType");
		Object verValue = null;
		if ((verName != null) && (row.has(verName))) {
			verValue = row.get(verName);
		}

		String idColName = (String) md.get("idColName");

		StringBuilder sbCols = new StringBuilder();
		StringBuilder sbValues = new StringBuilder();
		String foreignkey = null;

		// 处理父表外键
		if (pEntityName != null) {
			HashMap<String, Pair> associations = (HashMap<String, Pair>) md
					.get("associations");
			if (associations != null) {
				for (String association : associations.keySet()) {
					if (!association.equals(pEntityName)
							&& !hasParent(association, pEntityName)) {
						continue;
					}
					Pair pair = associations.get(association);
					foreignkey = pair.col;
					// The indexOf check keeps a column out when several associations share it;
					// entries end with ", ", so "col," finds them.
					if (sbCols.indexOf(foreignkey + ",") == -1) {
						sbCols.append(foreignkey + ", ");
						sbValues.append(this.normalizeValue(dialect, pIdValue,
								pair.type) + ", ");
					}
				}
			}
		}

		// 处理版本
		if (verName != null) {
			// On insert a missing version gives "1", or the current time when verType is TIME.
			sbCols.append(md.get("verColName") + ", ");
			sbValues.append(this.normalizeVer(dialect, verValue, verType)
					+ ", ");
		}

		Iterator<String> itr = row.keys();
		while (itr.hasNext()) {
			String attr = itr.next();
			if (!columns.containsKey(attr)) {
				continue;
			}
			if (attr.equals(foreignkey) || attr.equals(verName)) {
				continue;
			}

			Pair pair = columns.get(attr);
			sbCols.append(pair.col + ", ");
			sbValues.append(row.isNull(attr) ? "null, " : (this
					.normalizeValue(dialect, row.get(attr), pair.type) + ", "));
		}

		String idStrategy = (String) md.get("idGenerator");

		// 处理id
		if (idStrategy.equals("ID_GUID")) {
			sbCols.append(idColName + ", ");
			// A random UUID with dashes removed gives a 32-character id. It is stored in row so
			// the caller and child rows see it.
			String guid = UUID.randomUUID().toString().replace("-", "");
			sbValues.append("'" + guid + "', ");
			row.put(idName, guid);
		} else if (idStrategy.equals("ID_SEQ")) {
			sbCols.append(idColName + ", ");
			// getLastSeqId always throws, so ID_SEQ entities cannot be inserted here.
			String aid = getLastSeqId((String) md.get("sequence"));
			sbValues.append("'" + aid + "', ");
			row.put(idName, aid);
		} else if (idStrategy.equals("ID_ASSIGNED")) {
			sbCols.append(idColName + ", ");
			// The client-supplied id is required; row.get throws a JSONException when it is
			// absent.
			sbValues.append(this.normalizeValue(dialect, row.get(idName),
					idType) + ", ");
			row.put(idName, row.get(idName));
		} else if (idStrategy.equals("ID_FOREIGNER")) {
			// ID_FOREIGNER reuses the parent's id as this row's key, so pIdValue must be set by a
			// cascading parent.
			sbCols.append(idColName + ", ");
			String aid = this.normalizeValue(dialect, pIdValue, idType);
			sbValues.append(aid + ", ");
			row.put(idName, pIdValue);
		}

		// 处理多对一
		if (md.containsKey("inverses")) {
			HashMap<String, String> inverses = (HashMap<String, String>) md
					.get("inverses");
			HashMap<String, Pair> inversesid = (HashMap<String, Pair>) md
					.get("inverseid");
			for (String inverse : inverses.keySet()) {
				if (row.isNull(inverse)) {
					continue;
				}
				Object arow = row.get(inverse);
				Log.d("EntityService",  "发现多对一属性赋值:");
				// A scalar inverse value is written directly into the column named by inverseid. A
				// nested object is skipped here and saved by handleInverses after the insert.
				if (!(arow instanceof JSONObject)) {
					Pair pair = inversesid.get(inverse);
					sbCols.append(pair.col + ", ");
					sbValues.append(this.normalizeValue(dialect, arow,
							pair.type) + ", ");

					Log.d("EntityService", "发现多对一属性赋值:"+"属性:" +pair.col
							+ "，值：" +  arow);
				}
			}
		}

		// At least one column must have been added; with none, the trim throws
		// StringIndexOutOfBoundsException.
		sbCols.delete(sbCols.length() - 2, sbCols.length());
		sbCols.insert(0, "insert into " + md.get("tableName") + " (");
		sbValues.delete(sbValues.length() - 2, sbValues.length());
		sbCols.append(") values (");
		sbCols.append(sbValues);
		sbCols.append(")");
		Log.d("EntityService", "生成的插入sql；" + sbCols.toString());

		int affectedRows = 1;
		// ID_AUTO adds no id column, and SQLite assigns the rowid. rawJdbcUpdate returns the
		// change count in col and the rowid in type, and the rowid is stored in row as a string.
		// Example: rowid 42 sets row[idName] to "42".
		if (idStrategy.equals("ID_AUTO")) {
			Pair pair = this.rawJdbcUpdate(sbCols.toString());
			row.put(idName, pair.type);
			affectedRows = Integer.parseInt(pair.col);
		} else {
			affectedRows = this.SQLUpdate(sbCols.toString());
		}

		// 如果有子类表的话，根据值匹配插入子类表
		if (md.containsKey("subclasses")) {
			Pair p;
			HashMap<String, Pair> subclasses = (HashMap<String, Pair>) md
					.get("subclasses");
			for (String sentity : subclasses.keySet()) {
				p = subclasses.get(sentity);
				// Discriminator handling matches doUpdate: a null value ends the search, and only
				// the first subclass whose value list contains dv is inserted.
				if (row.isNull(p.col)) {
					break;
				}

				String dv = row.getString(p.col);
				if (!p.type.equals(dv)
						&& !p.type.contains(dv + ",")
						&& !p.type.contains("," + dv)) {
					continue;
				}

				StringBuffer fields = new StringBuffer();
				StringBuffer vals = new StringBuffer();
				HashMap<String, Object> smd = metaMap
						.get(sentity);
				String keyCol = (String) smd.get("idColName");
				// The subclass row's key column takes the base row's id, which by now includes any
				// generated id.
				fields.append(keyCol + ", ");
				vals.append(normalizeValue(dialect, row.get(idName),
						idType) + ", ");

				HashMap<String, Pair> attrs = (HashMap<String, Pair>) smd
						.get("columns");
				for (String attr : attrs.keySet()) {
					if (!row.has(attr)) {
						continue;
					}
					p = attrs.get(attr);
					fields.append(p.col + ", ");
					vals.append(normalizeValue(dialect,
							row.isNull(attr) ? null : row.get(attr),
							p.type) + ", ");
				}

				if (smd.containsKey("inverseid")) {
					HashMap<String, Pair> lookup = (HashMap<String, Pair>) smd
							.get("inverseid");
					for (String property : lookup.keySet()) {
						if (!row.has(property) || row.isNull(property)) {
							continue;
						}
						Object obj = row.get(property);
						// For a nested object, the foreign key value is read from the nested
						// record's attribute named pair.col. A scalar is used as the key value
						// directly.
						if (obj instanceof JSONObject) {
							Pair pair = lookup.get(property);
							JSONObject record = (JSONObject) obj;
							if (record.has(pair.col)
									&& !record.isNull(pair.col)) {
								fields.append(pair.col + ", ");
								vals.append(normalizeValue(dialect,
										record.get(pair.col),
										pair.type) + ", ");
							}
						} else {
							Pair pair = lookup.get(property);
							fields.append(pair.col + ", ");
							vals.append(normalizeValue(dialect,
									row.get(property),
									pair.type) + ", ");
						}
					}
				}

				foreignkey = null;
				HashMap<String, Pair> associations = (HashMap<String, Pair>) md
						.get("associations");
				if (associations != null) {
					for (String association : associations.keySet()) {
						Pair pair = associations.get(association);
						foreignkey = pair.col;
						// A base association column is added to the subclass insert only if the
						// subclass columns include a key with that name, a parent id exists, and
						// the column is not already listed.
						if (attrs.containsKey(foreignkey)
								&& pIdValue != null
								&& (fields.indexOf(foreignkey + ", ") == -1)) {
							fields.append(foreignkey + ", ");
							vals.append(normalizeValue(dialect, pIdValue,
									pair.type) + ", ");
						}
					}
				}

				fields.delete(fields.length() - 2, fields.length());
				vals.delete(vals.length() - 2, vals.length());
				fields.insert(0, "insert into "
						+ smd.get("tableName") + " (");
				fields.append(") values (");
				fields.append(vals);
				fields.append(")");
				Log.d("EntityService", "生成的子插入sql: " + fields.toString());
				this.SQLUpdate(fields.toString());

				HashMap<String, Pair> links = (HashMap<String, Pair>) smd
						.get("links");
				HashMap<String, Pair> pLinks = (HashMap<String, Pair>) md
						.get("links");
				Iterator<String> itrLink = row.keys();
				while (itrLink.hasNext()) {
					String attr = itrLink.next();
					// As in doUpdate, only links that belong to the subclass alone are cascaded
					// here, using this row's id as the parent id.
					if (pLinks.containsKey(attr) || !links.containsKey(attr)
							|| !row.has(attr)) {
						continue;
					}
					p = links.get(attr);
					HashMap<String, Object> cmd = metaMap
							.get(p.col);
					String cEntityName = (String) smd.get("entityName");
					if (row.isNull(attr)) {
						if (p.col.equals(attr)) {
							this.deleteOneToOne(dialect,
									(String) cmd.get("tableName"),
									(String) cmd.get("idColName"),
									row.get(idName), idType);
						}
					} else {
						Object obj = row.get(attr);
						if (obj instanceof JSONArray) {
							JSONArray rows = row.getJSONArray(attr);
							for (int i = 0; i < rows.length(); i++) {
								this.partialSave(rows.getJSONObject(i), cmd,
										row.get(idName), cEntityName,
										dialect);
							}
						} else {
							this.partialSave((JSONObject) obj, cmd,
									row.get(idName), cEntityName,
									dialect);
						}
					}
				}

				// Only the first matching subclass gets a row.
				break;
			}
		}
		// Nested many-to-one objects are saved after this row and its subclass row exist.
		this.handleInverses(row, md, dialect);
		return affectedRows;
	}

	/**
	 * 有父实体
	 * 
	 * @param entity
	 * @param pEntityName
	 * @return
	 */
	private boolean hasParent(String entity, String pEntityName) {
		// Walks up entityLiftMap from entity. Example: with C→B and B→A, hasParent("C", "A") is
		// true on the second step.
		if (pEntityName.equals(entityLiftMap.get(entity))) {
			return true;
		}
		String pEntity = entity;
		while (entityLiftMap.containsKey(pEntity)) {
			pEntity = entityLiftMap.get(pEntity);
			if (pEntity.equals(pEntityName)) {
				return true;
			}
		}
		return false;
	}

	private Pair rawJdbcUpdate(final String sql) throws Exception {
		// Pair serves as a holder for two strings: col receives the change count and type receives
		// the last inserted rowid.
		final Pair pair = new Pair("", "");
		// 执行插入并取回影响行数与自增id
		DatabaseManager.getInstance().executeQuery(
				new QueryExecutor() {
					@Override
					public Object run(SQLiteDatabase db) throws Exception {
						db.execSQL(sql);
						// changes() and last_insert_rowid() report on the most recent statement of
						// this connection, so they are queried on the same db right after execSQL.
						SQLiteStatement statement = db
								.compileStatement("SELECT changes()");
						pair.col = statement.simpleQueryForLong() + "";
						statement = db
								.compileStatement("SELECT last_insert_rowid()");
						pair.type = statement.simpleQueryForLong() + "";
						return pair;
					}
				});
		return pair;
	}

	/**
	 * 更新SQL
	 * 
	 * @param sql
	 * @return
	 * @throws Exception
	 */
	private int SQLUpdate(final String sql) throws Exception {
		Object obj = DatabaseManager.getInstance().executeQuery(
				new QueryExecutor() {
					@Override
					public Object run(SQLiteDatabase db) throws Exception {
						db.execSQL(sql);
						SQLiteStatement statement = db
								.compileStatement("SELECT changes()");
						// SQLite's changes() gives the number of rows affected by the execSQL just
						// run, which callers treat as the affected-row count.
						return new Long(statement.simpleQueryForLong());
					}
				});
		return ((Long) obj).intValue();
	}

	private String getLastSeqId(String seq) throws Exception {
		// Always throws; the message says sequences are not supported on Android.
		throw new Exception("android端不支持Sequence");
	}

    private String normalizeVer(String dialect, Object verValue, String verType) {
		// 版本是时间类型，增加当前时间
		if(verType.equals("TIME")) {
			// A TIME version is set to the current time: the SQL current_timestamp for Oracle,
			// otherwise the device's local time as a quoted 'yyyy-MM-dd HH:mm:ss' literal.
			if ((dialect.equals("Oracle"))) {
				return "current_timestamp";
			}else {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				return  "'" + sdf.format(new Date()) + "'";
			}
		}

		// 其他类型，修改版本加1
		if(verValue == null) {
			return "1";
		}

		// A numeric version is parsed as an integer and incremented, for example "7" becomes "8".
		// A non-integer value throws NumberFormatException.
		verValue = Integer.parseInt(verValue+"") + 1;
		return verValue +"";
    }

    private String normalizeValue(String dialect, Object value, String valType) {
		// Produces the SQL literal text that is concatenated into statements; null of any type
		// becomes the keyword null.
		if (value == null) {
			return "null";
		}
		if (valType.equals("STRING")) {
			// Single quotes are doubled inside the quoted literal, for example O'Neil becomes
			// 'O''Neil'.
			return  "'" + value.toString().replace("\'", "''") + "'";
		} else if(valType.equals("NUMBER")) {
			if (value instanceof Number) {
				return value + "";
			}
			String num = value.toString().trim();
			// The BigDecimal is built only to reject text that is not a number, such as "12a",
			// with a NumberFormatException. The trimmed text itself is returned.
			new BigDecimal(num);
			return num;
		}else if(valType.equals("BOOLEAN")){
			if(dialect.equals("Oracle")) {
				// The value must be a Boolean instance, since the cast throws ClassCastException
				// for text like "true". Oracle gets 'Y'/'N', other dialects get 1/0.
				return  "'" + (((Boolean)value) ? "Y" : "N") + "'";
			}else {
				return  (((Boolean)value) ? "1" : "0");
			}
		}else if(valType.equals("DATE")) {
			// TODO -增加日期格式
			return "'"+value.toString().replace("\'", "''")+"'";
		}else if(valType.equals("TIME")) {
			// TODO -增加日期时间格式
			return "'"+value.toString().replace("\'", "''")+"'";
		}

		// Any other type string, including NOT_SUPPORTED, ends with a RuntimeException.
		throw new RuntimeException("传递数据类型出错");
	}

	// 用于SQLITE 参数列表
	public static final String DIALECT_SQLSERVER = "SqlServer";
	public static final String DIALECT_ORACLE = "Oracle";

	// 用户列类型
	public static final String COL_STRING = "STRING";
	public static final String COL_DATE = "DATE";
	public static final String COL_TIME = "TIME";
	public static final String COL_BOOLEAN = "BOOLEAN";
	public static final String COL_NUMBER = "NUMBER";
	public static final String COL_NOTSUPPORTED = "NOT_SUPPORTED";

	// 用户ID生成策略
	public static final String ID_GUID = "ID_GUID";
	public static final String ID_SEQ = "ID_SEQ";
	public static final String ID_AUTO ="ID_AUTO";
	public static final String ID_ASSIGNED = "ID_ASSIGNED";
	public static final String ID_FOREIGNER = "ID_FOREIGNER";


	/**
	 * Keyed by entity name. Each entry holds keys such as tableName, idName, idColName, idType,
	 * idGenerator, columns, links, associations, subclasses, inverses, inverseid and the ver*
	 * keys. In the Pair maps, col is usually a column or entity name and type a value type or
	 * discriminator list.
	 */
	public static HashMap<String, HashMap<String, Object>> metaMap;
	// 实体对应的父实体
	public static HashMap<String, String> entityLiftMap = new HashMap<String, String>();

	@Override
	public JSONObject action(JSONObject json) {
		// 统一返回数据封装
		JSONObject result = new JSONObject();
		try {
			// 统一返回数据封装
			result.put("code", 500);
			result.put("data", "不可处理异常。");

			String method = json.getString("method");

			// 删除实体
			if(method.equals("delete")) {
				// The id is turned into text, so numeric ids reach normalizeValue as strings;
				// NUMBER ids pass through BigDecimal validation.
				int n = delete(json.getString("entity"), (json.get("id")) + "");
				result.put("code", 200);
				result.put("data", n);
				return result;
			}else if(method.equals("save") || method.equals("saveBatch")){
				Object obj = json.get("data");
				// data must be a JSONObject even for "saveBatch"; anything else fails the cast and
				// returns code 500. The same object is returned and now holds any generated ids
				// written by doInsert.
				partialSave(json.getString("entity"), (JSONObject)obj);
				result.put("code", 200);
				result.put("data",obj);
				return result;
			}else {
				result.put("code", 500);
				result.put("data", "不支持的方法。");
				return result;
			}
		} catch (Exception e) {
			try {
				result.put("code", 500);
				result.put("data", e.getMessage());
				return result;
			} catch (Exception ex) {
				return result;
			}
		}
	}

	public int delete(final String entity,final String id) throws Exception {
 		Object obj = DatabaseManager.getInstance().executeQuery(
				new QueryExecutor() {
					@Override
					public Object run(SQLiteDatabase db) throws Exception {
						// The entity's metadata is looked up inside the executor, so an unknown
						// entity throws from run.
						Map<String, Object> map = metaMap.get(entity);
						String idColName = (String) (map.get("idColName"));
						String idType = (String) (map.get("idType"));
						String tableName = (String) (map.get("tableName"));

						String criterion;
						criterion = idColName
								+ "="
								+ normalizeValue(findDialect(), id, idType);

						// db.delete builds the WHERE from criterion, and the empty argument array
						// binds nothing. The result is the number of rows deleted.
						return new Integer(db.delete(tableName,criterion, new String[0]));
					}
				});
		return ((Integer) obj).intValue();
	}

    /**
     * 获取数据库字段类型
     *
     * @param dialect
     * @param type
     * @return
     */
    public static String normalizeColType(String dialect, String type){
		// Maps a column type to an SQLite column type name: BOOLEAN gives INTEGER for Oracle and
		// TEXT otherwise, NUMBER gives INTEGER, and everything else gives TEXT.
		if(type.equals(COL_BOOLEAN)) {
			return dialect.equals(DIALECT_ORACLE) ? "INTEGER" : "TEXT";
		}else if (type.equals(COL_NUMBER)){
			return "INTEGER";
		}
		return "TEXT";
	}

	/**
	 *
	 * 根据主表名称找子表名
	 * @param tableName
	 * @return
	 */
    public static List<String> getChildName(final String tableName){
    	List<String> childTable = new ArrayList<String>();
		// The argument is used as a metaMap key, which is an entity name. An unknown name or an
		// entity with no subclasses gives an empty list.
		if (metaMap.containsKey(tableName)) {
			Map<String, Object> map = metaMap.get(tableName);
			HashMap<String, Object> childmap = (HashMap<String, Object>) (map.get("subclasses"));
			if (childmap != null) {
				Set<String> keys = childmap.keySet();
				Iterator<String> iter = keys.iterator();
				for(int i=0;iter.hasNext();i++) {
					// Names come out in HashMap iteration order, which is unspecified.
					childTable.add(iter.next());
				}
			}
		}

		return childTable;
	}

}
