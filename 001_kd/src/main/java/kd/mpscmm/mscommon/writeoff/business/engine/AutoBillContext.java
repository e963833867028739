/*
 * Collects the bills generated during a write-off, grouped by bill type in generation order.
 * addAutoBill records each bill with its AutoBill and maps the bill's key to the bill it will be
 * saved under. mergeAutoBill then returns the bills to save; when merging is on, the entry rows of
 * later bills are folded into the first bill of each type.
 */
package kd.mpscmm.mscommon.writeoff.business.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.params.AutoBill;
import kd.sdk.mpscmm.mscommon.writeoff.params.GeneratorBillWf;

/**
 * 核销类型在一次核销中自动生成的单据。合并生成单据时，同一单据类型的单据并入第一张（表头单据），
 * 其余单据的核销分录移到表头单据下
 */
public class AutoBillContext {

    private final boolean mergeAutoBill;

    /**
     * 单据类型 -> 生成的单据及其生成关系，按生成顺序
     */
    private final Map<String, List<AutoBillRow>> autoBills = new LinkedHashMap<>(8);

    /**
     * 单据标识（单据类型#主键） -> 表头单据；不合并时为单据本身
     */
    private final Map<String, DynamicObject> autoBillHeadMapping = new HashMap<>(16);

    public AutoBillContext(boolean mergeAutoBill) {
        this.mergeAutoBill = mergeAutoBill;
    }

    public void addAutoBill(List<GeneratorBillWf> generateBills) {
        for (GeneratorBillWf generateBill : generateBills) {
            for (AutoBill autoBill : generateBill.getAutoBillList()) {
                if (autoBill.getAutoBill() == null) {
                    continue;
                }
                for (DynamicObject bill : autoBill.getAutoBill()) {
                    String billType = bill.getDataEntityType().getName();
                    List<AutoBillRow> bills = autoBills.computeIfAbsent(billType, k -> new ArrayList<>(4));
                    // The head is chosen before the bill is added. The first bill of a type maps
                    // to itself, and with merging on each later bill maps to that first one; for
                    // example, bills A, B and C of one type give A->A, B->A and C->A.
                    DynamicObject head = mergeAutoBill && !bills.isEmpty() ? bills.get(0).bill : bill;
                    bills.add(new AutoBillRow(bill, autoBill));
                    // Keyed by CommonUtils.getWfBillKey of type and primary key, so a bill added
                    // twice keeps only its latest head.
                    autoBillHeadMapping.put(CommonUtils.getWfBillKey(billType, bill.getPkValue()), head);
                }
            }
        }
    }

    public Map<String, DynamicObject> getAutoBillHeadMapping() {
        return autoBillHeadMapping;
    }

    /**
     * 待保存的生成单据，按单据类型。合并时每种单据类型只有表头单据，其他单据的核销分录已移入表头单据
     */
    public Map<String, List<DynamicObject>> mergeAutoBill() {
        Map<String, List<DynamicObject>> result = new LinkedHashMap<>(8);
        for (Map.Entry<String, List<AutoBillRow>> entry : autoBills.entrySet()) {
            List<DynamicObject> bills = new ArrayList<>(entry.getValue().size());
            for (AutoBillRow row : entry.getValue()) {
                if (!mergeAutoBill || bills.isEmpty()) {
                    bills.add(row.bill);
                    continue;
                }
                // The entry key comes from each row's own AutoBill, so each bill is merged using
                // its own entry key.
                String entryKey = row.autoBill.getEntryKey();
                // The source rows are copied into a new list before addAll, and the merged bill
                // itself is left out of the result.
                bills.get(0).getDynamicObjectCollection(entryKey).addAll(new ArrayList<>(row.bill.getDynamicObjectCollection(entryKey)));
            }
            result.put(entry.getKey(), bills);
        }
        return result;
    }

    private static class AutoBillRow {

        private final DynamicObject bill;

        private final AutoBill autoBill;

        private AutoBillRow(DynamicObject bill, AutoBill autoBill) {
            this.bill = bill;
            this.autoBill = autoBill;
        }
    }
}
