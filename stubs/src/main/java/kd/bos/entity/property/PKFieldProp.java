// Stand-in for the host platform: the primary key of an entity or entry row; a long id, or a text id where the entity says so.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class PKFieldProp extends DynamicProperty {
	private final boolean text;

	public PKFieldProp(boolean text) {
		this.text = text;
	}

	public Class<?> getPropertyType() {
		return text ? String.class : Long.class;
	}

	public Object getDefaultValue() {
		return text ? "" : 0L;
	}

	public Object convert(Object value) {
		if (text) {
			return value == null ? "" : value.toString();
		}
		return value == null || "".equals(value) ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
	}
}
