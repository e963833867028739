// Stand-in for the host platform: a data-set row over an array of values.
package kd.bos.stub.algo;

import java.util.Arrays;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class MemRow implements Row {

	private final RowMeta meta;
	private final Object[] values;

	public MemRow(RowMeta meta, Object[] values) {
		this.meta = meta;
		this.values = values;
	}

	@Override
	public RowMeta getRowMeta() {
		return meta;
	}

	@Override
	public Object get(int index) {
		return values[index];
	}

	@Override
	public String toString() {
		return Arrays.toString(values);
	}
}
