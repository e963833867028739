/*
 * Tracks one sales agency list row and the sales-out entries generated from it, then absorbs any
 * amount gap between them. A builder reads the row's base quantity and picks its tax-inclusive or
 * tax-exclusive amount by istax, and addGenSaloutEntry collects the generated entries.
 * handleAmountDiff, meant to run after all entries are added, pushes the amount difference into
 * the entry with the largest amount. It then recalculates that entry's dependent fields through
 * AlgorithmHelper.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.agency.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.algorithm.business.helper.AlgorithmHelper;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/***
 * <pre>
 *   代销核销时，一笔核销记录有一个该对象
 *   该对象中包含一个代销清单，代销清单产生了一行或者多行销出单分录
 *   最后处理该对象的金额问题时，平衡误差
 * </pre>
 */
public class AgencyGenEntryElement {
    private WriteOffObjectBase agencyObject = null;
    private BigDecimal agencyAmount = null;
    private BigDecimal agencyQty = null;
    /**
     * Key of the amount field read from each generated entry, matching the agency amount that was
     * chosen: amountandtax when istax is true, otherwise amount.
     */
    private String salAmountKey = null;
    /***
     * 代销清单生成的销出单分录
     */
    private List<DynamicObject> genSaloutEntries = new ArrayList<>();

    public static AgencyGenEntryElement buildByWFObj(WriteOffObjectBase writeOffObjectBase) {
        AgencyGenEntryElement agency = new AgencyGenEntryElement();
        agency.agencyObject = writeOffObjectBase;

        // istax is unboxed to a primitive, so a missing value throws NullPointerException.
        boolean isHasTax = (boolean) writeOffObjectBase.getValue("istax");
        agency.agencyQty = (BigDecimal) writeOffObjectBase.getValue("baseqty");

        if (isHasTax) {
            agency.agencyAmount = (BigDecimal) writeOffObjectBase.getValue("amountandtax");
            agency.salAmountKey = "amountandtax";
        } else {
            agency.agencyAmount = (BigDecimal) writeOffObjectBase.getValue("amount");
            agency.salAmountKey = "amount";
        }
        return agency;
    }

    /**
     * Works the same as buildByWFObj but reads a plain map; agencyObject stays null, so
     * getAgencyObject returns null for elements built here.
     */
    public static AgencyGenEntryElement buildByMap(Map<String, Object> buildMap) {
        AgencyGenEntryElement agency = new AgencyGenEntryElement();
        boolean isHasTax = (boolean) buildMap.get("istax");
        agency.agencyQty = (BigDecimal) buildMap.get("baseqty");

        if (isHasTax) {
            agency.agencyAmount = (BigDecimal) buildMap.get("amountandtax");
            agency.salAmountKey = "amountandtax";
        } else {
            agency.agencyAmount = (BigDecimal) buildMap.get("amount");
            agency.salAmountKey = "amount";
        }
        return agency;
    }

    private AgencyGenEntryElement() {
    }

    public void addGenSaloutEntry(DynamicObject genSaloutEntry) {
        this.genSaloutEntries.add(genSaloutEntry);
    }

    /***
     * <pre>
     *    确认一条代销清单产生的销出单数量与金额是否与代销清单平衡
     *    如果代销清单的数量=所有销出单分录数量之和   则进行多余的金额处理
     *    否则不做处理
     * </pre>
     */
    public void handleAmountDiff() {
        if (this.genSaloutEntries.size() < 1) {
            return;
        }
        BigDecimal allSalAmount = BigDecimal.ZERO;
        BigDecimal allSalQty = BigDecimal.ZERO;

        BigDecimal maxSalAmount = BigDecimal.ZERO;
        DynamicObject maxSalAmountEntry = null;

        // Sums the amount and base quantity over all entries while tracking the largest amount;
        // because the test is <=, a later entry with an equal amount replaces an earlier one, so
        // ties go to the last entry.
        for (DynamicObject curSaloutEntry : this.genSaloutEntries) {
            BigDecimal curSalAmount = curSaloutEntry.getBigDecimal(salAmountKey);
            allSalAmount = allSalAmount.add(curSalAmount);

            if (maxSalAmountEntry == null) {
                maxSalAmount = curSalAmount;
                maxSalAmountEntry = curSaloutEntry;
            } else if (maxSalAmount.compareTo(curSalAmount) <= 0) {
                maxSalAmount = curSalAmount;
                maxSalAmountEntry = curSaloutEntry;
            }
            allSalQty = allSalQty.add(curSaloutEntry.getBigDecimal("baseqty"));
        }

        // The gap compares absolute values, so it means the same thing for positive and negative
        // lists.
        BigDecimal diffAmount = this.agencyAmount.abs().subtract(allSalAmount.abs());
        if (BigDecimal.ZERO.compareTo(diffAmount) == 0) {
            // 已经平衡了，直接返回,啥都不需要做
            return;
        }

        // Balancing happens only when the quantities match in full; a partial generation keeps its
        // amounts as they are.
        if (allSalQty.abs().compareTo(this.agencyQty.abs()) == 0) {
            // 代销数量 == 所有销出单生成数量，需要进行平衡处理
            if (maxSalAmountEntry == null) {
                // 如果没有最大对象，就直接返回，什么都不处理
                return;
            }
            // Example: list amount 100 and qty 3, with three entries of 33.33 and qty 1 each,
            // gives diff 0.01, so the last entry becomes 33.34. With -100 and three entries of
            // -33.33, diff is also 0.01 and the entry becomes -33.34, so the absolute total is
            // 100.
            if (BigDecimal.ZERO.compareTo(allSalAmount) > 0) {
                // 负数代销
                maxSalAmountEntry.set(salAmountKey, maxSalAmount.subtract(diffAmount));
            } else {
                // 正数代销
                maxSalAmountEntry.set(salAmountKey,maxSalAmount.add(diffAmount));
            }
            // 改完金额，需要重新计算其他字段
            Map<String, Object> entryCalculate = AlgorithmHelper.entryCalculate("im_saloutbill", maxSalAmountEntry,salAmountKey);
            // Each key and value returned by the calculation is written back onto the adjusted
            // entry.
            for (Map.Entry<String, Object> calResult : entryCalculate.entrySet()) {
                maxSalAmountEntry.set(calResult.getKey(),calResult.getValue());
            }
        }
    }

    public WriteOffObjectBase getAgencyObject() {
        return agencyObject;
    }

    public List<DynamicObject> getGenSaloutEntries() {
        return genSaloutEntries;
    }
}
