// Stand-in for the host platform: saves business data to the in-memory database.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class SaveServiceHelper {

	/** Saves each object with its entries; rows without an id get a new one. */
	public static Object[] save(DynamicObject[] objs) {
		for (DynamicObject obj : objs) {
			Store.get().save(obj);
		}
		return objs;
	}

	public static void update(DynamicObject[] objs) {
		save(objs);
	}

	public static void update(DynamicObject obj) {
		save(new DynamicObject[] { obj });
	}
}
