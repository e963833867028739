// Stand-in for the host platform: what the field tree of a bill is built from: its type, which entities, which fields.
package kd.bos.designer.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class BillTreeBuildParameter {
	private final MainEntityType mainType;
	private final List<String> selectedEntity = new ArrayList<>();
	private boolean includePKField;
	private boolean onlyPhysicsField = true;
	private IDataEntityProperty matchedProperty;
	private Class<?> matchedClassType;
	private boolean dynamicText;

	public BillTreeBuildParameter(MainEntityType mainType) {
		this.mainType = mainType;
	}

	public MainEntityType getMainType() {
		return mainType;
	}

	/** The entities (the bill's name for its header, entry names) to list; empty for all. */
	public List<String> getSelectedEntity() {
		return selectedEntity;
	}

	public boolean isIncludePKField() {
		return includePKField;
	}

	public void setIncludePKField(boolean includePKField) {
		this.includePKField = includePKField;
	}

	/** Whether only fields stored in a column are listed. */
	public boolean isOnlyPhysicsField() {
		return onlyPhysicsField;
	}

	public void setOnlyPhysicsField(boolean onlyPhysicsField) {
		this.onlyPhysicsField = onlyPhysicsField;
	}

	public IDataEntityProperty getMatchedProperty() {
		return matchedProperty;
	}

	public Class<?> getMatchedClassType() {
		return matchedClassType;
	}

	public boolean isDynamicText() {
		return dynamicText;
	}
}
