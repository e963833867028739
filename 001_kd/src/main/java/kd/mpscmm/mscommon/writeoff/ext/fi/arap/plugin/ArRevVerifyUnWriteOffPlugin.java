/*
 * Reverses the revenue-confirmation back-write for the same single write-off type that
 * ArRevVerifyWriteOffPlugin serves. It also declares IUnWriteOffCheckPlugin without overriding any
 * check method here.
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
 * 应收收入确认反核销插件（ArRevVerifyWriteOffPlugin 的反向）：反核销时收入确认单的已核销金额减回、未核销金额加回。
 */
public class ArRevVerifyUnWriteOffPlugin implements IUnWriteOffCheckPlugin, IUnWriteOffPlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_SALE_AR_REVCFMBILL);
    }

    @Override
    public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
        // Same call as the write-off side: rows filtered to ar_revcfmbill, route fi, null entry
        // argument, verifyamount as the first field list and unverifyamount as the second. The
        // sign -1 in place of 1 is the only difference.
        return BackSqlHelper.buildRowSql(WfRecordRowHelper.getRows(records, "ar_revcfmbill"), "fi", "ar_revcfmbill", null,
                new String[] { "verifyamount" }, new String[] { "unverifyamount" }, -1);
    }
}
