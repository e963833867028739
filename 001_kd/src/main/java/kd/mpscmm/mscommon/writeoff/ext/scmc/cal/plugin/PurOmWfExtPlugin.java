/*
 * For write-off type HXLB_OS_PURIN, builds back SQL from the record rows whose bill is sctm_scpo.
 * The statements are returned for the caller to execute.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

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
 * 委外采购核销扩展：核销后把记录中委外订单行的核销数量加到订单行的已核销数量上（反核销为 PurOmUnWfExtPlugin）。
 */
public class PurOmWfExtPlugin implements IWriteOffPlugin {

	@Override
	public Set<Long> getWriteOffTypeIds() {
		return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_OS_PURIN);
	}

	@Override
	public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
		// Rows come from WfRecordRowHelper filtered to sctm_scpo. verifyqty is the only field in
		// the first list, with factor 1; PurOmUnWfExtPlugin passes -1.
		return BackSqlHelper.buildRowSql(WfRecordRowHelper.getRows(records, "sctm_scpo"), "scm", "sctm_scpo", "billentry",
				new String[] { "verifyqty" }, new String[0], 1);
	}
}
