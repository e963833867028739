/*
 * Opens modal picker forms (an entity field tree, an operation list, a filter-condition editor)
 * and writes what they return back into a data model. The show methods put context into the page
 * cache, either the entry row or the filter entity, and the matching closeCall methods read it
 * back, so a picker must be shown from the same page before its callback runs. Field trees come
 * from MetaHelper with a selection strategy, are pruned by node id and are serialized to JSON. The
 * close callback id is what lets the plugin send each result to the right closeCall method.
 */
package kd.mpscmm.mscommon.assigncfg.common.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mpscmm.mscommon.business.helper.MetaHelper;
import kd.mpscmm.mscommon.business.strategy.EntryStrategy;
import kd.mpscmm.mscommon.business.strategy.IColsSelectStrategy;
import kd.mpscmm.mscommon.common.colsAssist.SelectParams;
import kd.mpscmm.mscommon.common.utils.FormUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 取值配置页面弹出小助手: 字段树、操作选择及过滤条件页面的弹出与回调赋值
 */
public class FormShowHelper {

    /** 页面缓存: 弹出字段选择页面时的分录行 */
    private static final String ENTRY_ROW_INDEX = "entryrowindex";
    /** 页面缓存: 过滤条件所属实体 */
    private static final String FILTER_ENTITY = "filterentitynumber";

    /**
     * 弹出实体字段树选择页面, filterFields中的字段不在树中显示
     */
    public static void showColsTreeForm(AbstractFormPlugin plugin, String entityNumber, IColsSelectStrategy strategy,
                                        List<String> filterFields, boolean isReturnFullName, String closeCallBackId) {
        // The strategy decides which fields become nodes; pruning works afterwards on the finished
        // tree.
        TreeNode root = new MetaHelper(strategy, entityNumber).buildTree();
        if (filterFields != null) {
            // Runs before serialization so that excluded ids never reach the picker page.
            removeNodes(root, filterFields);
        }
        SelectParams params = new SelectParams();
        params.setJsonTree(SerializationUtils.toJsonString(root));
        params.setReturnFullName(isReturnFullName);
        plugin.getView().showForm(FormUtil.readyColsTreePage(params, new CloseCallBack(plugin, closeCallBackId)));
    }

    /**
     * 分录字段的字段树选择页面, 当前分录行记入页面缓存, 回调时赋值到该行
     */
    public static void showEntryColsTreeForm(AbstractFormPlugin plugin, String entityNumber, int entryRow, IColsSelectStrategy strategy,
                                             List<String> filterFields, boolean isReturnFullName, String closeCallBackId) {
        // The page cache holds strings, so the row index is stored as text and parsed back in
        // closeCallSetEntryField; a later call overwrites it.
        plugin.getPageCache().put(ENTRY_ROW_INDEX, String.valueOf(entryRow));
        showColsTreeForm(plugin, entityNumber, strategy, filterFields, isReturnFullName, closeCallBackId);
    }

    /**
     * 分录字段的单据体选择页面: 字段树中只有单据体
     */
    public static void showEntryRefColsTreeForm(AbstractFormPlugin plugin, String entityNumber, int entryRow, boolean isReturnFullName, String closeCallBackId) {
        showEntryColsTreeForm(plugin, entityNumber, entryRow, new EntryStrategy(), null, isReturnFullName, closeCallBackId);
    }

    /**
     * 弹出实体操作选择页面
     */
    public static void showOperationForm(AbstractFormPlugin plugin, String entityNumber, String closeCallBackId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("mscommon_operation_select");
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, closeCallBackId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        plugin.getView().showForm(showParameter);
    }

    /**
     * 弹出实体过滤条件页面, 已有条件取自jsonTagKey字段
     */
    public static void showFilterForm(AbstractFormPlugin plugin, IDataModel model, String entityNumber, String jsonTagKey, String closeCallBackId) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(mainType);
        parameter.setOnlyPhysicsField(false);
        TreeNode rootNode = EntityParseHelper.buildBillTreeNodes(parameter);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("msmod_wfbillfilter");
        // The stored condition JSON is passed as "formula" so the filter page opens on the
        // existing condition.
        showParameter.getCustomParams().put("formula", model.getValue(jsonTagKey));
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("treenodes", SerializationUtils.toJsonString(rootNode));
        showParameter.setCloseCallBack(new CloseCallBack(plugin, closeCallBackId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The entity is needed again to describe the returned condition in closeCallSetFilter.
        plugin.getPageCache().put(FILTER_ENTITY, entityNumber);
        plugin.getView().showForm(showParameter);
    }

    /**
     * 过滤条件回调: 条件json存入jsonTag, 条件表达式存入formulaTag, 条件描述显示在display
     */
    public static void closeCallSetFilter(IDataModel model, IPageCache pageCache, String returnData, String display, String jsonTag, String formulaTag) {
        // Needs FILTER_ENTITY in the page cache from showFilterForm, because the condition is
        // described against that entity's metadata.
        CRCondition condition = SerializationUtils.fromJsonString(returnData, CRCondition.class);
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(pageCache.get(FILTER_ENTITY));
        // Index 0 of the built scripts goes to the formula field and index 1 to the display field.
        String[] scripts = new FilterBuilder(mainType, condition.getFilterCondition()).buildFilterScript();
        // The raw returned JSON is kept so showFilterForm can pass it back through jsonTagKey the
        // next time.
        model.setValue(jsonTag, returnData);
        model.setValue(formulaTag, scripts[0]);
        model.setValue(display, scripts[1]);
    }

    /**
     * 字段树回调: 取第一个选中节点, 标识存入key, 名称显示在display
     */
    public static void closeCallSetField(IDataModel model, String returnData, String display, String key) {
        // returnData is a JSON array of nodes with "id" and "text"; only the first node counts,
        // and a null or empty array leaves the model unchanged.
        JSONObject node = firstNode(returnData);
        if (node != null) {
            model.setValue(key, node.getString("id"));
            model.setValue(display, node.getString("text"));
        }
    }

    /**
     * 操作选择回调: 返回 {"key": 操作标识, "name": 操作名称}
     */
    public static void closeCallSetOperation(IDataModel model, String returnData, String display, String key) {
        // returnData must be a JSON object; a missing "key" or "name" sets that field to null.
        JSONObject operation = JSONObject.parseObject(returnData);
        model.setValue(key, operation.getString("key"));
        model.setValue(display, operation.getString("name"));
    }

    /**
     * 分录字段树回调: 赋值到弹出页面时缓存的分录行
     */
    public static void closeCallSetEntryField(IDataModel model, IPageCache pageCache, String returnData, String display, String key) {
        JSONObject node = firstNode(returnData);
        String row = pageCache.get(ENTRY_ROW_INDEX);
        // Nothing is set unless a node was picked and a row was cached; the id and the text both
        // go to that same cached row.
        if (node != null && StringUtils.isNotBlank(row)) {
            model.setValue(key, node.getString("id"), Integer.parseInt(row));
            model.setValue(display, node.getString("text"), Integer.parseInt(row));
        }
    }

    /**
     * A null parse result and an empty array both give null.
     */
    private static JSONObject firstNode(String returnData) {
        JSONArray nodes = JSONArray.parseArray(returnData);
        return nodes == null || nodes.isEmpty() ? null : nodes.getJSONObject(0);
    }

    /**
     * Walks the tree depth first and removes every node whose id is in the list, taking that
     * node's subtree with it unvisited. Ids are compared whole, so filterFields must hold the full
     * node id of a node below the root, not just a field name.
     */
    private static void removeNodes(TreeNode parent, List<String> filterFields) {
        List<TreeNode> children = parent.getChildren();
        if (children == null) {
            return;
        }
        Iterator<TreeNode> iterator = children.iterator();
        while (iterator.hasNext()) {
            TreeNode child = iterator.next();
            if (filterFields.contains(child.getId())) {
                // Removing through the iterator is what lets nodes be deleted while the same list
                // is being walked.
                iterator.remove();
            } else {
                removeNodes(child, filterFields);
            }
        }
    }
}
