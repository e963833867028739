// Stand-in for the host platform: a grouping of a data set waiting for its aggregates.
package kd.bos.algo;

/**
 * finish() gives the key fields, then one column per aggregate in call order. Groups come in
 * first-encounter order. sum gives BigDecimal and skips nulls (all null gives null); count()
 * counts rows into a Long column "count", count(alias) the same under the alias; max/min keep
 * the field's type and skip nulls.
 */
public interface GroupbyDataSet {

	GroupbyDataSet sum(String field);

	GroupbyDataSet sum(String field, String alias);

	GroupbyDataSet count();

	GroupbyDataSet count(String alias);

	GroupbyDataSet max(String field);

	GroupbyDataSet min(String field);

	DataSet finish();
}
