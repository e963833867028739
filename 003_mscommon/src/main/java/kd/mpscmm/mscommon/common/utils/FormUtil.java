/*
 * Builds the show parameters for a modal column-tree selection form, and registers
 * before-F7-select listeners on named basedata controls of a form plugin.
 */
package kd.mpscmm.mscommon.common.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mpscmm.mscommon.common.colsAssist.SelectParams;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description 表单工具类
 */
public class FormUtil {
    @SdkDeprecated
    public static FormShowParameter readyColsTreePage(SelectParams params, CloseCallBack callBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("mscommon_colstree_select");
        // The select parameters travel as the form's custom parameters, and the close callback
        // delivers the dialog's result to the caller when the modal closes.
        showParameter.getCustomParams().putAll(params.toMap());
        showParameter.setCloseCallBack(callBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        return showParameter;
    }

    /**
     * 增加f7监听 F7控件选择前事件，目的可增加过滤条件
     *
     * @param f7Name 基础资料表单对应的控件名称
     * @param   form 插件接口，实现了公共事件
     */
    public static void addF7Listener(BeforeF7SelectListener form, String ... f7Name){
        // The listener object must itself be the plugin whose controls are looked up, because the
        // same object is cast and used for getControl.
        if( !(form instanceof AbstractFormPlugin)) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s插件不是kd.bos.form.plugin.AbstractFormPlugin子类，不能使用FormUtils.addF7Listener",
                    "FormUtil_2", "mpscmm-mscommon-reserve"),form.getClass().getSimpleName()));
        }
        AbstractFormPlugin localForm = (AbstractFormPlugin)form;
        int len = f7Name.length;
        for(int i=0; i<len; i++) {
            // A named control of another type throws ClassCastException here, while names that
            // resolve to no control are skipped silently.
            BasedataEdit f7 = (BasedataEdit)localForm.getControl(f7Name[i]);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(form);
            }
        }
    }

    /**
     * 单据F7选择前监听
     * @param form 插件接口，实现了公共事件
     * @param listener  单据F7监听接口，实现具体事件
     * @param f7Name 基础资料表单对应的控件名称
     */
    public static void addF7Listener(AbstractFormPlugin form, BeforeF7SelectListener listener, String ... f7Name) {
        // This overload separates the plugin that owns the controls from the listener, so no type
        // check is needed, and an empty name list registers nothing.
        int len = f7Name.length;
        for(int i=0; i<len; i++) {
            BasedataEdit f7Ctr = (BasedataEdit)form.getControl(f7Name[i]);
            if (f7Ctr != null) {
                f7Ctr.addBeforeF7SelectListener(listener);
            }
        }

    }


}
