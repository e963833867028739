/*
 * Group reduce function that passes every row of a group through and then appends one total row
 * built from the rows whose linetype equals the plan's countType. The total row takes its key
 * columns from the first such row, holds per quantity column the sum of the non-null values, gets
 * countName as its linetype, and leaves other columns null. When the plan has an asynchronous
 * query key, the sums also go as JSON to the "bos" AppCache under that key.
 */
package kd.bplat.scmc.report.core.transform.func;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.entity.cache.AppCache;
import kd.bplat.scmc.report.core.transform.plan.RowSumPlan;
import kd.bplat.scmc.report.util.TransformUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 增加合计行
 */
@SdkDeprecated
public class AddSumRowFunc extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;
	
	private Collection<String> keyCols; // 分组使用的主键字段
	private Collection<String> qtyCols; // 需要合计的字段
	
	private RowMeta rowMeta;
	
	private final Map<String, Integer> indexs;
	private final String countType;
	private final String countName;
	private int countTypeColIndex;

	private String asynQueryKey;
	
	@SdkDeprecated
	public AddSumRowFunc(RowMeta rowMeta, RowSumPlan rowSumPlan) {
		this.rowMeta = rowMeta;
		// Null column lists become empty sets, so a plan without quantity columns still yields a
		// total row carrying only its linetype.
		keyCols = rowSumPlan.getSumKeyCols() == null ? Collections.<String>emptySet() : rowSumPlan.getSumKeyCols();
		qtyCols = rowSumPlan.getSumQtyCols() == null ? Collections.<String>emptySet() : rowSumPlan.getSumQtyCols();
		List<String> cols = new ArrayList<>(keyCols.size() + qtyCols.size() + 1);
		cols.add("linetype");
		cols.addAll(keyCols);
		cols.addAll(qtyCols);
		indexs = TransformUtil.buildIndexs(rowMeta, cols); // 添加"linetype"是为了遍历时判断当前行是否为原始数据行, 用以从中取key的值, 达到汇总行与普通行的key字段值对齐.
		// The metadata must contain linetype, which RowSumTransform adds before creating this
		// function.
		countTypeColIndex = indexs.get("linetype");
		countType = rowSumPlan.getCountType() == null ? "0" : rowSumPlan.getCountType(); // 参与合计的行的"linetype"值, 默认为"0"
		countName = rowSumPlan.getCountName();
		
		asynQueryKey = rowSumPlan.getAsynQueryKey();
	}
	
	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {
		
		BigDecimal[] qtys = null; // 合计行的数量列的累计值载体
		Object[] rowVals = null; // 结果汇总行的数据载体
		int index = -1;
		
		for (RowX row : rows) {
			// Rows with another linetype, such as totals from an earlier plan, are passed on but
			// not summed.
			if (countType.equals(row.get(countTypeColIndex))) { // 根据"linetype"的值来判断普通行与汇总行, 只有一条汇总行
				if (rowVals == null || qtys == null) {
					rowVals = new Object[row.size()]; // 数据集中的数据行的字段需与数据集字段一致
					qtys = new BigDecimal[row.size()];
					for (String keyCol : keyCols) { //将普通行的key字段数据放入rowVals中
						index = indexs.get(keyCol);
						rowVals[index] = row.get(index);
					}
					for (String qtyCol : qtyCols) {//将普通行的数量字段的值放入qtys中
						index = indexs.get(qtyCol);
						// The first matching row seeds each sum, possibly with null; a later
						// non-null value then replaces the null, so values 3, null, 5 give 8.
						qtys[index] = row.getBigDecimal(index);
					}
				} else {
					BigDecimal val = null;
					for (String qtyCol : qtyCols) {
						index = indexs.get(qtyCol);
						val = row.getBigDecimal(index);
						if (val != null) {
							qtys[index] = qtys[index] == null ? val : qtys[index].add(val);
						}
					}
				}
			}
			// Each row is emitted before the total row, so the total follows the rows of its
			// group.
			collector.collect(row);
		}
		if (rowVals != null && qtys != null) { //合计行中有数据时将合计行放入结果集中
			
			// 将计算出来的合计数填入汇总行的指定位置
			int len = qtys.length;
			// Arrays are indexed by field position, so each sum lands in its own column; positions
			// never summed keep the key value or null.
			for (int i = 0; i < len; i++) {
				if (qtys[i] != null) {
					rowVals[i] = qtys[i];
				}
			}
			
			// 发送合计值至缓存
			sentSumInfo2Cache(qtys);
			
			rowVals[countTypeColIndex] = countName; // 合计行"linetype"的值设为rowSumPlan中指定的值countName
			collector.collect(new RowX(rowVals));
		}
	}

	private void sentSumInfo2Cache(BigDecimal[] qtys) {
		if (asynQueryKey == null) {
			return;
		}
		JSONObject sumInfo = new JSONObject();
		int len = qtys.length;
		for (int i = 0; i < len; i++) {
			if (qtys[i] != null) {
				sumInfo.put(rowMeta.getFieldName(i), qtys[i]);
			}
		}
		// Every group writes under the same key, so each group's call replaces the value left by
		// the one before.
		AppCache.get("bos").put(asynQueryKey, sumInfo.toJSONString());
	}


	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

}
