/*
 * Hides the highcondition control once new data is created, after the base handler has run.
 */
package kd.mpscmm.mscommon.writeoff.form;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 过滤条件页面隐藏高级条件下拉框
 */
public class ConditionHiddenPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setVisible(false, "highcondition");
    }
}
