// Stand-in for the host platform: a distributed data set grouped by key fields.
package kd.bos.algox;

/** Groups come in first-encounter order, their rows in input order. */
public interface Grouper {

	/** Key fields plus the summed field (same name, BigDecimal); sum() on the result adds more. */
	DataSetX sum(String field);

	/** Calls the function once per group; the result meta is the function's. */
	DataSetX reduceGroup(GroupReduceFunction function);
}
