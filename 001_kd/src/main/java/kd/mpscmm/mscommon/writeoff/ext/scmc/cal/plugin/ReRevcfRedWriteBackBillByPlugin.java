/*
 * Wraps a RevcfRedWriteBackBillByPlugin instance. Under KDTX un-write-off it reuses that plugin's
 * three write-off types and its ar_revcfmbill target, calling writeBack with -1.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IKdtxUnWfPlugin;

/**
 * 反核销时在最终一致性（KDTX）中撤回 {@link RevcfRedWriteBackBillByPlugin} 的反写：收入确认单（已核销金额减少、未核销金额增加）。
 */
public class ReRevcfRedWriteBackBillByPlugin implements IKdtxUnWfPlugin {

	private final RevcfRedWriteBackBillByPlugin writeBackPlugin = new RevcfRedWriteBackBillByPlugin();

	@Override
	public Set<Long> getWriteOffTypeIds() {
		return writeBackPlugin.getWriteOffTypeIds();
	}

	@Override
	public void kdtxBackWfPlugin(List<DynamicObject> records) {
		// The same verified and unverified amount fields as the forward plugin, with factor -1.
		writeBackPlugin.writeBack(records, -1);
	}
}
