// Stand-in for the host platform: a reference to a row of a base-data (or other) entity; set with the object or its id.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.stub.Store;

public class BasedataProp extends DynamicProperty {
	protected String baseEntityId;

	public Class<?> getPropertyType() {
		return DynamicObject.class;
	}

	public String getBaseEntityId() {
		return baseEntityId;
	}

	public void setBaseEntityId(String baseEntityId) {
		this.baseEntityId = baseEntityId;
	}

	public MainEntityType getComplexType() {
		return EntityMetadataCache.getDataEntityType(baseEntityId);
	}

	/** The entity that a value refers to; item-class fields read it from their type field. */
	public String getRefEntity(DynamicObject owner) {
		return baseEntityId;
	}

	public Object convert(DynamicObject owner, Object value) {
		if (value == null || value instanceof DynamicObject) {
			return value;
		}
		String entity = getRefEntity(owner);
		return "".equals(value) || Long.valueOf(0).equals(value) || entity == null || entity.isEmpty() ? null : Store.get().reference(entity, value);
	}
}
