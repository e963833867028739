/*
 * Reverses contract-receipt matching for the receipt-plan write-off types. Both the check and the
 * pre-delete step total curwfamount per contract id across all record entries. check rejects the
 * batch when a contract's receiptallamount is below that total. beforeWfRecordDelete hands each
 * total to SalOrderWriteOffHelper with "subtract" and runs the batched statements it collects on
 * the scm route.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.plugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.helper.SalOrderWriteOffHelper;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffPlugin;

/**
 * 销售合同与收款反核销插件（SalContractWriteOffPlugin 的反向）：合同的收款累计金额不够减回时不允许反核销；
 * 删除（或冲销）核销记录前，把匹配金额从合同的预收、收款累计金额上减回。记录行的单据为合同（billid），金额为 curwfamount。
 */
public class SalContractBackWriteOffPlugin implements IUnWriteOffCheckPlugin, IUnWriteOffPlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_REC_PLAN, WriteOffTypeIdConst.HXLB_REC_PLAN_CONTRACT);
    }

    /**
     * Totals curwfamount per billid over every entry of every record; for example, entries of 100
     * and 50 on contract 7 give 7 -> 150, so each contract is checked and updated once.
     */
    private static Map<Long, BigDecimal> getContractAmounts(List<DynamicObject> records) {
        Map<Long, BigDecimal> amounts = new HashMap<>(8);
        for (DynamicObject record : records) {
            for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
                amounts.merge(entry.getLong("billid"), entry.getBigDecimal("curwfamount"), BigDecimal::add);
            }
        }
        return amounts;
    }

    /**
     * 合同已收款减去本次反核销金额不能小于0
     */
    @Override
    public void check(List<DynamicObject> records) {
        Map<Long, BigDecimal> amounts = getContractAmounts(records);
        // Nothing to check, and an in-query with an empty id set is never issued.
        if (amounts.isEmpty()) {
            return;
        }
        for (DynamicObject contract : QueryServiceHelper.query("conm_salcontract", "id, billno, receiptallamount",
                new QFilter("id", "in", amounts.keySet()).toArray())) {
            BigDecimal amount = amounts.get(contract.getLong("id"));
            // Equal amounts pass: receiptallamount 150 against a 150 reversal leaves 0 and is
            // allowed, while 149 throws; contracts the query does not return are not checked.
            if (contract.getBigDecimal("receiptallamount").compareTo(amount) < 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("销售合同%1$s收款%2$s不足反核销金额%3$s。",
                        "SalContractBackWriteOffPlugin_0", "mpscmm-mscommon-writeoff"), contract.getString("billno"),
                        contract.getBigDecimal("receiptallamount").stripTrailingZeros().toPlainString(), amount.stripTrailingZeros().toPlainString()));
            }
        }
    }

    @Override
    public void beforeWfRecordDelete(List<DynamicObject> records) {
        // Maps statement text to its parameter rows; the helper fills it so rows sharing a
        // statement run as one batch.
        Map<String, List<Object[]>> sqlLists = new HashMap<>(8);
        for (Map.Entry<Long, BigDecimal> amount : getContractAmounts(records).entrySet()) {
            SalOrderWriteOffHelper.bulidOrderBackSql(amount.getKey(), amount.getValue(), "subtract", sqlLists);
        }
        for (Map.Entry<String, List<Object[]>> sql : sqlLists.entrySet()) {
            // Each distinct statement is executed as one batch on the scm route.
            DB.executeBatch(new DBRoute("scm"), sql.getKey(), sql.getValue());
        }
    }
}
