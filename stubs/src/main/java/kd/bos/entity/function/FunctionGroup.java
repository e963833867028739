// Stand-in for the host platform: a group of functions in the formula editor.
package kd.bos.entity.function;

import kd.bos.dataentity.entity.LocaleString;

public class FunctionGroup {
	private String id;
	private LocaleString name;

	public FunctionGroup() {
	}

	FunctionGroup(String id, String name) {
		this.id = id;
		this.name = new LocaleString(name);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public LocaleString getName() {
		return name;
	}

	public void setName(LocaleString name) {
		this.name = name;
	}
}
