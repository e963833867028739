/*
 * Supplies the cost-record quantity as the share value, plus the arithmetic for sharing a fee in
 * parts. queryShareRecord first totals what each main object has already shared in earlier
 * records. shareAmountCal then splits the amount available now across the assist queue, scaling by
 * the total including earlier shares so that the running sum stays within this call's amount.
 */
package kd.mpscmm.mscommon.feeshare.ext.scmc.feeshare;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.ShareRuleBillConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.ShareGroup;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.AbstractMainFieldCalPlugin;
import kd.sdk.mpscmm.mscommon.feeshare.params.FeeShareObjectBase;

/**
 * 成本记录的分摊取值插件（取值方式 C）：值为成本记录分录的数量（entry.qty）。
 * 分母按此插件取值时，一笔费用随成本记录陆续到达分几次分摊：每次按 (已分摊额 + 本次可分摊额) × 分子 ÷ 分母 分摊，
 * 累计分摊额不超过费用金额
 */
public class BillDynamicMainFieldCal extends AbstractMainFieldCalPlugin {

    @Override
    protected String getBillType() {
        return "cal_costrecord_subentity";
    }

    @Override
    protected String getEntryKey() {
        return "entry";
    }

    @Override
    protected String[] getCalFields() {
        return new String[] {"qty"};
    }

    @Override
    protected BigDecimal calculate(Function<String, BigDecimal> values) {
        return values.apply("qty");
    }

    @Override
    public String getPluginField() {
        return "qty";
    }

    /**
     * 各费用单对象已分摊的金额：分摊记录中该对象所在记录的被分摊行金额（qty）之和，按对象主键
     */
    public static Map<Object, BigDecimal> queryShareRecord(List<ShareGroup> shareGroups, FeeShareTypeConfig typeConfig) {
        // Returns an empty map, without running the query, when no group has main objects or the
        // type has no record form.
        Map<Object, BigDecimal> hasShareQtyMap = new HashMap<>(16);
        Set<Object> mainPks = new HashSet<>(16);
        for (ShareGroup shareGroup : shareGroups) {
            for (FeeShareObjectBase mainObject : shareGroup.getMainQueue()) {
                mainPks.add(mainObject.getPkValue());
            }
        }
        if (mainPks.isEmpty() || typeConfig.getRecordNum() == null) {
            return hasShareQtyMap;
        }
        QFilter filter = new QFilter("writeofftypeid", "=", typeConfig.getId());
        filter.and("entry.billentryid", "in", mainPks);
        for (DynamicObject record : BusinessDataServiceHelper.load(typeConfig.getRecordNum(), "id,entry.billentryid,entry.ismianbill,entry.qty", filter.toArray())) {
            Object mainPk = null;
            BigDecimal shared = BigDecimal.ZERO;
            for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
                // In each record, the row flagged ismianbill names the main object. All other rows
                // are summed as its shared quantity: rows of 30 and 10 add up to 40.
                if (row.getBoolean("ismianbill")) {
                    mainPk = row.getLong("billentryid");
                } else {
                    shared = shared.add(row.getBigDecimal("qty"));
                }
            }
            if (mainPk != null && mainPks.contains(mainPk)) {
                // merge adds across records, so a main object shared in two records gets both
                // totals added.
                hasShareQtyMap.merge(mainPk, shared, BigDecimal::add);
            }
        }
        return hasShareQtyMap;
    }

    /**
     * 按分子比例分摊，每份 = (本次可分摊额 + 已分摊额) × 分子 ÷ 分母；累计超过本次可分摊额时该份只取剩余部分
     *
     * @param shareAmt 本次可分摊额
     * @param denominator 分母
     * @param precision 精度
     * @param hasShared 已分摊额
     * @return 本次分摊出去的金额
     */
    public BigDecimal shareAmountCal(ShareRuleBillConfig shareRuleBillConfig, List<FeeShareObjectBase> assistQueue, BigDecimal shareAmt,
                                     BigDecimal denominator, int precision, BigDecimal hasShared) {
        // Example at precision 2: shareAmt 40, hasShared 60, total 100, denominator 10 and
        // numerators 3, 3 and 4. The first share is 30. The second would bring the sum to 60 > 40,
        // so it becomes 10. The third, 40, becomes 0. The method returns 40.
        BigDecimal total = shareAmt.add(hasShared);
        BigDecimal shared = BigDecimal.ZERO;
        for (FeeShareObjectBase assistObject : assistQueue) {
            BigDecimal numerator = assistObject.getCurWriteOffNumber();
            if (shareRuleBillConfig.getNumerator().isAbsolute()) {
                numerator = numerator.abs();
            }
            // A zero denominator makes divide throw ArithmeticException. The share is rounded half
            // up to the precision before the cap check.
            BigDecimal share = total.multiply(numerator).divide(denominator, precision, RoundingMode.HALF_UP);
            // Compares absolute values, so negative amounts are capped the same way. A capped
            // share takes exactly the remainder, so the running sum lands on shareAmt.
            if (shared.add(share).abs().compareTo(shareAmt.abs()) > 0) {
                share = shareAmt.subtract(shared);
            }
            assistObject.setWriteOffNumber(share);
            shared = shared.add(share);
        }
        return shared;
    }
}
