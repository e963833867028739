// Stand-in for the host platform: a multi-select base-data field; its value is the ids of the chosen rows, comma-separated.
package kd.bos.entity.property;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {
	private String baseEntityId;

	public Class<?> getPropertyType() {
		return String.class;
	}

	public String getBaseEntityId() {
		return baseEntityId;
	}

	public void setBaseEntityId(String baseEntityId) {
		this.baseEntityId = baseEntityId;
	}

	/** Ids given as a collection or an array are joined with commas. */
	public Object convert(Object value) {
		if (value instanceof Object[]) {
			value = Arrays.asList((Object[]) value);
		}
		if (value instanceof Collection) {
			return ((Collection<?>) value).stream().map(String::valueOf).collect(Collectors.joining(","));
		}
		return value == null ? null : value.toString();
	}
}
