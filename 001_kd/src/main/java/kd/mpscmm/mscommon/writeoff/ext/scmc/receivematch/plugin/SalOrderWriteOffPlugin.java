/*
 * Guards and applies sales-order receipt matching for the order-plan write-off type. batchCheck
 * collects every billid from the record entries and throws if any of those sales orders has a
 * billstatus other than C. buildBackSql delegates statement building to SalOrderWriteOffHelper
 * with "add", which SalOrderBackWriteOffPlugin mirrors.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.plugin;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.helper.SalOrderWriteOffHelper;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

/**
 * 销售订单与收款核销插件：只匹配已审核的订单；核销后把匹配金额加到订单所属合同的预收、收款累计金额上。
 */
public class SalOrderWriteOffPlugin implements IWriteOffCheckPlugin, IWriteOffPlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_ORDER_PLAN);
    }

    @Override
    public boolean batchCheck(List<DynamicObject> records) {
        // A set, so an order referenced by several entries or records is queried once.
        Set<Long> orderIds = new HashSet<>(8);
        for (DynamicObject record : records) {
            for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
                orderIds.add(entry.getLong("billid"));
            }
        }
        if (orderIds.isEmpty()) {
            return true;
        }
        // One query covers the whole batch, and any order not in status C fails it.
        QFilter filter = new QFilter("id", "in", orderIds).and("billstatus", "!=", "C");
        // queryOne yields a single offending order, so the message names one bill number even when
        // several orders are unaudited.
        DynamicObject unaudited = QueryServiceHelper.queryOne("sm_salorder", "billno", filter.toArray());
        if (unaudited != null) {
            throw new KDBizException(String.format(ResManager.loadKDString("销售订单%s未审核，不能匹配收款。", "SalOrderWriteOffPlugin_0",
                    "mpscmm-mscommon-writeoff"), unaudited.getString("billno")));
        }
        return true;
    }

    @Override
    public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
        return SalOrderWriteOffHelper.buildOrderBackSql(records, "add");
    }
}
