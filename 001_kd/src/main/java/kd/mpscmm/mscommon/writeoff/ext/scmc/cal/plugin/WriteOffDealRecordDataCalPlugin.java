/*
 * Before each write-off record is generated, sets its verifydate to the latest bookdate among the
 * objects whose bill type has a bookdate property. preparePropKey loads that field for purchase-in
 * and sales-out bills. If no object supplies a non-null bookdate, the record's verifydate is left
 * untouched.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 核算核销记录数据处理：生成核销记录前，记录的核销日期取记录中出入库单据（有记账日期的单据）最晚的记账日期，
 * 核算按此日期归入期间；记录中没有这类单据时不设置。
 */
public class WriteOffDealRecordDataCalPlugin implements IWriteOffPlugin {

	@Override
	public Set<Long> getWriteOffTypeIds() {
		return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_PUR, WriteOffTypeIdConst.HXLB_PUR_RED_FLUSH, WriteOffTypeIdConst.HXLB_OM_PUR,
				WriteOffTypeIdConst.HXLB_PUR_OM_RED, WriteOffTypeIdConst.HXLB_SIMPLE_OM, WriteOffTypeIdConst.HXLB_SIMPLE_OM_RED,
				WriteOffTypeIdConst.HXLB_SALE, WriteOffTypeIdConst.HXLB_OUT_RED_FLUSH);
	}

	/**
	 * 出入库单据核销对象上要读的记账日期
	 */
	@Override
	public Map<String, Set<String>> preparePropKey() {
		Map<String, Set<String>> fieldMap = new HashMap<>(4);
		// Only these two bill types get bookdate loaded; other object types may lack it and are
		// skipped below.
		for (String billType : Arrays.asList("im_purinbill", "im_saloutbill")) {
			fieldMap.put(billType, new HashSet<>(Arrays.asList("bookdate")));
		}
		return fieldMap;
	}

	@Override
	public void beforeWfRecordGenerate(DynamicObject recordBill, List<WriteOffObjectBase> wfObj) {
		Date verifyDate = null;
		for (WriteOffObjectBase object : wfObj) {
			// Objects whose bill entity defines no bookdate property are ignored rather than read.
			if (object.getWFBillEntityType().findProperty("bookdate") == null) {
				continue;
			}
			Date bookDate = (Date) object.getValue("bookdate");
			// Null dates are skipped. Dates on the 5th and the 12th leave verifyDate as the 12th.
			if (bookDate != null && (verifyDate == null || bookDate.after(verifyDate))) {
				verifyDate = bookDate;
			}
		}
		// Leaves any existing verifydate in place when no date was found.
		if (verifyDate != null) {
			recordBill.set("verifydate", verifyDate);
		}
	}
}
