/*
 * Un-write-off check for the same red-flush types as RedBlueBeforeWriteOffPlugin. A record passes
 * only if its rows include at least one negative and at least one positive number.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.helper.WfRecordRowHelper;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.helper.WfRecordRowHelper.RecordRow;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffCheckPlugin;

/**
 * 红字冲抵反核销校验（RedBlueBeforeWriteOffPlugin 的反向）：红字冲抵只在红字、蓝字对象之间核销，
 * 核销记录中没有红字行（核销数小于0）或没有蓝字行（核销数大于0）时不是冲抵记录，不允许按红字冲抵反核销。
 */
public class RedBlueUnWriteoffCheckPlugin implements IUnWriteOffCheckPlugin {

	private static final Log logger = LogFactory.getLog(RedBlueUnWriteoffCheckPlugin.class);

	@Override
	public Set<Long> getWriteOffTypeIds() {
		return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_PUR_RED_FLUSH, WriteOffTypeIdConst.HXLB_INVOICE_RED_FLUSH,
				WriteOffTypeIdConst.HXLB_PURRECEIVE_RED_FLUSH, WriteOffTypeIdConst.HXLB_OUT_RED_FLUSH,
				WriteOffTypeIdConst.HXLB_REVCF_RED_FLUSH, WriteOffTypeIdConst.HXLB_PRODUCT_OM_RED,
				WriteOffTypeIdConst.HXLB_SIMPLE_OM_RED);
	}

	@Override
	public boolean check(DynamicObject record) {
		boolean hasRed = false;
		boolean hasBlue = false;
		// Zero rows count as neither red nor blue. Rows +5 and -5 pass; rows 0 and +5 fail; a
		// record with no rows fails.
		for (RecordRow row : WfRecordRowHelper.getRows(record)) {
			hasRed = hasRed || row.getNumber().signum() < 0;
			hasBlue = hasBlue || row.getNumber().signum() > 0;
		}
		if (!hasRed || !hasBlue) {
			logger.info("RedBlueUnWriteoffCheckPlugin:核销记录" + record.getPkValue() + "没有成对的红蓝行，不能反核销");
		}
		// Failure is only logged here; the caller decides what to do with the false result.
		return hasRed && hasBlue;
	}
}
