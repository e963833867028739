/*
 * Converts chosen boolean columns of a DataSetX to string columns. doTransform walks the row
 * metadata, collects the index of each boolean field selected by booleanCols, and passes the
 * source metadata and those indexes to Bool2StrMapFunc in one map call.
 */
package kd.bplat.scmc.report.core.transform;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.transform.func.Bool2StrMapFunc;
import kd.sdk.annotation.SdkPublic;

/**
 * 将数据集中的boolean类型转换为string类型
 */
@SdkPublic
public class Bool2StrTransform implements IDataXTransform {
	
	/** 数据集中需转换为字符类型的字段, 为空时, 则当前所有boolean类型字段 */
	private Set<String> booleanCols;

	public Set<String> getBooleanCols() {
		return booleanCols;
	}

	public Bool2StrTransform setBooleanCols(Set<String> booleanCols) {
		this.booleanCols = booleanCols;
		return this;
	}
	
	public Bool2StrTransform(Set<String> booleanCols) {
		this.booleanCols = booleanCols;
	}

	/**
	 * 数据集中的boolean类型字段转换为string类型
	 */
	@Override
	public DataSetX doTransform(DataSetX srcData) {
		RowMeta rowMeta = srcData.getRowMeta();
		List<Integer> colIdxs = new ArrayList<>(8);
		Field[] fields = rowMeta.getFields();
		String name = null;
		for (Field field : fields) { // 找出boolean类型的字段及索引
			name = field.getName();
			// Only a null booleanCols selects every boolean field; an empty set matches nothing,
			// and a listed name whose field is not boolean is skipped.
			if ((booleanCols == null || booleanCols.contains(name)) && DataType.BooleanType.equals(field.getDataType())) {
				colIdxs.add(rowMeta.getFieldIndex(name, false));
			}
		}
		// With no matching column the source dataset is returned as is, with no map step.
		if (colIdxs.isEmpty()) {
			return srcData;
		}
		int[] idxs = new int[colIdxs.size()];
		int i = 0;
		for (Integer idx : colIdxs) {
			idxs[i++] = idx;
		}
		return srcData.map(new Bool2StrMapFunc(rowMeta, idxs));
	}

}
