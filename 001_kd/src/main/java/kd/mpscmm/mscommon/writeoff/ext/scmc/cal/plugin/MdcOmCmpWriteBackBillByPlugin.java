/*
 * Registers, for write-off types HXLB_OS_PURIN and HXLB_PUR_OMRETURN, the outsourced material
 * requisition out bill entries as the write-back target. The inherited
 * AbstractWriteBackBillByPlugin logic consumes the two hooks below.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;

/**
 * 按核销记录反写委外发料（委外组件）：委外发料单行的未核销数量减少
 */
public class MdcOmCmpWriteBackBillByPlugin extends AbstractWriteBackBillByPlugin {

	@Override
	public Set<Long> getWriteOffTypeIds() {
		return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_OS_PURIN, WriteOffTypeIdConst.HXLB_PUR_OMRETURN);
	}

	@Override
	protected List<Target> getTargets() {
		// Entry-level target on the scm route. The first list is empty and only osunverifyqty is
		// given, in the slot where WriteBackBillByPlugin puts its unverified quantity.
		return Arrays.asList(new Target("im_osmaterialreqoutbill", "billentry", "scm", new String[] {  }, new String[] { "osunverifyqty" }));
	}
}
