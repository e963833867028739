// Stand-in for the host platform: queries entity rows as plain rows (of type "PlainObject"): each selected field under its path or
// alias, base data as its id.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.algo.MemDataSet;

public class QueryServiceHelper {

	public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
		return query(entity, selectFields, filters, null, -1);
	}

	public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
		return query(entity, selectFields, filters, orderBy, -1);
	}

	public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
		Query query = new Query(entity);
		List<Query.Column> cols = query.columns(selectFields);
		DynamicObjectType rowType = new DynamicObjectType("PlainObject");
		for (Query.Column col : cols) {
			DynamicProperty p = new DynamicProperty();
			p.setName(col.name);
			p.setAlias(col.name);
			rowType.addProperty(p);
		}
		DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
		for (Object[] values : query.select(cols, filters, orderBy, top)) {
			DynamicObject row = new DynamicObject(rowType);
			for (int i = 0; i < values.length; i++) {
				row.set(cols.get(i).name, values[i]);
			}
			result.add(row);
		}
		return result;
	}

	public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = query(entity, selectFields, filters, null, 1);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static boolean exists(String entity, QFilter[] filters) {
		return !new Query(entity).objects(filters).isEmpty();
	}

	public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int limit) {
		Query query = new Query(entity);
		List<Object> pks = new ArrayList<>();
		for (Object[] row : query.select(query.columns("id"), filters, orderBy, -1)) {
			if (!pks.contains(row[0]) && (limit < 0 || pks.size() < limit)) {
				pks.add(row[0]);
			}
		}
		return pks;
	}

	public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
		return queryDataSet(algoKey, entity, selectFields, filters, orderBy, -1);
	}

	/**
	 * algoKey is ignored in this stub, unlike the platform, which uses it to name the data set it
	 * returns.
	 */
	public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
		Query query = new Query(entity);
		List<Query.Column> cols = query.columns(selectFields);
		Field[] fields = new Field[cols.size()];
		for (int i = 0; i < fields.length; i++) {
			Object constant = cols.get(i).constant;
			fields[i] = new Field(cols.get(i).name, constant == null ? dataType(cols.get(i).property) : constant instanceof Long ? DataType.LongType : DataType.StringType);
		}
		return new MemDataSet(new RowMeta(fields), query.select(cols, filters, orderBy, top));
	}

	private static DataType dataType(IDataEntityProperty p) {
		Class<?> c = p == null ? Object.class : p.getPropertyType();
		if (c == Long.class) {
			return DataType.LongType;
		}
		if (c == Integer.class) {
			return DataType.IntegerType;
		}
		if (c == java.math.BigDecimal.class) {
			return DataType.BigDecimalType;
		}
		if (c == Boolean.class) {
			return DataType.BooleanType;
		}
		return c == java.util.Date.class ? DataType.TimestampType : DataType.StringType;
	}
}
