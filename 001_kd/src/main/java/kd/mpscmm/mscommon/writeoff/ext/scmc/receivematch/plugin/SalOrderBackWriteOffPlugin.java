/*
 * Reverses sales-order receipt matching for the order-plan write-off type. It asks
 * SalOrderWriteOffHelper for the back-write statements of the records with the "subtract"
 * direction, which SalOrderWriteOffPlugin builds with "add".
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.plugin;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.helper.SalOrderWriteOffHelper;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffPlugin;

/**
 * 销售订单与收款反核销插件（SalOrderWriteOffPlugin 的反向）：反核销时把匹配金额从订单所属合同的预收、收款累计金额上减回。
 */
public class SalOrderBackWriteOffPlugin implements IUnWriteOffCheckPlugin, IUnWriteOffPlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_ORDER_PLAN);
    }

    @Override
    public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
        // Same helper and map shape as the forward plugin; only the direction string differs.
        return SalOrderWriteOffHelper.buildOrderBackSql(records, "subtract");
    }
}
