// Stand-in for the host platform: a check-box field; stored as '1' or '0'.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty {

	public Class<?> getPropertyType() {
		return Boolean.class;
	}

	public Object getDefaultValue() {
		return Boolean.FALSE;
	}

	public Object convert(Object value) {
		return value instanceof Boolean ? value : value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
	}
}
