/*
 * For HXLB_OS_PURIN under KDTX write-off, sums record numbers per purchase-in entry. It looks up
 * entries whose core bill is sctm_scpo and queues one instockqty update per order entry, then runs
 * them all together via BackSqlHelper.execute.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.helper.BackSqlHelper;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.helper.WfRecordRowHelper;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.helper.WfRecordRowHelper.RecordRow;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;

/**
 * 按核销记录反写委外订单：记录中委外入库行的核销数量加到其核心单据（委外订单 sctm_scpo）行的入库核销数量上。
 */
public class SctmWriteBackBillByPlugin implements IKdtxWfPlugin {

	private static final String ORDER = "sctm_scpo";

	@Override
	public Set<Long> getWriteOffTypeIds() {
		return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_OS_PURIN);
	}

	@Override
	public void kdtxWfPlugin(List<DynamicObject> records, Map<String, Object> param) {
		// Only im_purinbill rows count; without them the method returns before any query.
		List<RecordRow> inRows = WfRecordRowHelper.getRows(records, "im_purinbill");
		if (inRows.isEmpty()) {
			return;
		}
		Map<Long, BigDecimal> inQtys = new HashMap<>(16);
		for (RecordRow row : inRows) {
			// Several record rows on one entry are summed, for example 4 and 6 become 10.
			inQtys.merge(row.getBillEntryId(), row.getNumber(), BigDecimal::add);
		}
		// Restricts to the entries collected above whose core bill entity is sctm_scpo.
		QFilter filter = new QFilter("billentry.id", "in", inQtys.keySet()).and("billentry.mainbillentity", "=", ORDER);
		Map<String, Map<String, List<Object[]>>> sqlMap = new HashMap<>(4);
		// One SQL text built once, with instockqty in the first list; each queried entry adds a
		// parameter row.
		String sql = BackSqlHelper.updateSql(ORDER, "billentry", new String[] { "instockqty" }, new String[0]);
		for (DynamicObject inRow : QueryServiceHelper.query("im_purinbill", "billentry.id as entryid, billentry.mainbillentryid as orderentryid", filter.toArray())) {
			// The quantity is looked up by the purchase-in entry id and paired with the order
			// entry id from mainbillentryid.
			BackSqlHelper.add(sqlMap, "scm", sql, inQtys.get(inRow.getLong("entryid")), inRow.getLong("orderentryid"));
		}
		BackSqlHelper.execute(sqlMap);
	}
}
