// Stand-in for the host platform: a quantity field, whose precision follows its unit field.
package kd.bos.entity.property;

public class QtyProp extends DecimalProp {
	private String controlPropName;

	public String getControlPropName() {
		return controlPropName;
	}

	public void setControlPropName(String controlPropName) {
		this.controlPropName = controlPropName;
	}
}
