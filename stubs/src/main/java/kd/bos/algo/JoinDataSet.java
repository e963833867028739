// Stand-in for the host platform: a join of two data sets being configured.
package kd.bos.algo;

/**
 * on() pairs a left field with a right field (values equal across number types; null never
 * matches). select() lists the left and the right output items (expressions with an optional
 * {@code as alias}); without it the output is every left field, then every right field whose
 * name is not already taken.
 */
public interface JoinDataSet {

	JoinDataSet on(String leftField, String rightField);

	JoinDataSet select(String[] leftFields, String[] rightFields);

	DataSet finish();
}
