/*
 * Registers purchase-in and sales-out bill entries as write-back targets for HXLB_PUR,
 * HXLB_PUR_RED_FLUSH, HXLB_SALE and HXLB_OUT_RED_FLUSH. AbstractWriteBackBillByPlugin processes
 * both targets.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;

/**
 * 按核销记录反写出入库单：采购入库、销售出库行的已核销基本数量增加、未核销基本数量减少
 */
public class WriteBackBillByPlugin extends AbstractWriteBackBillByPlugin {

	@Override
	public Set<Long> getWriteOffTypeIds() {
		return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_PUR, WriteOffTypeIdConst.HXLB_PUR_RED_FLUSH, WriteOffTypeIdConst.HXLB_SALE, WriteOffTypeIdConst.HXLB_OUT_RED_FLUSH);
	}

	@Override
	protected List<Target> getTargets() {
		// Both targets use billentry on the scm route, with verifybaseqty in the first list and
		// unverifybaseqty in the second.
		return Arrays.asList(new Target("im_purinbill", "billentry", "scm", new String[] { "verifybaseqty" }, new String[] { "unverifybaseqty" }),
				new Target("im_saloutbill", "billentry", "scm", new String[] { "verifybaseqty" }, new String[] { "unverifybaseqty" }));
	}
}
