// Stand-in for the host platform: a property of a dynamic type; the subclasses in kd.bos.entity.property give the kinds of field.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
	protected String name;
	protected String alias;
	protected DynamicObjectType parent;
	protected LocaleString displayName;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The column of the property in its entity's table; blank for a property that is not stored. */
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	/** Null: the stand-in keeps every field in its entity's own table. */
	public String getTableGroup() {
		return null;
	}

	public DynamicObjectType getParent() {
		return parent;
	}

	public void setParent(DynamicObjectType parent) {
		this.parent = parent;
	}

	public LocaleString getDisplayName() {
		return displayName == null ? new LocaleString(name) : displayName;
	}

	public void setDisplayName(LocaleString displayName) {
		this.displayName = displayName;
	}

	public Class<?> getPropertyType() {
		return Object.class;
	}

	/** The value a new data entity starts with. */
	public Object getDefaultValue() {
		return null;
	}

	/** Turns a stored or loosely typed value into this property's value. */
	public Object convert(Object value) {
		return value;
	}

	/** As convert, for a value set on the given data entity. */
	public Object convert(DynamicObject owner, Object value) {
		return convert(value);
	}

	public Object getValueFast(Object dataEntity) {
		return ((DynamicObject) dataEntity).get(this);
	}

	public void setValueFast(Object dataEntity, Object value) {
		((DynamicObject) dataEntity).set(this, value);
	}

	public Object getValue(Object dataEntity) {
		return getValueFast(dataEntity);
	}

	@Override
	public String toString() {
		return name;
	}
}
