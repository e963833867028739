// Stand-in for the host platform: a text field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {

	public Class<?> getPropertyType() {
		return String.class;
	}

	public Object getDefaultValue() {
		return "";
	}

	public Object convert(Object value) {
		return value == null ? null : value.toString();
	}
}
