// Stand-in for the host platform: a decimal field.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {

	public Class<?> getPropertyType() {
		return BigDecimal.class;
	}

	public Object getDefaultValue() {
		return BigDecimal.ZERO;
	}

	public Object convert(Object value) {
		return value == null ? BigDecimal.ZERO : value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
	}
}
