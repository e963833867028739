// Stand-in for the host platform: the one in-memory H2 database behind kd.bos.db.DB and the ORM helpers.
// Each entity has a table (its alias), each entry a table keyed by its row id and holding its parent's id.
package kd.bos.stub;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.PKFieldProp;

public class Store {
	private static final Store INSTANCE = new Store();
	private final Connection connection;
	private final AtomicLong ids = new AtomicLong(1_000_000L);
	/** Objects loaded in the current load call, by entity and id, so that references and cycles resolve once. */
	private final ThreadLocal<Map<String, DynamicObject>> loading = new ThreadLocal<>();

	private Store() {
		try {
			connection = DriverManager.getConnection("jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1");
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Store get() {
		return INSTANCE;
	}

	public Connection connection() {
		return connection;
	}

	public long genLongId() {
		return ids.incrementAndGet();
	}

	/** Runs a statement with its values as parameters; returns the update count. */
	public int execute(String sql, Object... params) {
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage() + " in " + sql, e);
		}
	}

	/** Runs a query with its values as parameters; each row a map from upper-case column label to value. */
	public List<Map<String, Object>> query(String sql, Object... params) {
		List<Map<String, Object>> rows = new ArrayList<>();
		List<String> labels = new ArrayList<>();
		for (Object[] values : select(labels, sql, params)) {
			Map<String, Object> row = new LinkedHashMap<>();
			for (int i = 0; i < values.length; i++) {
				row.put(labels.get(i).toUpperCase(), values[i]);
			}
			rows.add(row);
		}
		return rows;
	}

	/** Runs a query with its values as parameters; fills in the column labels and returns the rows. */
	public List<Object[]> select(List<String> labels, String sql, Object... params) {
		List<Object[]> rows = new ArrayList<>();
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				int n = rs.getMetaData().getColumnCount();
				for (int i = 1; i <= n; i++) {
					labels.add(rs.getMetaData().getColumnLabel(i));
				}
				while (rs.next()) {
					Object[] row = new Object[n];
					for (int i = 0; i < n; i++) {
						row[i] = rs.getObject(i + 1);
					}
					rows.add(row);
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage() + " in " + sql, e);
		}
		return rows;
	}

	// ---- tables

	void createTables(EntityType type) {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + type.getAlias() + " (");
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof EntryProp) {
				createTables(((EntryProp) p).getItemType());
			} else {
				sql.append(p.getAlias()).append(' ').append(columnType(p)).append(p == type.getPrimaryKey() ? " PRIMARY KEY" : "").append(", ");
			}
		}
		if (type instanceof EntryType) {
			sql.append(parentColumn(type)).append(" BIGINT, ");
		}
		execute(sql.substring(0, sql.length() - 2) + ")");
	}

	private String columnType(IDataEntityProperty p) {
		if (p instanceof PKFieldProp) {
			return p.getPropertyType() == String.class ? "VARCHAR(100)" : "BIGINT";
		}
		if (p instanceof ItemClassProp) {
			return "BIGINT";
		}
		if (p instanceof BasedataProp) {
			return Meta.get(((BasedataProp) p).getBaseEntityId()).getPrimaryKey().getPropertyType() == String.class ? "VARCHAR(100)" : "BIGINT";
		}
		if (p instanceof BooleanProp) {
			return "CHAR(1)";
		}
		if (p instanceof LongProp) {
			return "BIGINT";
		}
		if (p instanceof IntegerProp) {
			return "INT";
		}
		if (p instanceof DecimalProp) {
			return "DECIMAL(28,10)";
		}
		return p instanceof DateTimeProp ? "TIMESTAMP" : "VARCHAR";
	}

	/** The column of an entry table that holds the id of the parent row. */
	private static String parentColumn(DynamicObjectType entryType) {
		return entryType.getParent().getPrimaryKey().getAlias();
	}

	// ---- load

	/** A reference to row id of an entity: the loaded object, or one holding only the id where there is no such row. */
	public DynamicObject reference(String entity, Object id) {
		DynamicObjectType type = Meta.get(entity);
		Object pk = ((DynamicProperty) type.getPrimaryKey()).convert(id);
		DynamicObject[] found = load(type, List.of(pk));
		if (found.length > 0) {
			return found[0];
		}
		DynamicObject empty = new DynamicObject(type);
		empty.set(type.getPrimaryKey(), pk);
		return empty;
	}

	public DynamicObject[] load(DynamicObjectType type, Collection<?> pks) {
		boolean outer = loading.get() == null;
		if (outer) {
			loading.set(new HashMap<>());
		}
		try {
			List<DynamicObject> result = new ArrayList<>();
			List<Object> missing = new ArrayList<>();
			for (Object pk : pks) {
				pk = ((DynamicProperty) type.getPrimaryKey()).convert(pk);
				DynamicObject known = loading.get().get(type.getName() + "#" + pk);
				if (known != null) {
					result.add(known);
				} else {
					missing.add(pk);
				}
			}
			if (!missing.isEmpty()) {
				List<DynamicObject> rows = loadRows(type, type.getPrimaryKey().getAlias(), missing, null);
				result.addAll(rows);
			}
			return result.toArray(new DynamicObject[0]);
		} finally {
			if (outer) {
				loading.remove();
			}
		}
	}

	/** Every row of an entity. */
	public DynamicObject[] loadAll(DynamicObjectType type) {
		List<Object> pks = new ArrayList<>();
		for (Map<String, Object> row : query("SELECT " + type.getPrimaryKey().getAlias() + " FROM " + type.getAlias())) {
			pks.add(row.values().iterator().next());
		}
		return load(type, pks);
	}

	private List<DynamicObject> loadRows(DynamicObjectType type, String keyColumn, List<Object> keys, Map<Object, DynamicObject> parents) {
		List<DynamicObject> objs = new ArrayList<>();
		if (keys.isEmpty()) {
			return objs;
		}
		String sql = "SELECT * FROM " + type.getAlias() + " WHERE " + keyColumn + " IN (" + "?,".repeat(keys.size() - 1) + "?)"
				+ (type instanceof EntryType ? " ORDER BY fseq" : "");
		List<Map<String, Object>> rows = query(sql, keys.toArray());
		Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
		for (Map<String, Object> row : rows) {
			DynamicObject obj = new DynamicObject(type);
			obj.getDataEntityState().setFromDatabase(true);
			Object pk = ((DynamicProperty) type.getPrimaryKey()).convert(row.get(type.getPrimaryKey().getAlias().toUpperCase()));
			obj.set(type.getPrimaryKey(), pk);
			if (parents == null) {
				loading.get().put(type.getName() + "#" + pk, obj);
			} else {
				parents.get(row.get(keyColumn.toUpperCase())).getDynamicObjectCollection(((EntryType) type).getName()).add(obj);
			}
			byPk.put(pk, obj);
			objs.add(obj);
		}
		// Simple fields first, so that item-class fields find their type field set.
		for (int pass = 0; pass < 2; pass++) {
			for (IDataEntityProperty p : type.getProperties()) {
				if (p instanceof EntryProp || p instanceof PKFieldProp || (pass == 0) == (p instanceof BasedataProp)) {
					continue;
				}
				int i = 0;
				for (Map<String, Object> row : rows) {
					Object v = row.get(p.getAlias().toUpperCase());
					objs.get(i++).set(p, v);
				}
			}
		}
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof EntryProp) {
				EntryType entryType = ((EntryProp) p).getItemType();
				loadRows(entryType, parentColumn(entryType), new ArrayList<>(byPk.keySet()), byPk);
			}
		}
		return objs;
	}

	// ---- save and delete

	/** Saves the objects with their entries, giving new ids to rows that have none. */
	public void save(DynamicObject obj) {
		deleteRows(obj.getDataEntityType(), List.of(assignIds(obj)));
		insert(obj, null);
		obj.getDataEntityState().setFromDatabase(true);
	}

	private Object assignIds(DynamicObject obj) {
		IDataEntityProperty pk = obj.getDataEntityType().getPrimaryKey();
		Object id = obj.getPkValue();
		if (id == null || "".equals(id) || Long.valueOf(0).equals(id)) {
			id = pk.getPropertyType() == String.class ? String.valueOf(genLongId()) : genLongId();
			obj.set(pk, id);
		}
		for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
			if (p instanceof EntryProp) {
				int seq = 0;
				for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
					assignIds(row);
					row.set("seq", ++seq);
				}
			}
		}
		return id;
	}

	private void insert(DynamicObject obj, Object parentId) {
		DynamicObjectType type = obj.getDataEntityType();
		List<String> cols = new ArrayList<>();
		List<Object> vals = new ArrayList<>();
		for (IDataEntityProperty p : type.getProperties()) {
			if (!(p instanceof EntryProp)) {
				cols.add(p.getAlias());
				vals.add(toColumn(p, obj.get(p)));
			}
		}
		if (type instanceof EntryType) {
			cols.add(parentColumn(type));
			vals.add(parentId);
		}
		execute("INSERT INTO " + type.getAlias() + " (" + String.join(",", cols) + ") VALUES (" + "?,".repeat(cols.size() - 1) + "?)", vals.toArray());
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof EntryProp) {
				for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
					insert(row, obj.getPkValue());
				}
			}
		}
	}

	private static Object toColumn(IDataEntityProperty p, Object v) {
		if (v instanceof DynamicObject) {
			return ((DynamicObject) v).getPkValue();
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? "1" : "0";
		}
		return v instanceof java.util.Date ? new java.sql.Timestamp(((java.util.Date) v).getTime()) : v;
	}

	public void delete(DynamicObjectType type, Collection<?> pks) {
		if (!pks.isEmpty()) {
			deleteRows(type, new ArrayList<>(pks));
		}
	}

	private void deleteRows(DynamicObjectType type, List<Object> pks) {
		String in = " IN (" + "?,".repeat(pks.size() - 1) + "?)";
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof EntryProp) {
				EntryType entryType = ((EntryProp) p).getItemType();
				List<Object> rowIds = new ArrayList<>();
				for (Map<String, Object> row : query("SELECT " + entryType.getPrimaryKey().getAlias() + " FROM " + entryType.getAlias()
						+ " WHERE " + parentColumn(entryType) + in, pks.toArray())) {
					rowIds.add(row.values().iterator().next());
				}
				if (!rowIds.isEmpty()) {
					deleteRows(entryType, rowIds);
				}
			}
		}
		execute("DELETE FROM " + type.getAlias() + " WHERE " + type.getPrimaryKey().getAlias() + in, pks.toArray());
	}
}
