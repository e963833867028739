/*
 * Narrows the flow-bill candidates for write-off types HXLB_OS_PURIN and HXLB_PUR_OMRETURN.
 * Purchase-in and outsourced requisition-out bills only contribute entries whose osunverifyqty is
 * above zero.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

/**
 * 委外核销被核销单据过滤：委外入库、委外发料只取仍有委外未核销数量的行。
 */
public class PurOmFlowBillExtPlugin implements IWriteOffPlugin {

	@Override
	public Set<Long> getWriteOffTypeIds() {
		return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_OS_PURIN, WriteOffTypeIdConst.HXLB_PUR_OMRETURN);
	}

	@Override
	public QFilter extendFlowBillObjFilter(String alias, DynamicObjectCollection params) {
		// Both aliases share the same entry field name, so one filter serves both. Any other alias
		// returns null and gets no extra condition from this plugin.
		if ("im_purinbill".equals(alias) || "im_osmaterialreqoutbill".equals(alias)) {
			return new QFilter("billentry.osunverifyqty", ">", 0);
		}
		return null;
	}
}
