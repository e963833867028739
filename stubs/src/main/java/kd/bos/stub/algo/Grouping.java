// Stand-in for the host platform: grouping, aggregation and projection shared by the data sets.
package kd.bos.stub.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

/**
 * Groups keep first-encounter order and their rows keep input order; key values are equal
 * across number types. With no key fields the whole input is one group, even when empty.
 */
public final class Grouping {

	/** A computed layout with its rows. */
	public record Table(RowMeta meta, List<Object[]> rows) {
	}

	/** One aggregate: kind is sum, count, max or min; field is null for count. */
	public record Agg(String kind, String field, String alias) {
	}

	private Grouping() {
	}

	public static int[] indexes(RowMeta meta, String[] fields) {
		int[] idx = new int[fields.length];
		for (int i = 0; i < fields.length; i++) {
			idx[i] = meta.getFieldIndex(fields[i], true);
		}
		return idx;
	}

	public static Map<List<Object>, List<Object[]>> groups(RowMeta meta, List<Object[]> rows, String[] keys) {
		int[] idx = indexes(meta, keys);
		Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
		if (keys.length == 0) {
			groups.put(List.of(), new ArrayList<>(rows));
			return groups;
		}
		for (Object[] row : rows) {
			List<Object> key = new ArrayList<>(idx.length);
			for (int i : idx) {
				key.add(Conv.key(row[i]));
			}
			groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
		}
		return groups;
	}

	/** Key fields (values of each group's first row), then one column per aggregate. */
	public static Table aggregate(RowMeta meta, List<Object[]> rows, String[] keys, List<Agg> aggs) {
		int[] keyIdx = indexes(meta, keys);
		int[] aggIdx = new int[aggs.size()];
		List<Field> fields = new ArrayList<>();
		for (int i : keyIdx) {
			fields.add(meta.getField(i).copy());
		}
		for (int a = 0; a < aggs.size(); a++) {
			Agg agg = aggs.get(a);
			aggIdx[a] = agg.field() == null ? -1 : meta.getFieldIndex(agg.field(), true);
			DataType type = switch (agg.kind()) {
				case "sum" -> DataType.BigDecimalType;
				case "count" -> DataType.LongType;
				default -> meta.getField(aggIdx[a]).getDataType();
			};
			fields.add(new Field(agg.alias(), type));
		}
		List<Object[]> out = new ArrayList<>();
		for (List<Object[]> group : groups(meta, rows, keys).values()) {
			Object[] r = new Object[fields.size()];
			for (int k = 0; k < keyIdx.length; k++) {
				r[k] = group.get(0)[keyIdx[k]];
			}
			for (int a = 0; a < aggs.size(); a++) {
				r[keyIdx.length + a] = compute(aggs.get(a).kind(), aggIdx[a], group);
			}
			out.add(r);
		}
		return new Table(new RowMeta(fields.toArray(new Field[0])), out);
	}

	private static Object compute(String kind, int idx, List<Object[]> group) {
		if (kind.equals("count")) {
			return (long) group.size();
		}
		Object acc = null;
		for (Object[] row : group) {
			Object v = row[idx];
			if (v == null) {
				continue;
			}
			if (kind.equals("sum")) {
				acc = acc == null ? Conv.toBigDecimal(v) : ((BigDecimal) acc).add(Conv.toBigDecimal(v));
			} else if (acc == null || (kind.equals("max") ? Conv.compare(v, acc) > 0 : Conv.compare(v, acc) < 0)) {
				acc = v;
			}
		}
		return acc;
	}

	/** Resolves field names of one row; a missing field throws. */
	public static Function<String, Object> vars(RowMeta meta, Object[] row) {
		return name -> row[meta.getFieldIndex(name, true)];
	}

	/** Compiled select items over one layout: "expression [as alias]". */
	public static final class Projection {

		private final RowMeta meta;
		private final String[] names;
		private final DataType[] types;
		private final Expr.Node[] nodes;

		public Projection(RowMeta meta, String[] items) {
			this.meta = meta;
			names = new String[items.length];
			types = new DataType[items.length];
			nodes = new Expr.Node[items.length];
			for (int i = 0; i < items.length; i++) {
				String[] ea = Expr.splitAlias(items[i]);
				names[i] = ea[1] == null ? ea[0] : ea[1];
				if (Expr.isIdent(ea[0])) {
					types[i] = meta.getField(meta.getFieldIndex(ea[0], true)).getDataType();
				}
				nodes[i] = Expr.parse(ea[0]);
			}
		}

		public int size() {
			return names.length;
		}

		/** Values of the items for one row; a null row gives nulls (outer joins). */
		public void eval(Object[] row, Object[] out, int offset) {
			Function<String, Object> vars = row == null ? null : vars(meta, row);
			for (int i = 0; i < nodes.length; i++) {
				out[offset + i] = row == null ? null : nodes[i].eval(vars);
			}
		}

		/** Fields of the items; computed items take the type of their first non-null value. */
		public void fields(List<Object[]> out, int offset, Field[] fields) {
			for (int i = 0; i < names.length; i++) {
				DataType type = types[i];
				for (int r = 0; type == null && r < out.size(); r++) {
					Object v = out.get(r)[offset + i];
					type = v == null ? null : Conv.typeOf(v);
				}
				fields[offset + i] = new Field(names[i], type == null ? DataType.AnyType : type);
			}
		}
	}
}
