/*
 * Groups a DataSetX by the plan's key columns and sums its quantity columns, returning the input
 * unchanged when the plan is null or either column list is empty.
 */
package kd.bplat.scmc.report.core.transform;

import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.transform.plan.GroupPlan;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class GroupTransform implements IDataXTransform {
	
	private GroupPlan plan;
	
	public GroupTransform(GroupPlan plan) {
		this.plan = plan;
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		if (plan == null || plan.getKeyCols().isEmpty() || plan.getQtyCols().isEmpty()) {
			return srcData;
		}
		// Key columns are passed in the iteration order of the plan's key collection.
		Grouper groupData = srcData.groupBy(plan.getKeyCols().toArray(new String[0]));
		int i=0;
		for (String sumCol : plan.getQtyCols()) { // 首列使用grouper汇总, 其余列在其结果上继续汇总
			srcData = i == 0 ? groupData.sum(sumCol) : srcData.sum(sumCol);
			i++;
		}
		return srcData;
	}

	@Override
	public String toString() {
		return "GroupTransform [plan=" + plan + "]";
	}
}
