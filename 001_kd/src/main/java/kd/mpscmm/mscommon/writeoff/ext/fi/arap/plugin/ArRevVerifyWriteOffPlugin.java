/*
 * Marks each revenue-confirmation write-off record as automatic or manual from the mode given at
 * construction. It then builds the back-write that moves amounts between the verifyamount and
 * unverifyamount fields of the ar_revcfmbill rows.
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
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

/**
 * 应收收入确认核销插件：核销记录按核销模式标记自动、手工核销；核销后收入确认单的已核销金额增加、未核销金额减少。
 */
public class ArRevVerifyWriteOffPlugin implements IWriteOffPlugin {

    //1-自动核销，2、3-手动核销
    private String wfMode;

    public ArRevVerifyWriteOffPlugin(String wfMode) {
        this.wfMode = wfMode;
    }

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_SALE_AR_REVCFMBILL);
    }

    @Override
    public void beforeWfRecordGenerate(DynamicObject recordBill) {
        if ("2".equals(wfMode) || "3".equals(wfMode)) {
            recordBill.set("verifytype", "manual");
        } else if ("1".equals(wfMode)) {
            recordBill.set("verifytype", "auto");
        }
    }

    @Override
    public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
        // Rows come from WfRecordRowHelper filtered to bill type ar_revcfmbill. The sign 1 here is
        // matched by -1 in ArRevVerifyUnWriteOffPlugin, with all other arguments the same.
        return BackSqlHelper.buildRowSql(WfRecordRowHelper.getRows(records, "ar_revcfmbill"), "fi", "ar_revcfmbill", null,
                new String[] { "verifyamount" }, new String[] { "unverifyamount" }, 1);
    }
}
