// Stand-in for the host platform: the data model of a formula over an entity's rows; here only its field lookup.
package kd.bos.entity.formula;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class RowDataModel {

	/**
	 * The field of a key that may be dotted: "qty", "billentry.qty", "customer.name", "billentry.material.unit.name".
	 * An entry segment steps into the entry, a base-data segment into its entity; null where a segment is not found.
	 */
	public static IDataEntityProperty findProperty(MainEntityType type, String key) {
		if (type == null || key == null) {
			return null;
		}
		String[] names = key.split("\\.");
		EntityType current = type;
		IDataEntityProperty p = null;
		for (int i = 0; i < names.length; i++) {
			p = current.findProperty(names[i]);
			if (p == null || i == names.length - 1) {
				break;
			}
			if (p instanceof EntryProp) {
				current = ((EntryProp) p).getItemType();
			} else if (p instanceof BasedataProp && ((BasedataProp) p).getBaseEntityId() != null) {
				current = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
			} else {
				return null;
			}
		}
		return p;
	}
}
