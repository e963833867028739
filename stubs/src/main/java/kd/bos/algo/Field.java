// Stand-in for the host platform: one column of a data set's row meta.
package kd.bos.algo;

public class Field {

	private String name;
	private String alias;
	private DataType dataType;

	public Field(String name, DataType dataType) {
		this.name = name;
		this.alias = name;
		this.dataType = dataType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public DataType getDataType() {
		return dataType;
	}

	public Field copy() {
		Field f = new Field(name, dataType);
		f.alias = alias;
		return f;
	}

	@Override
	public String toString() {
		return name + ":" + dataType;
	}
}
