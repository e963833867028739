/*
 * After write-back on one route, recomputes verifystatus for the bills and entries touched by the
 * records. For each TARGETS row on that route it collects header or entry ids from the record
 * rows. It builds a table and column update from entity metadata and runs it as one batch. Targets
 * on other routes, and targets with no rows in the records, are skipped.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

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
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWfEndWriteBackPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWfEndWriteBackPlugin;

/**
 * 核销、反核销反写结束后刷新单据的核销状态：未核销数为0为已核销（verified），已核销数为0为未核销（unverified），
 * 其余为部分核销（partverified）。只刷新在本次反写路由上的单据。
 */
public class WriteBackVerifyStatusPlugin implements IWfEndWriteBackPlugin, IUnWfEndWriteBackPlugin {

	/**
	 * 单据、分录（单据头为null）、路由、已核销字段、未核销字段、状态字段
	 */
	private static final String[][] TARGETS = {
			{ "im_purinbill", "billentry", "scm", "verifybaseqty", "unverifybaseqty", "verifystatus" },
			{ "im_saloutbill", "billentry", "scm", "verifybaseqty", "unverifybaseqty", "verifystatus" },
			{ "ap_finapbill", null, "fi", "verifyamount", "unverifyamount", "verifystatus" },
			{ "ar_revcfmbill", null, "fi", "verifyamount", "unverifyamount", "verifystatus" } };

	@Override
	public Set<Long> getWriteOffTypeIds() {
		return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_PUR, WriteOffTypeIdConst.HXLB_PUR_RED_FLUSH, WriteOffTypeIdConst.HXLB_SALE,
				WriteOffTypeIdConst.HXLB_OUT_RED_FLUSH, WriteOffTypeIdConst.HXLB_PUR_AP_FINAPBILL,
				WriteOffTypeIdConst.HXLB_INVOICE_AP_FINAPBILL, WriteOffTypeIdConst.HXLB_INVOICE_RED_AP_FINAPBILL,
				WriteOffTypeIdConst.HXLB_PURRECEIVE_AP_FINAPBILL, WriteOffTypeIdConst.PRODUCT_OM_AP_FINAPBILL,
				WriteOffTypeIdConst.SIMPLE_OM_AP_FINAPBILL, WriteOffTypeIdConst.OM_AP_FINAPBILL,
				WriteOffTypeIdConst.HXLB_REVCF_RED_FLUSH, WriteOffTypeIdConst.HXLB_REVCF_FLUSH_REVCFM,
				WriteOffTypeIdConst.HXLB_REVCF_FLUSH_REVCFM_RED);
	}

	@Override
	public void endWriteBack(String dbRouteKey, List<DynamicObject> records) {
		// Only rows whose route equals dbRouteKey are handled, so scm and fi targets are updated
		// in separate calls.
		for (String[] target : TARGETS) {
			if (!target[2].equals(dbRouteKey)) {
				continue;
			}
			// A null entry key marks a header target, so ids come from the bill id instead of the
			// entry id.
			boolean head = target[1] == null;
			Set<Long> ids = new LinkedHashSet<>(16);
			for (RecordRow row : WfRecordRowHelper.getRows(records, target[0])) {
				// LinkedHashSet drops repeated ids while keeping first-seen order, so each row is
				// updated once.
				ids.add(head ? row.getBillId() : row.getBillEntryId());
			}
			if (ids.isEmpty()) {
				continue;
			}
			EntityType bill = EntityMetadataCache.getDataEntityType(target[0]);
			// Table and column names come from metadata aliases, not from the field keys in
			// TARGETS.
			EntityType entity = head ? bill : bill.getAllEntities().get(target[1]);
			String verify = entity.findProperty(target[3]).getAlias();
			String unverify = entity.findProperty(target[4]).getAlias();
			// The CASE tests unverified first, so when both are 0 the status is verified. Example:
			// verified 40 and unverified 60 gives partverified; verified 0 and unverified 100
			// gives unverified.
			String sql = "update " + entity.getAlias() + " set " + entity.findProperty(target[5]).getAlias() + " = case when " + unverify
					+ " = 0 then ? when " + verify + " = 0 then ? else ? end where " + entity.getPrimaryKey().getAlias() + " = ?";
			List<Object[]> params = new ArrayList<>(ids.size());
			for (Long id : ids) {
				// The three status values are bound parameters, not SQL literals, and the id goes
				// last to match the where clause.
				params.add(new Object[] { "verified", "unverified", "partverified", id });
			}
			// One batch per target, run on the same route as the write-back.
			DB.executeBatch(new DBRoute(dbRouteKey), sql, params);
		}
	}
}
