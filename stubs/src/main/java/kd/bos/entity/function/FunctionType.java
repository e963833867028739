// Stand-in for the host platform: a function that formulas may call, as the formula editor lists it.
package kd.bos.entity.function;

import kd.bos.dataentity.entity.LocaleString;

public class FunctionType {
	private String id;
	private String groupId;
	private LocaleString name;
	private String def;
	private LocaleString desc;
	private String returnType;

	public FunctionType() {
	}

	FunctionType(String id, String groupId, String name, String def, String desc, String returnType) {
		this.id = id;
		this.groupId = groupId;
		this.name = new LocaleString(name);
		this.def = def;
		this.desc = new LocaleString(desc);
		this.returnType = returnType;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public LocaleString getName() {
		return name;
	}

	public void setName(LocaleString name) {
		this.name = name;
	}

	/** How a call is written, e.g. "ROUND(x, scale)". */
	public String getDef() {
		return def;
	}

	public void setDef(String def) {
		this.def = def;
	}

	public LocaleString getDesc() {
		return desc;
	}

	public void setDesc(LocaleString desc) {
		this.desc = desc;
	}

	public String getReturnType() {
		return returnType;
	}

	public void setReturnType(String returnType) {
		this.returnType = returnType;
	}
}
