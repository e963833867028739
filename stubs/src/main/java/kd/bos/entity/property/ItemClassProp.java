// Stand-in for the host platform: a base-data reference whose entity is named by a type field of the same row.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class ItemClassProp extends BasedataProp {
	private String typePropName;

	public String getTypePropName() {
		return typePropName;
	}

	public void setTypePropName(String typePropName) {
		this.typePropName = typePropName;
	}

	public String getRefEntity(DynamicObject owner) {
		return owner.getString(typePropName);
	}

	/** Without a row, the type of the first entity its type field lists. */
	public MainEntityType getComplexType() {
		return EntityMetadataCache.getDataEntityType(((ItemClassTypeProp) getParent().getProperty(typePropName)).getBaseEntityIds().get(0));
	}
}
