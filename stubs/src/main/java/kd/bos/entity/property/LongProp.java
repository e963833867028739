// Stand-in for the host platform: a long integer field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty {

	public Class<?> getPropertyType() {
		return Long.class;
	}

	public Object getDefaultValue() {
		return 0L;
	}

	public Object convert(Object value) {
		return value == null || "".equals(value) ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
	}
}
