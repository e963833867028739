// Stand-in for the host platform: a distributed data set (computed in memory here).
package kd.bos.algox;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

/**
 * Sums are BigDecimal and skip nulls; a group whose values are all null sums to null. sum() on
 * an ungrouped set gives one row with the total; sum() on the result of a sum adds one more
 * summed column to the same grouping.
 */
public interface DataSetX {

	RowMeta getRowMeta();

	/** Appends the fields, each row getting the matching constant value. */
	DataSetX addFields(Field[] fields, Object[] values);

	Grouper groupBy(String[] fields);

	/** The whole set is one group (the function is called once, even for no rows). */
	DataSetX reduceGroup(GroupReduceFunction function);

	/** The result meta is the function's getResultRowMeta(). */
	DataSetX map(MapFunction function);

	DataSetX sum(String field);
}
