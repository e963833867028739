/*
 * Builds the forward back-write for the three-bill types. buildMatchSql is shared with
 * CktsThreeBillUnWfWriteBackPlugin, which passes -1, and CktsThreeBillWriteBackPlugin refreshes
 * match statuses from the updated quantities.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.helper.BackSqlHelper;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.helper.WfRecordRowHelper;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

/**
 * 出口报关单、进项发票、销项发票三单匹配核销插件：核销后把记录各行的核销数量加到报关单行的已匹配数量、发票行的已匹配数量上。
 */
public class CktsThreeBillWriteOffPlugin implements IWriteOffPlugin {

	/**
	 * 单据、分录、已匹配数量字段
	 */
	private static final String[][] TARGETS = {
			{ "tdm_export_declaration", "entryentity", "matchqty" },
			{ "rim_inv_special", "items", "matchnum" },
			{ "rim_inv_electric", "items", "matchnum" },
			{ "sim_vatinvoice", "items", "matchnum" } };

	@Override
	public Set<Long> getWriteOffTypeIds() {
		return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_WMQY_SDPP, WriteOffTypeIdConst.HXLB_WMQY_SDPP_SDP);
	}

	@Override
	public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
		return buildMatchSql(records, 1);
	}

	/**
	 * 记录各行的核销数量反写到已匹配数量
	 *
	 * @param sign 1 核销加上，-1 反核销减去
	 */
	static Map<String, Map<String, List<Object[]>>> buildMatchSql(List<DynamicObject> records, int sign) {
		// One map keyed by route and then statement, merged across all four bill types by
		// CommonUtils.buildSqlMap.
		Map<String, Map<String, List<Object[]>>> sqlMap = new HashMap<>(4);
		for (String[] target : TARGETS) {
			// Each bill type contributes only its own rows, targeting its entry table and
			// matched-quantity column on the taxc route; sign chooses add or subtract.
			CommonUtils.buildSqlMap(sqlMap, BackSqlHelper.buildRowSql(WfRecordRowHelper.getRows(records, target[0]), "taxc", target[0],
					target[1], new String[] { target[2] }, new String[0], sign));
		}
		return sqlMap;
	}
}
