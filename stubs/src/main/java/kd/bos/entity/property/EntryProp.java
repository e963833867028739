// Stand-in for the host platform: an entry (table of rows) of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicProperty {
	private EntryType itemType;

	public Class<?> getPropertyType() {
		return DynamicObjectCollection.class;
	}

	public EntryType getItemType() {
		return itemType;
	}

	public EntryType getDynamicCollectionItemPropertyType() {
		return itemType;
	}

	public void setItemType(EntryType itemType) {
		this.itemType = itemType;
	}
}
