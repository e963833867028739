// Stand-in for the host platform: the type of a main entity (a bill or base data).
package kd.bos.entity;

public class MainEntityType extends EntityType {
	private String appId;
	private String inheritPath;

	public MainEntityType(String name) {
		super(name);
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	/** The id (here the name) of the template entity this entity inherits from, or null. */
	public String getInheritPath() {
		return inheritPath;
	}

	public void setInheritPath(String inheritPath) {
		this.inheritPath = inheritPath;
	}
}
