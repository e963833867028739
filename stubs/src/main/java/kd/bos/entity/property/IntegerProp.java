// Stand-in for the host platform: an integer field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class IntegerProp extends DynamicProperty {

	public Class<?> getPropertyType() {
		return Integer.class;
	}

	public Object getDefaultValue() {
		return 0;
	}

	public Object convert(Object value) {
		return value == null || "".equals(value) ? 0 : value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
	}
}
