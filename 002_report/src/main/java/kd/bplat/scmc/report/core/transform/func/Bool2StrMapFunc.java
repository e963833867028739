/*
 * Maps rows of a data set so that the chosen columns, boolean in the source, come out as strings.
 * The constructor fixes the result schema once, and map then rewrites the same positions in every
 * row.
 */
package kd.bplat.scmc.report.core.transform.func;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 将指定索引的boolean字段值转换为字符串
 */
public class Bool2StrMapFunc extends MapFunction {

	private static final long serialVersionUID = 1L;

	private RowMeta rowMeta;
	private int[] idxs;

	public Bool2StrMapFunc(RowMeta srcRowMeta, int[] idxs) {
		this.idxs = idxs;
		// The field array is changed in place by index, so the result schema keeps the source's
		// column order.
		Field[] fields = srcRowMeta.getFields();
		for (int idx : idxs) { // 转换后的字段类型为string
			// The field keeps its name and changes only its type.
			fields[idx] = new Field(fields[idx].getName(), DataType.StringType);
		}
		rowMeta = new RowMeta(fields);
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public RowX map(RowX rowX) {
		Object val = null;
		for (int idx : idxs) {
			// null stays null; true and false become "true" and "false".
			val = rowX.get(idx);
			rowX.set(idx, val == null ? null : String.valueOf(val));
		}
		// The row is changed in place and returned.
		return rowX;
	}

}
