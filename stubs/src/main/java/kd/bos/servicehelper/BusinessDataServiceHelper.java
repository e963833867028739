// Stand-in for the host platform: loads, creates and reads business data from the in-memory database.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Meta;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

/**
 * Every read goes straight to the in-memory store through Meta, Store and Query. The cache methods
 * keep no cache, and selectFields is never read, so whole objects come back where the platform
 * loads only the listed fields.
 */
public class BusinessDataServiceHelper {

	public static DynamicObject newDynamicObject(String entity) {
		return new DynamicObject(Meta.get(entity));
	}

	public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
		return Store.get().load(type, Arrays.asList(pks));
	}

	/** Loads whole objects; the selected fields are a subset of what is loaded. */
	public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
		return new Query(entity).objects(filters).toArray(new DynamicObject[0]);
	}

	public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
		Query query = new Query(entity);
		List<Object[]> order = query.select(query.columns("id"), filters, orderBy, -1);
		return load(order.stream().map(r -> r[0]).distinct().toArray(), Meta.get(entity));
	}

	public static DynamicObject loadSingle(Object pk, String entity) {
		DynamicObject[] found = load(new Object[] { pk }, Meta.get(entity));
		return found.length == 0 ? null : found[0];
	}

	public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
		return loadSingle(pk, entity);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entity) {
		return loadSingle(pk, entity);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectFields) {
		return loadSingle(pk, entity);
	}

	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
		return byPk(load(pks, Meta.get(entity)));
	}

	public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
		return byPk(load(entity, null, filters));
	}

	public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
		return byPk(load(entity, selectFields, filters));
	}

	private static Map<Object, DynamicObject> byPk(DynamicObject[] objs) {
		Map<Object, DynamicObject> map = new LinkedHashMap<>();
		for (DynamicObject obj : objs) {
			map.put(obj.getPkValue(), obj);
		}
		return map;
	}
}
