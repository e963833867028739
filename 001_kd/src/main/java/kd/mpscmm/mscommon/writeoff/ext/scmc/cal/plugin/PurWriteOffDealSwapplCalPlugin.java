/*
 * For write-off types HXLB_PUR and HXLB_PUR_RED_FLUSH, keeps purchase-in entries whose core bill
 * is pm_purswapapply out of the flow-bill candidates.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

/**
 * 采购核销处理换货：核心单据为采购换货申请（pm_purswapapply）的采购入库行是换货入库，不参与采购发票核销。
 */
public class PurWriteOffDealSwapplCalPlugin implements IWriteOffPlugin {

	@Override
	public Set<Long> getWriteOffTypeIds() {
		return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_PUR, WriteOffTypeIdConst.HXLB_PUR_RED_FLUSH);
	}

	@Override
	public QFilter extendFlowBillObjFilter(String alias, DynamicObjectCollection params) {
		if (!"im_purinbill".equals(alias)) {
			return null;
		}
		// Excludes only that one core bill entity. Other aliases got null above, so they are not
		// filtered here.
		return new QFilter("billentry.mainbillentity", "!=", "pm_purswapapply");
	}
}
