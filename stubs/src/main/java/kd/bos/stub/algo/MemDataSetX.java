// Stand-in for the host platform: an in-memory distributed data set over a list of value arrays.
package kd.bos.stub.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.Grouper;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * Operations are computed at once, except a sum, which is computed when first read so that a
 * further sum() can join the same grouping. Functions get RowX copies, so changing them never
 * changes this set; a map that returns null drops the row. Emitted rows must match the
 * function's result meta in length.
 */
public class MemDataSetX implements DataSetX {

	private final RowMeta meta;
	private final List<Object[]> rows;

	public MemDataSetX(RowMeta meta, List<Object[]> rows) {
		this.meta = meta;
		this.rows = new ArrayList<>(rows);
		for (Object[] row : this.rows) {
			if (row.length != meta.getFieldCount()) {
				throw new IllegalArgumentException("Row " + Arrays.toString(row) + " does not fit " + meta);
			}
		}
	}

	private MemDataSetX() {
		meta = null;
		rows = null;
	}

	@Override
	public RowMeta getRowMeta() {
		return meta;
	}

	/** Runs the plan and returns the result rows, read-only. */
	public List<Object[]> rows() {
		return Collections.unmodifiableList(rows);
	}

	@Override
	public DataSetX addFields(Field[] fields, Object[] values) {
		List<Field> f = new ArrayList<>(Arrays.asList(getRowMeta().getFields()));
		for (Field field : fields) {
			f.add(field.copy());
		}
		List<Object[]> out = new ArrayList<>();
		for (Object[] row : rows()) {
			Object[] r = Arrays.copyOf(row, f.size());
			System.arraycopy(values, 0, r, row.length, fields.length);
			out.add(r);
		}
		return new MemDataSetX(new RowMeta(f.toArray(new Field[0])), out);
	}

	@Override
	public Grouper groupBy(String[] fields) {
		Grouping.indexes(getRowMeta(), fields);
		return new Grouper() {
			@Override
			public DataSetX sum(String field) {
				return new Summed(MemDataSetX.this, fields, List.of(field));
			}

			@Override
			public DataSetX reduceGroup(GroupReduceFunction function) {
				return reduce(fields, function);
			}
		};
	}

	@Override
	public DataSetX reduceGroup(GroupReduceFunction function) {
		return reduce(new String[0], function);
	}

	private DataSetX reduce(String[] keys, GroupReduceFunction function) {
		List<Object[]> out = new ArrayList<>();
		for (List<Object[]> group : Grouping.groups(getRowMeta(), rows(), keys).values()) {
			List<RowX> in = new ArrayList<>(group.size());
			group.forEach(r -> in.add(new RowX(r.clone())));
			function.reduce(in, r -> out.add(r.values()));
		}
		return new MemDataSetX(function.getResultRowMeta(), out);
	}

	@Override
	public DataSetX map(MapFunction function) {
		List<Object[]> out = new ArrayList<>();
		for (Object[] row : rows()) {
			RowX r = function.map(new RowX(row.clone()));
			if (r != null) {
				out.add(r.values());
			}
		}
		return new MemDataSetX(function.getResultRowMeta(), out);
	}

	@Override
	public DataSetX sum(String field) {
		return new Summed(this, new String[0], List.of(field));
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(String.join(",", getRowMeta().getFieldNames()));
		rows().forEach(r -> sb.append('\n').append(Arrays.toString(r)));
		return sb.toString();
	}

	/** Key fields plus summed fields of a source; sum() makes a copy with one more summed field. */
	private static final class Summed extends MemDataSetX {

		private final MemDataSetX source;
		private final String[] keys;
		private final List<String> sums;
		private Grouping.Table result;

		Summed(MemDataSetX source, String[] keys, List<String> sums) {
			this.source = source;
			this.keys = keys;
			this.sums = sums;
			source.getRowMeta().getFieldIndex(sums.get(sums.size() - 1), true);
		}

		private Grouping.Table result() {
			if (result == null) {
				List<Grouping.Agg> aggs = new ArrayList<>();
				sums.forEach(s -> aggs.add(new Grouping.Agg("sum", s, s)));
				result = Grouping.aggregate(source.getRowMeta(), source.rows(), keys, aggs);
			}
			return result;
		}

		@Override
		public RowMeta getRowMeta() {
			return result().meta();
		}

		@Override
		public List<Object[]> rows() {
			return Collections.unmodifiableList(result().rows());
		}

		@Override
		public DataSetX sum(String field) {
			List<String> more = new ArrayList<>(sums);
			more.add(field);
			return new Summed(source, keys, more);
		}
	}
}
