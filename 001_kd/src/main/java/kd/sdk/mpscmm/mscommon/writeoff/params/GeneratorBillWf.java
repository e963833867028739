/*
 * Lists one write-off queue's AutoBill holders in adding order and flattens their bills on
 * request.
 */
package kd.sdk.mpscmm.mscommon.writeoff.params;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 一个核销队列自动生成的全部单据，每条自动生成关系一个 {@link AutoBill}
 */
public class GeneratorBillWf {

    private List<AutoBill> autoBillList = new ArrayList<>(16);

    public void add(AutoBill autoBill) {
        autoBillList.add(autoBill);
    }

    public List<AutoBill> getAutoBillList() {
        return autoBillList;
    }

    /**
     * 全部自动生成的单据，按生成关系的顺序
     */
    public List<DynamicObject> getAutoDynamic() {
        // A new list per call, so adding to or removing from it never changes any AutoBill's own
        // list.
        List<DynamicObject> bills = new ArrayList<>(16);
        for (AutoBill autoBill : autoBillList) {
            // 无生成单据时跳过
            if (autoBill.getAutoBill() != null) {
                bills.addAll(autoBill.getAutoBill());
            }
        }
        return bills;
    }
}
