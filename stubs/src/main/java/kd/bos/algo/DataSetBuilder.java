// Stand-in for the host platform: collects rows and builds a data set from them.
package kd.bos.algo;

public interface DataSetBuilder {

	DataSetBuilder append(Object[] values);

	DataSet build();
}
