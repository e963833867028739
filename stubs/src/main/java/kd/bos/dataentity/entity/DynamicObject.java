// Stand-in for the host platform: a data entity whose values are kept by property; what is set is what is read.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class DynamicObject extends DataEntityBase {
	private final DynamicObjectType type;
	private final Map<String, Object> values = new HashMap<>();
	private DynamicObject parent;
	private final DataEntityState dataEntityState = new DataEntityState();

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof EntryProp) {
				values.put(p.getName(), new DynamicObjectCollection(((EntryProp) p).getItemType(), this));
			} else {
				values.put(p.getName(), ((DynamicProperty) p).getDefaultValue());
			}
		}
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public DataEntityState getDataEntityState() {
		return dataEntityState;
	}

	public DynamicObject getParent() {
		return parent;
	}

	public void setParent(DynamicObject parent) {
		this.parent = parent;
	}

	public Object getPkValue() {
		return type.getPrimaryKey() == null ? null : values.get(type.getPrimaryKey().getName());
	}

	public boolean containsProperty(String name) {
		return type.getProperty(name) != null;
	}

	private DynamicProperty property(String name) {
		DynamicProperty p = type.getProperty(name);
		if (p == null) {
			throw new IllegalArgumentException("No property " + name + " in " + type.getName());
		}
		return p;
	}

	/** "x_id" reads the id of base data "x" where the type has no property of that name. */
	private BasedataProp idOf(String name) {
		if (type.getProperty(name) == null && name.endsWith("_id")) {
			DynamicProperty p = type.getProperty(name.substring(0, name.length() - 3));
			if (p instanceof BasedataProp) {
				return (BasedataProp) p;
			}
		}
		return null;
	}

	public Object get(String name) {
		BasedataProp ref = idOf(name);
		if (ref != null) {
			DynamicObject o = (DynamicObject) values.get(ref.getName());
			return o == null ? 0L : o.getPkValue();
		}
		int dot = name.indexOf('.');
		if (dot > 0 && type.getProperty(name) == null && type.getProperty(name.substring(0, dot)) instanceof BasedataProp) {
			// "x.y" reads property y of base data x
			DynamicObject o = (DynamicObject) values.get(name.substring(0, dot));
			return o == null ? null : o.get(name.substring(dot + 1));
		}
		return values.get(property(name).getName());
	}

	public Object get(IDataEntityProperty property) {
		return values.get(property.getName());
	}

	public Object get(int index) {
		return get(type.getProperties().get(index));
	}

	public void set(String name, Object value) {
		BasedataProp ref = idOf(name);
		set(ref != null ? ref : property(name), value);
	}

	public void set(IDataEntityProperty property, Object value) {
		values.put(property.getName(), ((DynamicProperty) property).convert(this, value));
	}

	public String getString(String name) {
		Object v = get(name);
		return v == null ? null : v.toString();
	}

	public LocaleString getLocaleString(String name) {
		Object v = get(name);
		return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : v.toString());
	}

	public int getInt(String name) {
		Object v = get(name);
		return v == null ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
	}

	public long getLong(String name) {
		Object v = get(name);
		return v == null || "".equals(v) ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
	}

	public BigDecimal getBigDecimal(String name) {
		Object v = get(name);
		return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
	}

	public boolean getBoolean(String name) {
		Object v = get(name);
		return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
	}

	public Date getDate(String name) {
		return (Date) get(name);
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) get(name);
	}

	@Override
	public String toString() {
		return type.getName() + "#" + getPkValue();
	}
}
