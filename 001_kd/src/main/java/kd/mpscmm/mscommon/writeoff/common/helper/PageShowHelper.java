/*
 * Builds the parameters for dialogs and pages opened from a form plugin, and opens most of them: a
 * modal field-filter dialog for a bill entry row, field-tree pickers for choosing columns, a list
 * limited to base-data ids, and a bill opened by primary key. The filter-dialog methods turn the
 * bill's metadata into a field tree and serialize it to JSON. They cache that JSON in the plugin's
 * page cache together with the entity number it was built for, and rebuild it only when the entity
 * changes. The column-picker methods build a property tree, prune nodes by id and, optionally, by
 * an IColsSelectStrategy, then pass the JSON to FormUtil.readyColsTreePage. Values the caller
 * needs after the dialog closes, such as the entry row or sub index, go into the page cache
 * instead of into the dialog's parameters.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.LinkQueryPkId;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.assigncfg.common.consts.PropertyDataType;
import kd.mpscmm.mscommon.business.helper.MetaHelper;
import kd.mpscmm.mscommon.business.strategy.IColsSelectStrategy;
import kd.mpscmm.mscommon.business.strategy.SimpleStrategy;
import kd.mpscmm.mscommon.common.colsAssist.SelectParams;
import kd.mpscmm.mscommon.common.utils.FormUtil;
import kd.mpscmm.mscommon.writeoff.form.ConditionHiddenPlugin;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 页面弹出小助手
 */
public class PageShowHelper {

    /**
     * 显示单据字段过滤界面
     *
     * @param formPlugin             界面插件
     * @param view                   页面视图
     * @param dataModel              数据模型
     * @param entityNumber           单据
     * @param entryRow               分录行
     * @param filterCondiKey         过滤条件 key
     * @param closeCallBackActionId  回调标识
     */
    @Deprecated
    public static void showEntryFieldFilterForm(AbstractFormPlugin formPlugin, IFormView view, IDataModel dataModel, String entityNumber, int entryRow, String filterCondiKey, String closeCallBackActionId) {
        // The condition JSON stored on this row is passed to the dialog as "formula"; a null value
        // is passed on as it is.
        String conditionJson = (String) dataModel.getValue(filterCondiKey, entryRow);
        String fieldNodes = formPlugin.getPageCache().get("fieldnodes");

        // "fieldnodes" holds the tree built for the entity recorded under "entitynumbercachekey".
        // If that number is absent or differs, the cached tree is discarded. For example, cached
        // "A" and requested "B" clears fieldNodes and records "B".
        String entityNumberCache = formPlugin.getPageCache().get("entitynumbercachekey");

        if (StringUtils.isEmpty(entityNumberCache) || !entityNumberCache.equals(entityNumber)) {
            formPlugin.getPageCache().put("entitynumbercachekey", entityNumber);
            fieldNodes = "";
        }

        if (StringUtils.isEmpty(fieldNodes)) {
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
            BillTreeBuildParameter parameter = new BillTreeBuildParameter(mainType);
            // Non-physical fields are also included in the tree.
            parameter.setOnlyPhysicsField(false);
            TreeNode rootNode = EntityParseHelper.buildBillTreeNodes(parameter);
            fieldNodes = SerializationUtils.toJsonString(rootNode);
            formPlugin.getPageCache().put("fieldnodes", fieldNodes);
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("msmod_wfbillfilter");
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        showParameter.setCloseCallBack(new CloseCallBack(formPlugin, closeCallBackActionId));
        // The row index is kept only in the page cache under "entryrowindex"; the dialog's custom
        // params carry no row number.
        formPlugin.getPageCache().put("entryrowindex", String.valueOf(entryRow));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The current view is refreshed before the modal dialog is shown.
        view.updateView();
        view.showForm(showParameter);
    }


    /**
     * 显示单据字段过滤界面 新组件规则
     *
     * @param formPlugin             界面插件
     * @param dataModel              数据模型
     * @param entityNumber           单据
     * @param entryRow               分录行
     * @param filterCondiKey         过滤条件 key
     * @param closeCallBackActionId  回调标识
     * @param showHighCondition      是否展示高级条件
     */
    public static void showEntryFieldFilterForm(AbstractFormPlugin formPlugin, IDataModel dataModel, String entityNumber, int entryRow, String filterCondiKey, String closeCallBackActionId, boolean showHighCondition) {
        String conditionJson = (String) dataModel.getValue(filterCondiKey, entryRow);
        // Uses the same "fieldnodes" and "entitynumbercachekey" keys as the other overload. A tree
        // cached by one overload is therefore reused by the other for the same entity, even though
        // each builds its tree with a different helper.
        String fieldNodes = formPlugin.getPageCache().get("fieldnodes");

        String entityNumberCache = formPlugin.getPageCache().get("entitynumbercachekey");

        if (StringUtils.isEmpty(entityNumberCache) || !entityNumberCache.equals(entityNumber)) {
            formPlugin.getPageCache().put("entitynumbercachekey", entityNumber);
            fieldNodes = "";
        }

        if (StringUtils.isEmpty(fieldNodes)) {
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
            BillTreeBuildParameter parameter = new BillTreeBuildParameter(mainType);
            parameter.setOnlyPhysicsField(false);
            // The tree is built by EntityParseNewHelper with the flag set to true, where the
            // deprecated overload uses EntityParseHelper.
            TreeNode rootNode = EntityParseNewHelper.buildBillTreeNodes(parameter,true);
            fieldNodes = SerializationUtils.toJsonString(rootNode);
            formPlugin.getPageCache().put("fieldnodes", fieldNodes);
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("msmod_wfbillfilter");
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        showParameter.setCloseCallBack(new CloseCallBack(formPlugin, closeCallBackActionId));
        // When showHighCondition is false, ConditionHiddenPlugin is attached to the dialog.
        if (!showHighCondition) {
            // 隐藏高级下拉框
            showParameter.addCustPlugin(ConditionHiddenPlugin.class.getName());
        }
        formPlugin.getPageCache().put("entryrowindex", String.valueOf(entryRow));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        // The view comes from the plugin itself, so unlike the deprecated overload no view
        // argument is needed.
        IFormView view = formPlugin.getView();
        view.updateView();

        view.showForm(showParameter);
    }

    /**
     * Passes showHighCondition as false, so the dialog always gets ConditionHiddenPlugin.
     */
    public static void showEntryFieldFilterForm(AbstractFormPlugin formPlugin, IDataModel dataModel, String entityNumber, int entryRow, String filterCondiKey, String closeCallBackActionId) {
        showEntryFieldFilterForm(formPlugin, dataModel, entityNumber, entryRow, filterCondiKey, closeCallBackActionId, false);
    }

    /**
     * 显示单据字段过滤界面
     *
     * @param formPlugin            界面插件
     * @param dataModel             数据模型
     * @param entityNumber          单据
     * @param entryRow              分录行
     * @param filterCondiKey        过滤条件 key
     * @param closeCallBackActionId 回调标识
     */
    public static void showEntryFieldFilterForm1(AbstractFormPlugin formPlugin, IDataModel dataModel, String entityNumber, int entryRow, String filterCondiKey, String closeCallBackActionId) {
        String conditionJson = (String) dataModel.getValue(filterCondiKey, entryRow);
        // Uses its own keys ("fieldnodes1", "isdeletefiltercachekey", "isdeleteentryrowindex"), so
        // its cached tree and row index never collide with those of showEntryFieldFilterForm, even
        // for the same entity.
        String fieldNodes = formPlugin.getPageCache().get("fieldnodes1");

        String entityNumberCache = formPlugin.getPageCache().get("isdeletefiltercachekey");

        if (StringUtils.isEmpty(entityNumberCache) || !entityNumberCache.equals(entityNumber)) {
            formPlugin.getPageCache().put("isdeletefiltercachekey", entityNumber);
            fieldNodes = "";
        }

        if (StringUtils.isEmpty(fieldNodes)) {
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
            BillTreeBuildParameter parameter = new BillTreeBuildParameter(mainType);
            parameter.setOnlyPhysicsField(false);
            // Only the main entity's name goes into the selected-entity set, which limits the tree
            // to that entity. The dialog is also told onlyheadfield=true.
            Set<String> selectedEntity = new HashSet<>(16);
            selectedEntity.add(mainType.getName());
            parameter.getSelectedEntity().addAll(selectedEntity);
            TreeNode rootNode = EntityParseHelper.buildBillTreeNodes(parameter);
            fieldNodes = SerializationUtils.toJsonString(rootNode);
            formPlugin.getPageCache().put("fieldnodes1", fieldNodes);
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("msmod_wfbillfilter");
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        showParameter.getCustomParams().put("onlyheadfield", String.valueOf(true));
        showParameter.setCloseCallBack(new CloseCallBack(formPlugin, closeCallBackActionId));
        formPlugin.getPageCache().put("isdeleteentryrowindex", String.valueOf(entryRow));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        IFormView view = formPlugin.getView();
        view.updateView();
        view.showForm(showParameter);
    }


    /**
     * Builds the column tree through MetaHelper, using the given strategy or SimpleStrategy when
     * it is null, and filterFields and dataTypes go to buildTree2JSON. currSubIndex is kept in the
     * page cache under "subindex", and key becomes the close-callback action id.
     */
    public static void showSubEColsTreePage(AbstractFormPlugin formPlugin, String entityNumber, IColsSelectStrategy strategy,
                                            String key, int currSubIndex, List<String> filterFields, PropertyDataType... dataTypes) {
        IColsSelectStrategy selectStrategy = strategy;
        if (selectStrategy == null) {
            selectStrategy = new SimpleStrategy();
        }
        SelectParams params = new SelectParams();
        MetaHelper metaHelper = new MetaHelper(selectStrategy, entityNumber);
        String jsonTree = metaHelper.buildTree2JSON(filterFields, dataTypes);
        params.setJsonTree(jsonTree);

        formPlugin.getPageCache().put("subindex", String.valueOf(currSubIndex));
        CloseCallBack closeCallBack = new CloseCallBack(formPlugin, key);
        FormShowParameter fp = FormUtil.readyColsTreePage(params, closeCallBack);
        formPlugin.getView().showForm(fp);
    }

    /**
     * Builds a tree of physical fields that includes primary keys and uses entry-entity-prefixed
     * ids. removeChildren cuts it to three levels, and filterField then prunes it by filterFields
     * and strategy before the picker opens. filterFields must not be null, because it is copied
     * into a HashSet.
     */
    public static void showSubEColsTree3Page(AbstractFormPlugin formPlugin, String entityNumber, IColsSelectStrategy strategy, String key, int currSubIndex, List<String> filterFields, IDataEntityProperty... properties) {
        SelectParams params = new SelectParams();
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityNumber);
        PropTreeBuildOption option = new PropTreeBuildOption();
        option.setOnlyPhysicsField(true);
        option.setIncludePKField(true);
        option.setIncludeEntryEntityAsKeyPrefix(true);
        if (properties != null && properties.length > 0) {
            // Only the first element of properties becomes the matched property; any others are
            // ignored.
            option.setMatchedProperty(properties[0]);
        }
        TreeNode node = FormTreeBuilder.buildDynamicPropertyTree(type, option);
        removeChildren(node);
        // This overload never tests the root's direct children, only the nodes beneath them; a
        // null strategy prunes by filterFields alone.
        filterField(type, node, new HashSet<>(filterFields), strategy);
        params.setJsonTree(SerializationUtils.toJsonString(node));
        formPlugin.getPageCache().put("subindex", String.valueOf(currSubIndex));
        FormShowParameter fp = FormUtil.readyColsTreePage(params, new CloseCallBack(formPlugin, key));
        formPlugin.getView().showForm(fp);
    }


    /**
     * Returns a picker parameter without showing it. The tree covers the entity's fields,
     * non-physical ones and primary keys included, and every node whose id is in filterFields is
     * removed at any depth.
     */
    public static FormShowParameter getShowColsTreePageParam(String entityNumber, Set<String> filterFields, CloseCallBack closeCallBack) {
        SelectParams params = new SelectParams();
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(mainType);
        parameter.setOnlyPhysicsField(false);
        parameter.setIncludePKField(true);
        TreeNode rootNode = EntityParseNewHelper.buildBillTreeNodes(parameter,true);
        filterField(mainType, rootNode, filterFields);
        String fieldNodes = SerializationUtils.toJsonString(rootNode);

        params.setJsonTree(fieldNodes);
        return FormUtil.readyColsTreePage(params, closeCallBack);
    }

    /**
     * Prunes depth-first. A child whose id is in filterFields is removed together with its whole
     * subtree; otherwise its own children are checked. Removal goes through the iterator, so the
     * list can change during the walk. For example, with {"billno"} the node "billno" is dropped
     * wherever it appears.
     */
    private static void filterField(MainEntityType type, TreeNode parent, Set<String> filterFields) {
        List<TreeNode> children = parent.getChildren();
        if (CollectionUtils.isNotEmpty(children)) {
            Iterator<TreeNode> iterator = children.iterator();
            while (iterator.hasNext()) {
                TreeNode next = iterator.next();
                String field = next.getId();
                if (filterFields.contains(field)) {
                    iterator.remove();
                } else {
                    filterField(type, next, filterFields);
                }
            }
        }
    }

    /**
     * Skips one level. The root's children are always kept, and pruning applies to their children,
     * either by filterFields or when strategyFilter returns true. The recursive call then applies
     * the same skip-one-level rule from each surviving grandchild. For example, the entity node
     * "entryentity" stays even if listed, while its field "entryentity.qty" is removed if listed.
     */
    private static void filterField(MainEntityType type, TreeNode node, Set<String> filterFields, IColsSelectStrategy strategy) {
        List<TreeNode> children = node.getChildren();
        if (CollectionUtils.isNotEmpty(children)) {
            for (TreeNode child : children) {
                List<TreeNode> grandChildren = child.getChildren();
                if (CollectionUtils.isNotEmpty(grandChildren)) {
                    Iterator<TreeNode> iterator = grandChildren.iterator();
                    while (iterator.hasNext()) {
                        TreeNode next = iterator.next();
                        String field = next.getId();
                        if (filterFields.contains(field) || strategyFilter(strategy, type, field)) {
                            iterator.remove();
                        } else {
                            filterField(type, next, filterFields, strategy);
                        }
                    }
                }
            }
        }
    }


    /**
     * Returns true, meaning remove, only when the id resolves to a property and strategy.filterPro
     * returns false for it. A null strategy, an id with more than one dot, or an id that does not
     * resolve keeps the node. "qty" is looked up on the main type; "entryentity.qty" is looked up
     * as property "qty" of entity "entryentity".
     */
    private static boolean strategyFilter(IColsSelectStrategy strategy, MainEntityType type, String field) {
        if (strategy == null) {
            return false;
        }
        IDataEntityProperty property;
        String[] splitKey = field.split("\\.");
        if (splitKey.length == 1) {
            property = type.findProperty(field);
        } else if (splitKey.length == 2) {
            property = type.getAllEntities()
                           .get(splitKey[0])
                           .getProperty(splitKey[1]);
        } else {
            return false;
        }
        if (property == null) {
            return false;
        }

        return !strategy.filterPro(property);
    }

    /**
     * Sets the children of every grandchild of node to null, so afterwards the tree has at most
     * three levels: the root, its children and their children. A null node, or a node with no
     * child list, is left untouched.
     */
    private static void removeChildren(TreeNode node) {
        if (node != null && node.getChildren() != null) {
            node.getChildren().forEach(child -> {
                if (child != null && child.getChildren() != null) {
                    List<String> removeIds = new ArrayList<>();
                    child.getChildren().forEach(grandChild -> {
                        if (grandChild != null) {
                            if (CollectionUtils.isNotEmpty(grandChild.getChildren())) {
                                removeIds.add(grandChild.getId());
                            }
                            grandChild.setChildren(null);
                        }
                    });
                }
            });
            return;
        }
    }

    /**
     * 得到基本数据类型列表参数
     *
     * @param bdEntity 基本数据单据ID
     */
    public static ListShowParameter getBaseDataListParam(String bdEntity, QFilter dataQFilter) {
        // With no filter an empty QFilter array is passed, so the id of every row of bdEntity is
        // fetched. Each id becomes one LinkQueryPkId; for example, ids 10 and 11 give a collection
        // of two.
        DynamicObjectCollection results = QueryServiceHelper.query(bdEntity, "id", dataQFilter == null ? new QFilter[0] : dataQFilter.toArray());
        LinkQueryPkIdCollection lkIds = new LinkQueryPkIdCollection();
        for (DynamicObject result : results) {
            lkIds.add(new LinkQueryPkId(result.get("id")));
        }
        ListShowParameter params = new ListShowParameter();
        params.setBillFormId(bdEntity);
        // A non-null filter is also set as the list's own filter, on top of the id list.
        if (dataQFilter != null) {
            ListFilterParameter filterParam = new ListFilterParameter();
            filterParam.setFilter(dataQFilter);
            params.setListFilterParameter(filterParam);
        }
        params.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        params.setFormId("bos_list");
        params.setShowFilter(false);
        params.setShowQuickFilter(false);
        params.setLinkQueryPkIdCollection(lkIds);

        return params;
    }

    /**
     * 通过标准billFormId打开单据编辑界面
     *
     * @param view       视图
     * @param entityName 单据标识
     * @param pkValue    主键值
     */
    public static void showBillEdit(IFormView view, String entityName, Object pkValue) {
        // The bill with pkValue opens in OperationStatus.VIEW in a new main-window tab.
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(entityName);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setPkId(pkValue);
        showParameter.setStatus(OperationStatus.VIEW);
        view.showForm(showParameter);
    }


}
