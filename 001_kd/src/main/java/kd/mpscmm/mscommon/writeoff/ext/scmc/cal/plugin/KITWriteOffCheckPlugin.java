/*
 * Rejects a sales write-off record that would split a kit. It gathers the record's sales outbound
 * entry ids, finds which of them have a kit parent, then loads every outbound entry under those
 * parents. If any of them is absent from the record, check returns false.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.helper.WfRecordRowHelper;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.helper.WfRecordRowHelper.RecordRow;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;

/**
 * 套件（KIT）核销校验：记录中的销售出库行属于套件时（有套件父行），该套件在出库单上的所有组件行都须在同一记录中，
 * 套件不能拆开核销。
 */
public class KITWriteOffCheckPlugin implements IWriteOffCheckPlugin {

	private static final Log logger = LogFactory.getLog(KITWriteOffCheckPlugin.class);

	@Override
	public Set<Long> getWriteOffTypeIds() {
		return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_SALE, WriteOffTypeIdConst.HXLB_OUT_RED_FLUSH);
	}

	@Override
	public boolean check(DynamicObject record) {
		Set<Long> recordEntryIds = new HashSet<>(16);
		// Only record rows that belong to the sales outbound bill are considered.
		for (RecordRow row : WfRecordRowHelper.getRows(Collections.singletonList(record), "im_saloutbill")) {
			recordEntryIds.add(row.getBillEntryId());
		}
		if (recordEntryIds.isEmpty()) {
			// Records with no outbound rows pass.
			return true;
		}
		Set<Long> kitParentIds = new HashSet<>(8);
		// A kit parent id of 0 marks a row that is not a kit component, so those rows are
		// excluded.
		QFilter filter = new QFilter("billentry.id", "in", recordEntryIds).and("billentry.kitparentid", "!=", 0L);
		for (DynamicObject row : QueryServiceHelper.query("im_saloutbill", "billentry.kitparentid as kitparentid", filter.toArray())) {
			kitParentIds.add(row.getLong("kitparentid"));
		}
		if (kitParentIds.isEmpty()) {
			return true;
		}
		// Loads every component under those parents, including components outside this record.
		for (DynamicObject component : QueryServiceHelper.query("im_saloutbill", "billno, billentry.id as entryid, billentry.kitparentid as kitparentid",
				new QFilter("billentry.kitparentid", "in", kitParentIds).toArray())) {
			// E.g. parent P with components 11, 12 and 13, and a record holding only 11 and 12:
			// entry 13 is missing, so the check fails.
			if (!recordEntryIds.contains(component.getLong("entryid"))) {
				logger.info("KITWriteOffCheckPlugin:套件组件行未全部核销，出库单" + component.getString("billno") + "，套件父行" + component.getLong("kitparentid"));
				return false;
			}
		}
		return true;
	}
}
