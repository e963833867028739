/*
 * Registers the ap_finapbill header as the write-back target for the seven finance-payable
 * write-off types listed, handled by AbstractWriteBackBillByPlugin.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;

/**
 * 按核销记录反写主单据：财务应付单（应付核销类型的主单据）的已核销金额增加、未核销金额减少
 */
public class WriteBackMainBillPlugin extends AbstractWriteBackBillByPlugin {

	@Override
	public Set<Long> getWriteOffTypeIds() {
		return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_PUR_AP_FINAPBILL, WriteOffTypeIdConst.HXLB_INVOICE_AP_FINAPBILL, WriteOffTypeIdConst.HXLB_INVOICE_RED_AP_FINAPBILL, WriteOffTypeIdConst.HXLB_PURRECEIVE_AP_FINAPBILL, WriteOffTypeIdConst.PRODUCT_OM_AP_FINAPBILL, WriteOffTypeIdConst.SIMPLE_OM_AP_FINAPBILL, WriteOffTypeIdConst.OM_AP_FINAPBILL);
	}

	@Override
	protected List<Target> getTargets() {
		// A null entry key makes it a header target on the fi route: verifyamount in the first
		// list, unverifyamount in the second.
		return Arrays.asList(new Target("ap_finapbill", null, "fi", new String[] { "verifyamount" }, new String[] { "unverifyamount" }));
	}
}
