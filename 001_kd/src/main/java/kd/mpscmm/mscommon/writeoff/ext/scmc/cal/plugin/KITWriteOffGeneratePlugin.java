/*
 * After write-off generates bills, recomputes the quantities of kit component rows on generated
 * sales outbound bills. Each row whose kit parent id matches another row in the same bill gets
 * that parent's quantity and base quantity multiplied by its kit unit quantity.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.GeneratorBillWf;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;

/**
 * 套件（KIT）核销生成单据处理：核销自动生成的销售出库单中，套件组件行的数量按套件父行数量 × 组件单位用量重算。
 */
public class KITWriteOffGeneratePlugin implements IWriteOffPlugin {

	@Override
	public Set<Long> getWriteOffTypeIds() {
		return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_SALE, WriteOffTypeIdConst.HXLB_OUT_RED_FLUSH);
	}

	@Override
	public void generateBillDeal(List<IWriteOffQueue> queues, List<GeneratorBillWf> generateBills) {
		for (GeneratorBillWf generateBill : generateBills) {
			for (DynamicObject bill : generateBill.getAutoDynamic()) {
				// Generated bills of other entity types are left unchanged.
				if (!"im_saloutbill".equals(bill.getDataEntityType().getName())) {
					continue;
				}
				// Rows are indexed by primary key so kitparentid can be resolved within the same
				// bill.
				Map<Object, DynamicObject> rows = new HashMap<>(16);
				for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
					rows.put(row.getPkValue(), row);
				}
				for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
					// Non-component rows (kit parent 0) and components whose parent is not in this
					// bill find no parent and keep their quantities.
					DynamicObject kitParent = rows.get(row.getLong("kitparentid"));
					if (kitParent != null) {
						// E.g. parent qty 2 and kitunitqty 3 give 6; baseqty is computed the same
						// way from the parent's baseqty, with no rounding applied.
						row.set("qty", kitParent.getBigDecimal("qty").multiply(row.getBigDecimal("kitunitqty")));
						row.set("baseqty", kitParent.getBigDecimal("baseqty").multiply(row.getBigDecimal("kitunitqty")));
					}
				}
			}
		}
	}
}
