/*
 * Registers, for write-off types HXLB_OS_PURIN and HXLB_PUR_OMIN, the purchase-in bill entries as
 * the write-back target. The inherited AbstractWriteBackBillByPlugin logic consumes the two hooks
 * below.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;

/**
 * 按核销记录反写委外入库：委外入库单行的未核销数量减少
 */
public class MdcOminWriteBackBillByPlugin extends AbstractWriteBackBillByPlugin {

	@Override
	public Set<Long> getWriteOffTypeIds() {
		return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_OS_PURIN, WriteOffTypeIdConst.HXLB_PUR_OMIN);
	}

	@Override
	protected List<Target> getTargets() {
		// Entry-level target on the scm route. The first list is empty and osunverifyqty is the
		// only field, in the same slot as MdcOmCmpWriteBackBillByPlugin uses.
		return Arrays.asList(new Target("im_purinbill", "billentry", "scm", new String[] {  }, new String[] { "osunverifyqty" }));
	}
}
