/*
 * Links voucher-based VAT write-off types to row write-back of matched tax. getWriteOffTypeIds
 * finds every write-off type with a gl_voucher bill entry. buildBackSql builds row SQL for each
 * TARGETS row from the records' rows of that bill, and merges all of it into one map that is
 * returned to the engine.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.helper.BackSqlHelper;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.helper.WfRecordRowHelper;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

/**
 * 增值税发票与凭证核销插件：适用核销单据中有凭证（gl_voucher）的核销类型；
 * 核销后把记录各行的核销税额加到发票行、凭证分录的已匹配税额上。
 */
public class TcvatWfWriteOffPlugin implements IWriteOffPlugin {

	/**
	 * 单据、分录、路由
	 */
	private static final String[][] TARGETS = {
			{ "sim_vatinvoice", "items", "taxc" },
			{ "rim_inv_special", "items", "taxc" },
			{ "rim_inv_electric", "items", "taxc" },
			{ "gl_voucher", "entries", "fi" } };

	@Override
	public Set<Long> getWriteOffTypeIds() {
		Set<Long> typeIds = new HashSet<>(8);
		QFilter filter = new QFilter("writeoffbillentry.writeoffbilltype", "=", "gl_voucher");
		// The types are queried on every call; nothing is cached here.
		for (DynamicObject type : QueryServiceHelper.query("msmod_writeofftype", "id", filter.toArray())) {
			typeIds.add(type.getLong("id"));
		}
		return typeIds;
	}

	@Override
	public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
		Map<String, Map<String, List<Object[]>>> sqlMap = new HashMap<>(4);
		for (String[] target : TARGETS) {
			// In each target, index 0 is the bill, index 1 the entry and index 2 the route.
			// matchtax is the only field written back, and every target's SQL is merged into the
			// same sqlMap.
			CommonUtils.buildSqlMap(sqlMap, BackSqlHelper.buildRowSql(WfRecordRowHelper.getRows(records, target[0]), target[2], target[0],
					target[1], new String[] { "matchtax" }, new String[0], 1));
		}
		return sqlMap;
	}
}
