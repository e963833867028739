/*
 * On the taxc route, recomputes matchstatus for the declaration and invoice entries that the
 * records' rows refer to. It uses one batched update per bill type, comparing the stored matched
 * quantity with the absolute row quantity.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.helper.WfRecordRowHelper;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.helper.WfRecordRowHelper.RecordRow;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWfEndWriteBackPlugin;

/**
 * 三单匹配反写结束后刷新报关单行、发票行的匹配状态：已匹配数量不小于行数量为2（完全匹配），大于0为1（部分匹配），否则为0。
 * 报关单行数量取核销类型映射中报关单单位对应的数量（核销的数量）。
 */
public class CktsThreeBillWriteBackPlugin implements IWfEndWriteBackPlugin {

	/**
	 * 单据、分录、已匹配数量字段、行数量字段（报关单按核销类型取）
	 */
	private static final String[][] TARGETS = {
			{ "tdm_export_declaration", "entryentity", "matchqty", null },
			{ "rim_inv_special", "items", "matchnum", "num" },
			{ "rim_inv_electric", "items", "matchnum", "num" },
			{ "sim_vatinvoice", "items", "matchnum", "num" } };

	@Override
	public Set<Long> getWriteOffTypeIds() {
		return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_WMQY_SDPP, WriteOffTypeIdConst.HXLB_WMQY_SDPP_SDP);
	}

	@Override
	public void endWriteBack(String dbRouteKey, List<DynamicObject> records) {
		// Other routes are ignored, and the update runs on the same route key the method was
		// called with.
		if (!"taxc".equals(dbRouteKey)) {
			return;
		}
		for (String[] target : TARGETS) {
			// The ordered set drops entries referenced by more than one row, so each entry is
			// updated once.
			Set<Long> entryIds = new LinkedHashSet<>(16);
			for (RecordRow row : WfRecordRowHelper.getRows(records, target[0])) {
				entryIds.add(row.getBillEntryId());
			}
			if (entryIds.isEmpty()) {
				continue;
			}
			EntityType entry = EntityMetadataCache.getDataEntityType(target[0]).getAllEntities().get(target[1]);
			// Physical column names come from entity metadata because the update is raw SQL.
			String matched = entry.findProperty(target[2]).getAlias();
			// A null quantity field marks the declaration, whose column depends on the write-off
			// type of the first record, so all records here are treated as that one type.
			String qtyField = target[3] == null ? TaxcWriteOffUtil.getTypeSourceNumCol(records.get(0).getDynamicObject("writeofftypeid").getPkValue()) : target[3];
			// abs lets red invoices with negative quantities match: with quantity -10, matched 10
			// gives 2, matched 4 gives 1, and matched 0 or below gives 0.
			String sql = "update " + entry.getAlias() + " set " + entry.findProperty("matchstatus").getAlias() + " = case when " + matched
					+ " >= abs(" + entry.findProperty(qtyField).getAlias() + ") then ? when " + matched + " > 0 then ? else ? end where "
					+ entry.getPrimaryKey().getAlias() + " = ?";
			List<Object[]> params = new ArrayList<>(entryIds.size());
			for (Long entryId : entryIds) {
				params.add(new Object[] { "2", "1", "0", entryId });
			}
			DB.executeBatch(new DBRoute(dbRouteKey), sql, params);
		}
	}
}
