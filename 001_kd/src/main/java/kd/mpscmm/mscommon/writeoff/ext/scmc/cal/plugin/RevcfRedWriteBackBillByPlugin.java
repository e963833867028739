/*
 * Registers ar_revcfmbill as the write-back target for three revenue-confirmation write-off types,
 * handled by the inherited AbstractWriteBackBillByPlugin logic.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;

/**
 * 按核销记录反写收入确认单（红字冲抵）：收入确认单的已核销金额增加、未核销金额减少
 */
public class RevcfRedWriteBackBillByPlugin extends AbstractWriteBackBillByPlugin {

	@Override
	public Set<Long> getWriteOffTypeIds() {
		return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_REVCF_RED_FLUSH, WriteOffTypeIdConst.HXLB_REVCF_FLUSH_REVCFM, WriteOffTypeIdConst.HXLB_REVCF_FLUSH_REVCFM_RED);
	}

	@Override
	protected List<Target> getTargets() {
		// A null entry key makes this a header-level target on the fi route: verifyamount in the
		// first list, unverifyamount in the second.
		return Arrays.asList(new Target("ar_revcfmbill", null, "fi", new String[] { "verifyamount" }, new String[] { "unverifyamount" }));
	}
}
