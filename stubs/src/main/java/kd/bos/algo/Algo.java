// Stand-in for the host platform: entry point of the data-set engine.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.stub.algo.MemDataSet;

public class Algo {

	private final String algoKey;

	private Algo(String algoKey) {
		this.algoKey = algoKey;
	}

	public static Algo create(String algoKey) {
		return new Algo(algoKey);
	}

	/**
	 * Its close does nothing in this stub; the platform's context releases data sets created
	 * within it.
	 */
	public static AlgoContext newContext() {
		return () -> {
		};
	}

	public String getAlgoKey() {
		return algoKey;
	}

	public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
		List<Object[]> rows = new ArrayList<>();
		return new DataSetBuilder() {
			@Override
			public DataSetBuilder append(Object[] values) {
				rows.add(values.clone());
				return this;
			}

			@Override
			public DataSet build() {
				return new MemDataSet(rowMeta, rows);
			}
		};
	}
}
