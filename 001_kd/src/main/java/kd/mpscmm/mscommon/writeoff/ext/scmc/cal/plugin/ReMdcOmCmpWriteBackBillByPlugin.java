/*
 * Wraps an MdcOmCmpWriteBackBillByPlugin instance. Under KDTX un-write-off it reuses that plugin's
 * write-off types and targets, calling writeBack with factor -1.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IKdtxUnWfPlugin;

/**
 * 反核销时在最终一致性（KDTX）中撤回 {@link MdcOmCmpWriteBackBillByPlugin} 的反写：委外发料（委外发料单行的未核销数量加回）。
 */
public class ReMdcOmCmpWriteBackBillByPlugin implements IKdtxUnWfPlugin {

	private final MdcOmCmpWriteBackBillByPlugin writeBackPlugin = new MdcOmCmpWriteBackBillByPlugin();

	@Override
	public Set<Long> getWriteOffTypeIds() {
		return writeBackPlugin.getWriteOffTypeIds();
	}

	@Override
	public void kdtxBackWfPlugin(List<DynamicObject> records) {
		// The forward write-back runs with the same targets, only with factor -1.
		writeBackPlugin.writeBack(records, -1);
	}
}
