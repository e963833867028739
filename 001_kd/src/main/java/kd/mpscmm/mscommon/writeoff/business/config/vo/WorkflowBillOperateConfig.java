/*
 * Wraps one bill-operate row of a workflow scheme. build adds one SchemeContextFlowConfig for each
 * schemesubentry row, in row order, and the getter returns that internal list itself.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 流程核销方案-单据操作行，其下按顺序执行的核销方案
 */
public class WorkflowBillOperateConfig extends AbstractObjMappingConfig {

    /**
     * One per scheme sub-row, in row order.
     */
    private List<SchemeContextFlowConfig> schemeContextConfigs = new ArrayList<>(16);

    public static WorkflowBillOperateConfig build(DynamicObject billOperateRow) {
        WorkflowBillOperateConfig config = new WorkflowBillOperateConfig(billOperateRow);
        // An empty sub-entry leaves the list empty, so FlowWriteOffEngine builds no match groups
        // for this row.
        for (DynamicObject schemeRow : billOperateRow.getDynamicObjectCollection("schemesubentry")) {
            config.schemeContextConfigs.add(new SchemeContextFlowConfig(schemeRow));
        }
        return config;
    }

    private WorkflowBillOperateConfig(DynamicObject obj) {
        super(obj);
    }

    public List<SchemeContextFlowConfig> getSchemeContextConfigs() {
        return schemeContextConfigs;
    }
}
