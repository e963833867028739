// Stand-in for the host platform: an in-memory data set over a list of value arrays.
package kd.bos.stub.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Every operation is computed at once. The row list is copied (the arrays are shared, never
 * written except by updateField); each array must have one value per field.
 */
public class MemDataSet implements DataSet {

	private RowMeta meta;
	private final List<Object[]> rows;
	private int cursor;

	public MemDataSet(RowMeta meta, List<Object[]> rows) {
		this.meta = meta;
		this.rows = new ArrayList<>(rows);
		for (Object[] row : this.rows) {
			if (row.length != meta.getFieldCount()) {
				throw new IllegalArgumentException("Row has " + row.length + " values but the meta has " + meta.getFieldCount() + " fields: " + meta);
			}
		}
	}

	/** The rows, read-only. */
	public List<Object[]> rows() {
		return Collections.unmodifiableList(rows);
	}

	/** The rows of any data set as value arrays. */
	public static List<Object[]> rowsOf(DataSet ds) {
		if (ds instanceof MemDataSet m) {
			return m.rows;
		}
		int n = ds.getRowMeta().getFieldCount();
		List<Object[]> out = new ArrayList<>();
		for (Row r : ds) {
			Object[] vals = new Object[n];
			for (int i = 0; i < n; i++) {
				vals[i] = r.get(i);
			}
			out.add(vals);
		}
		return out;
	}

	@Override
	public RowMeta getRowMeta() {
		return meta;
	}

	@Override
	public boolean hasNext() {
		return cursor < rows.size();
	}

	@Override
	public Row next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return new MemRow(meta, rows.get(cursor++));
	}

	/**
	 * Each call starts a new pass from the first row and leaves the hasNext/next cursor alone, so
	 * this stub can be read any number of times, unlike the platform's DataSet, which can be
	 * traversed only once unless copy() is used first.
	 */
	@Override
	public Iterator<Row> iterator() {
		Iterator<Object[]> it = rows.iterator();
		return new Iterator<>() {
			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public Row next() {
				return new MemRow(meta, it.next());
			}
		};
	}

	@Override
	public void close() {
		// nothing to release
	}

	@Override
	public DataSet copy() {
		List<Object[]> copy = new ArrayList<>(rows.size());
		rows.forEach(r -> copy.add(r.clone()));
		return new MemDataSet(new RowMeta(meta.getFields()), copy);
	}

	@Override
	public DataSet select(String fields) {
		return select(Expr.splitList(fields).toArray(new String[0]));
	}

	@Override
	public DataSet select(String[] fields) {
		Grouping.Projection p = new Grouping.Projection(meta, fields);
		List<Object[]> out = new ArrayList<>(rows.size());
		for (Object[] row : rows) {
			Object[] r = new Object[p.size()];
			p.eval(row, r, 0);
			out.add(r);
		}
		Field[] f = new Field[p.size()];
		p.fields(out, 0, f);
		return new MemDataSet(new RowMeta(f), out);
	}

	@Override
	public DataSet filter(String expression) {
		Expr.Node n = Expr.parse(expression);
		List<Object[]> out = new ArrayList<>();
		for (Object[] row : rows) {
			if (Boolean.TRUE.equals(Conv.toBoolean(n.eval(Grouping.vars(meta, row))))) {
				out.add(row);
			}
		}
		return new MemDataSet(meta, out);
	}

	@Override
	public DataSet where(String expression) {
		return filter(expression);
	}

	@Override
	public DataSet orderBy(String[] fields) {
		Comparator<Object[]> cmp = (a, b) -> 0;
		for (String item : fields) {
			String[] parts = item.trim().split("\\s+");
			int idx = meta.getFieldIndex(parts[0], true);
			boolean desc = parts.length > 1 && parts[1].toLowerCase(Locale.ROOT).equals("desc");
			Comparator<Object[]> c = (a, b) -> Conv.compare(a[idx], b[idx]);
			cmp = cmp.thenComparing(desc ? c.reversed() : c);
		}
		List<Object[]> out = new ArrayList<>(rows);
		out.sort(cmp);
		return new MemDataSet(meta, out);
	}

	@Override
	public DataSet top(int count) {
		return new MemDataSet(meta, rows.subList(0, Math.min(Math.max(count, 0), rows.size())));
	}

	@Override
	public DataSet union(DataSet... others) {
		List<Object[]> out = new ArrayList<>(rows);
		for (DataSet o : others) {
			if (o.getRowMeta().getFieldCount() != meta.getFieldCount()) {
				throw new IllegalArgumentException("union needs the same field count: " + meta + " and " + o.getRowMeta());
			}
			out.addAll(rowsOf(o));
		}
		return new MemDataSet(meta, out);
	}

	@Override
	public DataSet updateField(String field, String expression) {
		int idx = meta.getFieldIndex(field, true);
		Expr.Node n = Expr.parse(expression);
		Object[] vals = new Object[rows.size()];
		DataType type = null;
		for (int i = 0; i < vals.length; i++) {
			vals[i] = n.eval(Grouping.vars(meta, rows.get(i)));
			type = type == null && vals[i] != null ? Conv.typeOf(vals[i]) : type;
		}
		for (int i = 0; i < vals.length; i++) {
			Object[] r = rows.get(i).clone();
			r[idx] = vals[i];
			rows.set(i, r);
		}
		if (type != null) {
			Field[] f = meta.getFields();
			f[idx] = new Field(f[idx].getName(), type);
			meta = new RowMeta(f);
		}
		return this;
	}

	@Override
	public GroupbyDataSet groupBy(String[] fields) {
		Grouping.indexes(meta, fields);
		List<Grouping.Agg> aggs = new ArrayList<>();
		return new GroupbyDataSet() {
			@Override
			public GroupbyDataSet sum(String field) {
				return sum(field, field);
			}

			@Override
			public GroupbyDataSet sum(String field, String alias) {
				aggs.add(new Grouping.Agg("sum", field, alias));
				return this;
			}

			@Override
			public GroupbyDataSet count() {
				return count("count");
			}

			@Override
			public GroupbyDataSet count(String alias) {
				aggs.add(new Grouping.Agg("count", null, alias));
				return this;
			}

			@Override
			public GroupbyDataSet max(String field) {
				aggs.add(new Grouping.Agg("max", field, field));
				return this;
			}

			@Override
			public GroupbyDataSet min(String field) {
				aggs.add(new Grouping.Agg("min", field, field));
				return this;
			}

			@Override
			public DataSet finish() {
				Grouping.Table t = Grouping.aggregate(meta, rows, fields, aggs);
				return new MemDataSet(t.meta(), t.rows());
			}
		};
	}

	@Override
	public JoinDataSet join(DataSet right) {
		return join(right, JoinType.INNER);
	}

	@Override
	public JoinDataSet join(DataSet right, JoinType type) {
		return new Join(right, type);
	}

	private final class Join implements JoinDataSet {

		private final DataSet right;
		private final JoinType type;
		private final List<String[]> on = new ArrayList<>();
		private String[] leftItems;
		private String[] rightItems;

		Join(DataSet right, JoinType type) {
			this.right = right;
			this.type = type;
		}

		@Override
		public JoinDataSet on(String leftField, String rightField) {
			on.add(new String[] { leftField, rightField });
			return this;
		}

		@Override
		public JoinDataSet select(String[] leftFields, String[] rightFields) {
			leftItems = leftFields;
			rightItems = rightFields;
			return this;
		}

		@Override
		public DataSet finish() {
			RowMeta rm = right.getRowMeta();
			List<Object[]> rRows = rowsOf(right);
			int[] li = new int[on.size()], ri = new int[on.size()];
			for (int k = 0; k < on.size(); k++) {
				li[k] = meta.getFieldIndex(on.get(k)[0], true);
				ri[k] = rm.getFieldIndex(on.get(k)[1], true);
			}
			Map<List<Object>, List<Integer>> index = new HashMap<>();
			for (int i = 0; i < rRows.size(); i++) {
				List<Object> key = key(rRows.get(i), ri);
				if (key != null) {
					index.computeIfAbsent(key, x -> new ArrayList<>()).add(i);
				}
			}
			List<Integer> all = new ArrayList<>();
			for (int i = 0; i < rRows.size(); i++) {
				all.add(i);
			}
			boolean[] used = new boolean[rRows.size()];
			List<Object[][]> pairs = new ArrayList<>();
			for (Object[] l : rows) {
				List<Object> key = key(l, li);
				List<Integer> hits = type == JoinType.CROSS ? all : key == null ? List.of() : index.getOrDefault(key, List.of());
				for (int i : hits) {
					pairs.add(new Object[][] { l, rRows.get(i) });
					used[i] = true;
				}
				if (hits.isEmpty() && (type == JoinType.LEFT || type == JoinType.FULL)) {
					pairs.add(new Object[][] { l, null });
				}
			}
			for (int i = 0; i < used.length; i++) {
				if (!used[i] && (type == JoinType.RIGHT || type == JoinType.FULL)) {
					pairs.add(new Object[][] { null, rRows.get(i) });
				}
			}
			String[] ls = leftItems, rs = rightItems;
			if (ls == null) {
				ls = meta.getFieldNames();
				List<String> r = new ArrayList<>();
				for (String n : rm.getFieldNames()) {
					if (meta.getFieldIndex(n, false) < 0) {
						r.add(n);
					}
				}
				rs = r.toArray(new String[0]);
			}
			Grouping.Projection lp = new Grouping.Projection(meta, ls), rp = new Grouping.Projection(rm, rs == null ? new String[0] : rs);
			List<Object[]> out = new ArrayList<>(pairs.size());
			for (Object[][] p : pairs) {
				Object[] r = new Object[lp.size() + rp.size()];
				lp.eval(p[0], r, 0);
				rp.eval(p[1], r, lp.size());
				out.add(r);
			}
			Field[] f = new Field[lp.size() + rp.size()];
			lp.fields(out, 0, f);
			rp.fields(out, lp.size(), f);
			return new MemDataSet(new RowMeta(f), out);
		}

		private List<Object> key(Object[] row, int[] idx) {
			List<Object> key = new ArrayList<>(idx.length);
			for (int i : idx) {
				if (row[i] == null) {
					return null;
				}
				key.add(Conv.key(row[i]));
			}
			return key;
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(String.join(",", meta.getFieldNames()));
		rows.forEach(r -> sb.append('\n').append(java.util.Arrays.toString(r)));
		return sb.toString();
	}
}
