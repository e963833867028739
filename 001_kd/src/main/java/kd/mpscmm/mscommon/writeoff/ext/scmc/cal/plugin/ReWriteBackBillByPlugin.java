/*
 * Wraps a WriteBackBillByPlugin instance. Under KDTX un-write-off it reuses that plugin's four
 * write-off types and its purchase-in and sales-out targets, calling writeBack with -1.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IKdtxUnWfPlugin;

/**
 * 反核销时在最终一致性（KDTX）中撤回 {@link WriteBackBillByPlugin} 的反写：出入库单（采购入库、销售出库行的已核销基本数量减少、未核销基本数量增加）。
 */
public class ReWriteBackBillByPlugin implements IKdtxUnWfPlugin {

	private final WriteBackBillByPlugin writeBackPlugin = new WriteBackBillByPlugin();

	@Override
	public Set<Long> getWriteOffTypeIds() {
		return writeBackPlugin.getWriteOffTypeIds();
	}

	@Override
	public void kdtxBackWfPlugin(List<DynamicObject> records) {
		// Both targets of the forward plugin are processed with the factor negated.
		writeBackPlugin.writeBack(records, -1);
	}
}
