// Stand-in for the host platform: the column data types of a data set.
package kd.bos.algo;

/** One shared instance per type, so {@code equals} is identity. */
public final class DataType {

	public static final DataType StringType = new DataType("String");
	public static final DataType BooleanType = new DataType("Boolean");
	public static final DataType IntegerType = new DataType("Integer");
	public static final DataType LongType = new DataType("Long");
	public static final DataType BigDecimalType = new DataType("BigDecimal");
	public static final DataType DoubleType = new DataType("Double");
	public static final DataType DateType = new DataType("Date");
	public static final DataType TimestampType = new DataType("Timestamp");
	/** Used for computed columns whose values are all null or of no other type. */
	public static final DataType AnyType = new DataType("Any");

	private final String name;

	private DataType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
