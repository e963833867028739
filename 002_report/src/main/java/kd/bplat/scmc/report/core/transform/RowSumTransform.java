/*
 * Adds subtotal rows to a DataSetX. It first appends a string linetype column set to "0" on every
 * row, then applies each RowSumPlan in list order through an AddSumRowFunc, grouping by the plan's
 * key columns or treating the whole dataset as one group when there are none. Each pass sees the
 * rows, subtotals included, produced by the passes before it.
 */
package kd.bplat.scmc.report.core.transform;

import java.util.Collection;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.transform.func.AddSumRowFunc;
import kd.bplat.scmc.report.core.transform.plan.RowSumPlan;
import kd.sdk.annotation.SdkPublic;

/**
 * 小计插入数据集的转换。
 * 1.插入序时新增的新字段“linetype”。普通行填0，小计行填合计计划中指定的名称。
 */
@SdkPublic
public class RowSumTransform implements IDataXTransform {
	
	private List<RowSumPlan> rowSumPlans;
	
	public RowSumTransform(List<RowSumPlan> rowSumPlans) {
		this.rowSumPlans = rowSumPlans;
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		if (rowSumPlans == null || rowSumPlans.isEmpty()) {
			return srcData;
		}
		srcData = srcData.addFields(new Field[] { new Field("linetype", DataType.StringType) }, new Object[] { "0" });
		// Metadata is read after linetype is added so AddSumRowFunc can find that column; the same
		// metadata serves every plan because AddSumRowFunc reports it as its result metadata.
		RowMeta rowMeta = srcData.getRowMeta();
		Collection<String> sumKeyCols = null;
		AddSumRowFunc sumFunc = null;
		for (RowSumPlan rowSumPlan : rowSumPlans) {
			sumKeyCols = rowSumPlan.getSumKeyCols();
			sumFunc = new AddSumRowFunc(rowMeta, rowSumPlan);
			if (sumKeyCols != null && sumKeyCols.size() > 0) {
				srcData = srcData.groupBy(sumKeyCols.toArray(new String[0])).reduceGroup(sumFunc);
			} else {
				srcData = srcData.reduceGroup(sumFunc);
			}
		}
		return srcData;
	}

	@Override
	public String toString() {
		return "RowSumTransform [rowSumPlans=" + rowSumPlans + "]";
	}
}
