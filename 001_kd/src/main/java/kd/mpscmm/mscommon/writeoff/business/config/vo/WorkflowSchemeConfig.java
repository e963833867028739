/*
 * Wraps the workflow scheme of one write-off type. build wraps each billoperateentry row through
 * WorkflowBillOperateConfig.build, so the whole tree of operate rows and their scheme sub-rows is
 * read up front. The type id comes from the writeofftype field.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 流程核销方案：一个核销类型的单据操作行及各行执行的核销方案
 */
public class WorkflowSchemeConfig extends AbstractObjToWFTypeConfig {

    /**
     * One per bill operate row, in row order.
     */
    private List<WorkflowBillOperateConfig> billOperateConfigs = new ArrayList<>(16);

    public static WorkflowSchemeConfig build(DynamicObject workflowSchemeObj) {
        WorkflowSchemeConfig config = new WorkflowSchemeConfig(workflowSchemeObj);
        for (DynamicObject billOperateRow : workflowSchemeObj.getDynamicObjectCollection("billoperateentry")) {
            config.billOperateConfigs.add(WorkflowBillOperateConfig.build(billOperateRow));
        }
        return config;
    }

    private WorkflowSchemeConfig(DynamicObject obj) {
        super(obj);
    }

    /**
     * Returns the internal list itself, so any change a caller makes shows up in this config.
     */
    public List<WorkflowBillOperateConfig> getBillOperateConfigs() {
        return billOperateConfigs;
    }

    @Override
    protected String writeOffTypeKey() {
        return "writeofftype";
    }
}
