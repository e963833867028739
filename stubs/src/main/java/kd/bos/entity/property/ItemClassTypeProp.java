// Stand-in for the host platform: the field that names the entity of an item-class field.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

public class ItemClassTypeProp extends TextProp {
	private List<String> baseEntityIds = new ArrayList<>();

	public List<String> getBaseEntityIds() {
		return baseEntityIds;
	}

	public void setBaseEntityIds(List<String> baseEntityIds) {
		this.baseEntityIds = baseEntityIds;
	}
}
