// Stand-in for the host platform: a date and time field.
package kd.bos.entity.property;

import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty {

	public Class<?> getPropertyType() {
		return Date.class;
	}

	public Object convert(Object value) {
		if (value instanceof Number) {
			return new Date(((Number) value).longValue());
		}
		if (value instanceof String) {
			return java.sql.Timestamp.valueOf(((String) value).length() == 10 ? value + " 00:00:00" : (String) value);
		}
		return value instanceof java.sql.Timestamp ? new Date(((Date) value).getTime()) : value;
	}
}
