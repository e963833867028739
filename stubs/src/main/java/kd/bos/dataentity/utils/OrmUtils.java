// Stand-in for the host platform: copies of data entities.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.stub.Store;

public class OrmUtils {

	/**
	 * A deep copy: entries are copied row by row, base data is shared. With clearPrimaryKeyValue the copy and its
	 * rows get new ids.
	 */
	public static Object clone(DynamicObject src, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
		DynamicObject copy = new DynamicObject(src.getDataEntityType());
		for (IDataEntityProperty p : src.getDataEntityType().getProperties()) {
			if (p instanceof EntryProp) {
				for (DynamicObject row : src.getDynamicObjectCollection(p.getName())) {
					copy.getDynamicObjectCollection(p.getName()).add((DynamicObject) clone(row, onlyDbProperty, clearPrimaryKeyValue));
				}
			} else if (p == src.getDataEntityType().getPrimaryKey() && clearPrimaryKeyValue) {
				copy.set(p, p.getPropertyType() == String.class ? String.valueOf(Store.get().genLongId()) : Store.get().genLongId());
			} else {
				copy.set(p, src.get(p));
			}
		}
		return copy;
	}
}
