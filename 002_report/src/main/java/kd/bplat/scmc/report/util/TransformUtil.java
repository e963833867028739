/*
 * Maps each requested column name to its position in a data set's row schema, for transforms that
 * work by index.
 */
package kd.bplat.scmc.report.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.RowMeta;

/**
 * 数据集转换工具
 */
public class TransformUtil {

	/**
	 * 字段名到其在数据集中索引的映射; 字段不存在时抛出异常
	 */
	public static Map<String, Integer> buildIndexs(RowMeta rowMeta, Collection<String> cols) {
		Map<String, Integer> indexs = new HashMap<>(cols.size());
		for (String col : cols) {
			// A name that appears twice keeps a single entry.
			indexs.put(col, rowMeta.getFieldIndex(col, true));
		}
		return indexs;
	}
}
