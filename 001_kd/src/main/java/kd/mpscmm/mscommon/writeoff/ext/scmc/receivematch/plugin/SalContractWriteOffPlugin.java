/*
 * Forward counterpart of SalContractBackWriteOffPlugin for the same receipt-plan types. batchCheck
 * totals curwfamount per contract id and throws when the contract's stored receipts plus that
 * total exceed totalallamount. buildBackSql totals again, passes each total to
 * SalOrderWriteOffHelper with "add", and returns the collected statements under the scm route key
 * for the caller to execute.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.plugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.helper.SalOrderWriteOffHelper;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

/**
 * 销售合同与收款核销插件：校验合同收款不超过合同价税合计；核销后把匹配金额加到合同的预收、收款累计金额上。
 * 记录行的单据为合同（billid），金额为 curwfamount。
 */
public class SalContractWriteOffPlugin implements IWriteOffCheckPlugin, IWriteOffPlugin {

    private static final Log log = LogFactory.getLog(SalContractWriteOffPlugin.class);

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_REC_PLAN, WriteOffTypeIdConst.HXLB_REC_PLAN_CONTRACT);
    }

    /**
     * Same per-contract totalling as in the reversal plugin: entries of 40 and 60 on one contract
     * yield a single 100.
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
     * 合同已收款加本次匹配金额不能超过合同价税合计
     */
    @Override
    public boolean batchCheck(List<DynamicObject> records) {
        Map<Long, BigDecimal> amounts = getContractAmounts(records);
        // Returns early so an empty id set never reaches the in-filter.
        if (amounts.isEmpty()) {
            return true;
        }
        for (DynamicObject contract : QueryServiceHelper.query("conm_salcontract", "id, billno, totalallamount, receiptallamount",
                new QFilter("id", "in", amounts.keySet()).toArray())) {
            // Adds this batch's total to what the contract has already received before comparing.
            BigDecimal received = contract.getBigDecimal("receiptallamount").add(amounts.get(contract.getLong("id")));
            // Reaching the total exactly is allowed: receipts of 900 plus 100 against 1000 pass,
            // while 900 plus 101 throws with 1001 in the message.
            if (received.compareTo(contract.getBigDecimal("totalallamount")) > 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("销售合同%1$s收款%2$s超过合同价税合计%3$s。",
                        "SalContractWriteOffPlugin_0", "mpscmm-mscommon-writeoff"), contract.getString("billno"),
                        received.stripTrailingZeros().toPlainString(), contract.getBigDecimal("totalallamount").stripTrailingZeros().toPlainString()));
            }
        }
        // Failures are reported only by exception; this method never returns false.
        return true;
    }

    @Override
    public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
        Map<String, List<Object[]>> sqlLists = new HashMap<>(8);
        for (Map.Entry<Long, BigDecimal> amount : getContractAmounts(records).entrySet()) {
            SalOrderWriteOffHelper.bulidOrderBackSql(amount.getKey(), amount.getValue(), "add", sqlLists);
        }
        log.info("SalContractWriteOffPlugin-构建反写sql完毕，sqlLists_size：" + sqlLists.size());
        Map<String, Map<String, List<Object[]>>> sqlListMaps = new HashMap<>(2);
        // Keyed by database route so the caller runs these statements on the scm route.
        sqlListMaps.put("scm", sqlLists);
        return sqlListMaps;
    }
}
