/*
 * Links financial receivables to sales outbound rows through the parent's BOTP matching under
 * match rule PPGZ_AR_SAL_BOTP. On write-off it passes the im_saloutbill rows to
 * BackSqlHelper.buildRowSql with route scm, entry billentry and field arverifyqty.
 */
package kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.helper.BackSqlHelper;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.helper.WfRecordRowHelper;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.BOTPLinkMatcherNewPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

/**
 * 财务应收单与销售出库单核销插件：按BOTP关联关系匹配；核销时把记录中销售出库行的核销数量反写到出库行的应收核销数量。
 */
public class FinArSaloutWfRecordWriteOffPlugin extends BOTPLinkMatcherNewPlugin implements IWriteOffPlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_AR_SAL_BOTP);
    }

    @Override
    public Set<Long> getMachRuleIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.PPGZ_AR_SAL_BOTP);
    }

    @Override
    public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
        // The sign 1 here and -1 in FinArSaloutUnWriteOffPlugin are the only difference between
        // the two back-writes. Rows of any other bill type in the record are dropped by the
        // filter.
        return BackSqlHelper.buildRowSql(WfRecordRowHelper.getRows(records, "im_saloutbill"), "scm", "im_saloutbill", "billentry",
                new String[] { "arverifyqty" }, new String[0], 1);
    }
}
