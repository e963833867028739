/*
 * Opens the field-tree picker of an entity with a caption: MetaHelper builds the tree with the
 * given strategy straight to JSON, and FormUtil turns it into show parameters that carry the
 * caller's close callback.
 */
package kd.mpscmm.mscommon.business.helper;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.mpscmm.mscommon.business.strategy.IColsSelectStrategy;
import kd.mpscmm.mscommon.common.colsAssist.SelectParams;
import kd.mpscmm.mscommon.common.utils.FormUtil;

/**
 * 页面弹出小助手
 */
public class PageShowHelper {

    /**
     * 弹出实体字段树选择页面
     *
     * @param view          页面视图
     * @param entityNumber  实体标识
     * @param strategy      字段选择策略
     * @param closeCallBack 回调
     * @param caption       页面标题
     */
    public static void showColsTreePage(IFormView view, String entityNumber, IColsSelectStrategy strategy, CloseCallBack closeCallBack, String caption) {
        SelectParams params = new SelectParams();
        // Unlike FormShowHelper.showColsTreeForm, no nodes are pruned and the full-name flag is
        // not set here.
        params.setJsonTree(new MetaHelper(strategy, entityNumber).buildTree2JSON());
        FormShowParameter showParameter = FormUtil.readyColsTreePage(params, closeCallBack);
        showParameter.setCaption(caption);
        view.showForm(showParameter);
    }
}
