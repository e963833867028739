/*
 * Undoes the sales-outbound back-write for HXLB_AR_SAL_BOTP records. Rows of bill type
 * im_saloutbill go to BackSqlHelper.buildRowSql with route scm, entry billentry, arverifyqty as
 * the only field and sign -1.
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
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffPlugin;

/**
 * 财务应收单与销售出库单反核销插件（FinArSaloutWfRecordWriteOffPlugin 的反向）：反核销时把记录中销售出库行的核销数量从出库行的应收核销数量上减回。
 */
public class FinArSaloutUnWriteOffPlugin implements IUnWriteOffCheckPlugin, IUnWriteOffPlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_AR_SAL_BOTP);
    }

    @Override
    public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
        // The second field list is empty. The call differs from FinArSaloutWfRecordWriteOffPlugin
        // only in the sign.
        return BackSqlHelper.buildRowSql(WfRecordRowHelper.getRows(records, "im_saloutbill"), "scm", "im_saloutbill", "billentry",
                new String[] { "arverifyqty" }, new String[0], -1);
    }
}
