/*
 * Extends the bill group with the scheme, the optional workflow operate row, the scheme context
 * and the match key values that identify one match group. These four fields are final and set
 * once. Only the inherited object list changes, and filter shrinks it in place by removing objects
 * that can no longer take part. Because the list is shared by reference, filtering is seen by
 * every holder of that list.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WorkflowBillOperateConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 匹配组：触发核销的单据在一个核销方案下、匹配字段取值相同的一组核销对象，按组到对方单据中匹配
 */
public class WriteOffMatchGroup extends WriteOffBillGroup {

    private final SchemeConfig schemeConfig;

    private final WorkflowBillOperateConfig wfFlowConfig;

    private final SchemeContextConfig schemeContextConfig;

    /**
     * 匹配字段的值，与匹配条件同序
     */
    private final List<Object> matchKeys;

    /**
     * @param billTypeConfig 核销单据配置
     * @param writeOffObjects 组内核销对象
     * @param schemeConfig 核销方案
     * @param wfFlowConfig 流程核销方案的单据操作行，非流程核销为null
     * @param schemeContextConfig 方案在本次核销中的上下文设置（整单、单边、相等优先等）
     * @param matchKeys 匹配字段的值
     */
    public WriteOffMatchGroup(WriteOffBillConfig billTypeConfig, List<WriteOffObject> writeOffObjects, SchemeConfig schemeConfig,
            WorkflowBillOperateConfig wfFlowConfig, SchemeContextConfig schemeContextConfig, List<Object> matchKeys) {
        super(billTypeConfig, writeOffObjects);
        this.schemeConfig = schemeConfig;
        this.wfFlowConfig = wfFlowConfig;
        this.schemeContextConfig = schemeContextConfig;
        this.matchKeys = matchKeys;
    }

    public SchemeConfig getSchemeConfig() {
        return schemeConfig;
    }

    public WorkflowBillOperateConfig getWfFlowConfig() {
        return wfFlowConfig;
    }

    public SchemeContextConfig getSchemeContextConfig() {
        return schemeContextConfig;
    }

    public List<Object> getMatchKeys() {
        return matchKeys;
    }

    /**
     * 剔除不再参与核销的对象：已在本次核销中核销完结的、可核销数量为0的
     */
    public void filter() {
        // The iterator's remove drops elements while walking the live list; removing through the
        // list itself inside this loop would raise ConcurrentModificationException.
        Iterator<WriteOffObject> iterator = getWriteOffObjects().iterator();
        while (iterator.hasNext()) {
            WriteOffObjectBase object = iterator.next().getWriteOffObjectBase();
            // compareTo is used rather than equals, so a writable number of 0.00 counts as zero
            // just like 0. An object is dropped if either condition holds.
            if (object.isWfComplete() || BigDecimal.ZERO.compareTo(object.getWriteOffNumber()) == 0) {
                iterator.remove();
            }
        }
    }
}
