/*
 * Hides the formula-import button "calformula" on the write-back rule form unless the rule already
 * uses a formula. A new bill always hides it. A loaded or copied bill hides it only when
 * isConfigExprs finds no formula row with selectval "1" in any write-back entry.
 */
package kd.mpscmm.mscommon.writeoff.form;

import java.util.EventObject;

import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 *
 * 复杂核销业务规则单据反写规则隐藏计算公式引入按钮
 */
public class ReWriteRuleEditHiddenPlugin extends AbstractWfFormPlugin implements IBillPlugin{

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new bill has no formula rows yet, so the button is hidden without running the check.
        extendCloseHidden();
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterCopyData(e);
        if (!isConfigExprs()) {
            extendCloseHidden();
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        if (!isConfigExprs()) {
            extendCloseHidden();
        }
    }

    /**
     * 关闭计算公式引入按钮
     */
    public void extendCloseHidden(){
        this.getView().setVisible(false,"calformula");
    }

    /**
     * 配置项传递取值来源是否配置表达式
     */
    private boolean isConfigExprs() {
        // Walks every rewritebillentity row and its rewtformulentity subentry, and returns on the
        // first selectval equal to "1". With no rows or subrows the method returns false, so the
        // button gets hidden.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("rewritebillentity");
        for (DynamicObject entryBill : entryEntity) {
            DynamicObjectCollection wfEntry = entryBill.getDynamicObjectCollection("rewtformulentity");
            for (DynamicObject wf : wfEntry) {
                if("1".equals(wf.getString("selectval"))) {
                    return true;
                }
            }
        }
        return false;
    }
}
