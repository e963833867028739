/*
 * Edits a mapping between the fields of a source bill and the fields of a target business entity,
 * one mapping per row of the "colsmap" entry. Each row stores a column key next to a display name:
 * target column, source column, and a formula or condition kept as JSON in "formula_tag". On load,
 * the display names and formula text are rebuilt from the stored keys. Clicking a name field opens
 * a column tree picker or a formula or condition dialog, and closedCallBack sends the returned
 * data to a handler by its action id. Property changes clear the values that depend on what
 * changed, and new rows are refused until a target entity is chosen.
 */
package kd.mpscmm.mscommon.billfieldmap.form;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.entity.botp.plugin.args.LoadFuncTypesEventArgs;
import kd.bos.entity.botp.runtime.ConvertFuncLoader;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionType;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.business.helper.PageShowHelper;
import kd.mpscmm.mscommon.business.strategy.FilterStrategy;
import kd.mpscmm.mscommon.business.strategy.IColsSelectStrategy;
import kd.mpscmm.mscommon.business.strategy.TypeSelectStategy;
import kd.mpscmm.mscommon.common.utils.ColsTreeUtil;
import kd.mpscmm.mscommon.common.utils.MultiLangUtils;
import kd.mpscmm.mscommon.template.form.AbstractMSCBillPlugin;

/**
 * @Description 单据字段映射编辑
 */
public class BillFieldMappingEdit extends AbstractMSCBillPlugin {
    /**
     * Used in bindColNames, to log a formula_tag value that cannot be parsed.
     */
    private static final Log log = LogFactory.getLog(BillFieldMappingEdit.class);

    /**
     * These action ids are given to each CloseCallBack when a dialog opens, and closedCallBack
     * matches them to route the returned data back to the right handler.
     */
    private static final String TARGET_OBJ_COL_CB ="targetObjColCB";
    private static final String SOURCE_BILL_COL_CB ="sourceBillColCB";
    private static final String FORMULA_CB ="formulaCB";
    private static final String CONDITION_CB ="conditionCB";

    /**
     * Resolves the source and target entity types once and reuses them for every row. If a side
     * has no bill chosen, its number is "" and its type is null, so that side's names stay unset
     * on every row.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        IDataModel model = this.getModel();
        Object sourceBill = model.getValue("sourcebill");
        Object targetObj = model.getValue("targetobj");
        // The request language picks both the localized column names and the translated formula
        // text.
        String langName = RequestContext.get().getLang().name();
        String sourceBillNumber = sourceBill instanceof DynamicObject ? ((DynamicObject)sourceBill).getString("number") : "";
        String targetObjNumber = targetObj instanceof DynamicObject ? ((DynamicObject)targetObj).getString("number") : "";
        MainEntityType sourceBillDt = "".equals(sourceBillNumber) ? null : EntityMetadataCache.getDataEntityType(sourceBillNumber);
        MainEntityType targetObjDt = "".equals(targetObjNumber) ? null : EntityMetadataCache.getDataEntityType(targetObjNumber);
        int count = model.getEntryRowCount("colsmap");

        // Init mode keeps the name writes from raising propertyChanged, whose handlers would clear
        // the stored column ids.
        model.beginInit();
        for(int i = 0; i < count; ++i) {
            this.bindColNames(i, langName, sourceBillDt, targetObjDt);
        }
        model.endInit();

        // Filling names is derived work, not a user edit, so the form is marked unchanged and does
        // not look modified just after opening.
        model.setDataChanged(false);
    }

    /**
     * 设置列的名称
     */
    private void bindColNames(int index, String langName, MainEntityType sourceBillDt, MainEntityType targetObjDt) {
        // The key columns ("sourcebillcol", "targetobjcol") are what is stored. The "...no" name
        // columns are rebuilt here from those keys through MultiLangUtils against the matching
        // entity type.
        IDataModel model = this.getModel();
        String sourceValue = (String)model.getValue("sourcebillcol", index);
        if (sourceBillDt != null && StringUtils.isNotBlank(sourceValue)) {
            String sourceColName = MultiLangUtils.getEntityKeyWithLang(langName, sourceBillDt, sourceValue);
            model.setValue("sourcebillcolno", sourceColName, index);
        }

        String targetValue = (String)model.getValue("targetobjcol", index);
        if (targetObjDt != null && StringUtils.isNotBlank(targetValue)) {
            String targetColName = MultiLangUtils.getEntityKeyWithLang(langName, targetObjDt, targetValue);
            model.setValue("targetobjcolno", targetColName, index);
        }

        // The description is chosen in order: the translation for the current language, then the
        // raw expression, then the description's locale value. For example, an expression
        // "qty*price" with no translation shows "qty*price". If all are empty, formuladesc is left
        // as it was.
        String formulaExpr = (String)model.getValue("formula_tag", index);
        if (formulaExpr != null && StringUtils.isNotBlank(formulaExpr)) {
            // A parse failure is caught here, so afterLoadData still goes on to the remaining
            // rows; the bad row just keeps no description.
            try {
                CRCondition formula = SerializationUtils.fromJsonString(formulaExpr, CRCondition.class);
                String transFormulaExpr = formula.getLocaleExprTran().get(langName);
                if (transFormulaExpr != null && !StringUtils.isBlank(transFormulaExpr)) {
                    model.setValue("formuladesc", transFormulaExpr, index);
                } else {
                    String expression = formula.getExpression();
                    //字段格式
                    if(StringUtils.isBlank(expression)){
                        LocaleString description = formula.getDescription();
                        if (description != null)
                            model.setValue("formuladesc", description.getLocaleValue(), index);
                    }else{
                        model.setValue("formuladesc", expression, index);
                    }
                }
            } catch (Exception e) {
                log.error("计算公式翻译错误：" + formulaExpr, e);
                this.getView().showErrorNotification("Translate fail:" + formulaExpr);
            }
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The three name fields are made clickable, so their values are chosen through dialogs
        // that also set the matching key or formula.
        addClickListeners("targetobjcolno","sourcebillcolno","formuladesc");
    }

    @Override
    public void click(EventObject evt) {
        // The control key of the clicked field picks the dialog; other keys do nothing.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "targetobjcolno":
                clickTargetObjCol(evt);
                break;
            case "sourcebillcolno":
                clickSourceBillCol(evt);
                break;
            case "formuladesc":
                clickFormula();
                break;
            default:
                //nothing
        }
    }

    /**
     * 点击来源单据字段
     *
     * @param evt
     */
    private void clickSourceBillCol(EventObject evt) {
        // Needs both a source bill and a target column on the current row. The source picker is
        // then restricted by a TypeSelectStategy built from the target column's property.
        IDataModel model = this.getModel();
        DynamicObject sourceBill = (DynamicObject) model.getValue("sourcebill");
        if (sourceBill == null) {
            //抛出来源单据为空报错
            String message = ResManager.loadKDString("来源单据为空，请先选择来源单据。", "PlsSelectSourceBill", "mpscmm-mscommon-common");
            this.getView().showTipNotification(message);
            return;
        }
        //来源单据识别
        String sourcebilltype = sourceBill.getString("number");

        //目标业务实体识别
        DynamicObject targetObj = (DynamicObject) model.getValue("targetobj");
        String targetObjtype = targetObj.getString("number");


        int index = model.getEntryCurrentRowIndex("colsmap");
        String prop = (String) model.getValue("targetobjcol", index);
        if (StringUtils.isEmpty(prop)) {
            String message = ResManager.loadKDString("当前行目标业务实体名称为空，请先选择目标业务实体名称。", "PlsCheckTargetObjCol", "mpscmm-mscommon-common");
            this.getView().showTipNotification(message);
            return;
        }

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(targetObjtype);
        // A nested key is looked up by its last segment, so "billentry.qty" becomes "qty" before
        // findProperty.
        String[] props = prop.split("\\.");
        if (props.length > 1) {
            prop = props[props.length - 1];
        }
        IDataEntityProperty property = dataEntityType.findProperty(prop);
        // The dialog caption names the target field being mapped, using its display name in the
        // current language.
        String caption = String.format(ResManager.loadKDString("选择“%s”的映射字段", "plsselectmapfield", "mpscmm-mscommon-common"), property.getDisplayName().getLocaleValue());

        showColsTreePage(sourcebilltype, new TypeSelectStategy(property), SOURCE_BILL_COL_CB, caption);

    }

    /**
     * With no target entity chosen, the click is ignored without a message.
     */
    private void clickTargetObjCol(EventObject evt) {

        DynamicObject targetObj = (DynamicObject) this.getModel().getValue("targetobj");
        if (targetObj == null) {
            return;
        }
        String caption = String.format(ResManager.loadKDString("选择“%s”字段", "plsselectfield", "mpscmm-mscommon-common"), targetObj.getString("name"));
        showColsTreePage(targetObj.getString("number"), buildTargetObjSelectStrategy(), TARGET_OBJ_COL_CB, caption);
    }

    /**
     * Collects the last segment of every row's target key, so rows holding "billentry.material"
     * and "org" give ["material", "org"]. A FilterStrategy then keeps those columns out of the
     * picker. The current row's own column is in the list too.
     */
    protected IColsSelectStrategy buildTargetObjSelectStrategy() {
        List<String> existCols = new ArrayList<>(16);
        //排除已存在目标字段
        DynamicObjectCollection colsMap = getModel().getEntryEntity("colsmap");
        // 去重目标对象字段
        for (DynamicObject colMap : colsMap) {
            String targetObjCol = colMap.getString("targetobjcol");
            if (StringUtils.isNotEmpty(targetObjCol)) {
                String[] splitKey = targetObjCol.split("\\.");
                if (splitKey.length > 1) {
                    targetObjCol = splitKey[splitKey.length - 1];
                }
                existCols.add(targetObjCol);
            }
        }

        return new FilterStrategy(existCols);

    }

    /**
     * The single place that opens the column tree, binding the close callback key to this plugin
     * so that closedCallBack receives the selection.
     */
    private void showColsTreePage(String entityNumber, IColsSelectStrategy strategy, String closeCallBackKey, String caption) {
        PageShowHelper.showColsTreePage(getView(), entityNumber, strategy, new CloseCallBack(this, closeCallBackKey), caption);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Action ids not listed here fall through and are ignored.
        String actionId = e.getActionId();

        switch (actionId) {
            case TARGET_OBJ_COL_CB:
                targetObjColCloseCallBack(e);
                break;
            case SOURCE_BILL_COL_CB:
                sourceBillColCloseCallBack(e);
                break;
            case FORMULA_CB:
                callBackFormula(e);
                break;
            case CONDITION_CB:
                callBackConditon(e);
                break;
            default:
        }
    }

    /**
     * The row index is read when the callback runs, meaning the row that is current at that
     * moment. Only the first selected node is used: its "id" becomes the key and its "text" the
     * name. Init mode stops the name write from reaching changeSourceBillColNo, which would clear
     * the key just set.
     */
    private void sourceBillColCloseCallBack(ClosedCallBackEvent e) {
        IDataModel model = this.getModel();
        int index = model.getEntryCurrentRowIndex("colsmap");

        JSONArray data = ColsTreeUtil.parseReturnData(e);
        if (data == null || data.isEmpty()) {
            return;
        } else {
            model.beginInit();
            JSONObject info = data.getJSONObject(0);
            model.setValue("sourcebillcol", info.getString("id"), index);
            model.setValue("sourcebillcolno", info.getString("text"), index);
            model.endInit();
            this.getView().updateView("colsmap");
        }


    }

    /**
     * Writes the picked target key and name, then clears the row's source column, since that was
     * chosen against the old target property. Init mode keeps changeTargetObjColNo from clearing
     * the new key.
     */
    private void targetObjColCloseCallBack(ClosedCallBackEvent e) {
        IDataModel model = this.getModel();
        int index = model.getEntryCurrentRowIndex("colsmap");

        JSONArray data = ColsTreeUtil.parseReturnData(e);
        if (data == null || data.isEmpty()) {
            return;
        } else {
            model.beginInit();
            JSONObject info = data.getJSONObject(0);

            model.setValue("targetobjcol", info.getString("id"), index);
            model.setValue("targetobjcolno", info.getString("text"), index);

            // 目标业务实体-回调事件，来源单据字段清空（防止手工填写无效数据）
            model.setValue("sourcebillcol", null, index);
            model.setValue("sourcebillcolno", null, index);
            model.endInit();
            this.getView().updateView("colsmap");
        }

    }

    /**
     * Only the "newentry" operation is checked; all other operations pass through.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String type = ((FormOperate) args.getSource()).getType();
        switch (type) {
            case "newentry":
                beforeDoNewEntry(args);
                break;
            default:
        }
    }

    /**
     * A mapping row is useless without a target entity, because the target column picker returns
     * early when none is set. The message is given both as the cancel reason and as an on-screen
     * error.
     */
    private void beforeDoNewEntry(BeforeDoOperationEventArgs args) {
        Object targetObj = this.getModel().getValue("targetobj");
        if (targetObj != null) {
            return;
        }
        args.setCancel(true);
        String cancelMessage = ResManager.loadKDString("请先选择“目标业务实体”。", "targetObjIsNullCanNotAddMapping", "mpscmm-mscommon-common");
        args.setCancelMessage(cancelMessage);
        this.getView().showErrorNotification(cancelMessage);
    }

    /**
     * After a successful "save", the modifier field in the model is set to the current user id and
     * that field alone is refreshed.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "save":
                long currUserId = RequestContext.get().getCurrUserId();
                this.getModel().setValue("modifier", currUserId);
                this.getView().updateView("modifier");
                break;
            default:
        }
    }

    /**
     * Dispatches user edits to the handlers that clear dependent values. The writes that the
     * callbacks and afterLoadData make in init mode are kept from reaching these handlers.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "sourcebill":
                changeSourceBill(e);
                break;
            case "targetobj":
                changeTargetObj(e);
                break;
            case "targetobjcolno":
                changeTargetObjColNo(e);
                break;
            case "sourcebillcolno":
                changeSourceBillColNo(e);
                break;
            case "selectvalue":
                selectValueChanged(e);
                break;
            default:

        }
    }

    /**
     * 目标业务实体-修改，清空来源单据字段
     *
     * @param e
     */
    private void changeTargetObjColNo(PropertyChangedArgs e) {
        //重置当前选中行
        this.getModel().endInit();
        // When the target name is edited directly, each changed row loses its target key and its
        // source column, so a stale key cannot stay behind a name that no longer matches it.
        ChangeData[] datas = e.getChangeSet();
        for (ChangeData changeData : datas) {
            int rowIndex = changeData.getRowIndex();
            this.getModel().setValue("sourcebillcol", null, rowIndex);
            this.getModel().setValue("sourcebillcolno", null, rowIndex);
            this.getModel().setValue("targetobjcol", null, rowIndex);
        }
        this.getModel().endInit();
        this.getView().updateView();
    }


    /**
     * 来源单据字段-修改，清空来源单据字段
     *
     * @param e
     */
    private void changeSourceBillColNo(PropertyChangedArgs e) {
        //重置当前选中行
        this.getModel().endInit();
        // Only the source key is cleared; the name typed by the user stays, so the row no longer
        // points at a picked column.
        ChangeData[] datas = e.getChangeSet();
        for (ChangeData changeData : datas) {
            int rowIndex = changeData.getRowIndex();
            this.getModel().setValue("sourcebillcol", null, rowIndex);
        }
        this.getModel().endInit();
        this.getView().updateView();
    }

    /**
     * Every mapping row is deleted, because its columns belong to the old entity. "bizapp" is
     * filled from the new entity's "bizappid" only while it is empty, so a value already chosen is
     * kept.
     */
    private void changeTargetObj(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        model.deleteEntryData("colsmap");
        Object bizappObj = model.getValue("bizapp");
        ChangeData[] datas = e.getChangeSet();
        for (ChangeData changeData : datas) {
            DynamicObject newValue = (DynamicObject) changeData.getNewValue();
            if (bizappObj == null && newValue != null) {
                model.setValue("bizapp", newValue.getDynamicObject("bizappid"));
            }
        }
    }

    /**
     * Rows and target columns are kept, but every row loses its source key and name, because they
     * point into the previous bill. An empty entry returns at once.
     */
    private void changeSourceBill(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        DynamicObjectCollection colsMap = model.getEntryEntity("colsmap");
        if (colsMap.isEmpty()) {
            return;
        }

        model.beginInit();
        for (int i = 0; i < colsMap.size(); i++) {
            model.setValue("sourcebillcol", null, i);
            // 清除名称
            model.setValue("sourcebillcolno", null, i);
        }
        model.endInit();
        this.getView().updateView();
    }


    /**
     * A change of "selectvalue" clears the source column and all formula fields on the changed
     * rows. "2" opens the condition dialog, which stores CRValByConditions JSON, while other
     * values store CRCondition JSON, so a formula kept from one mode would not fit the other.
     */
    private void selectValueChanged(PropertyChangedArgs e) {
        //清空相关值
        ChangeData[] changeSet = e.getChangeSet();
        for (ChangeData changeData : changeSet) {
            int rowIndex = changeData.getRowIndex();
            this.getModel().setValue("sourcebillcolno", null, rowIndex);
            this.getModel().setValue("sourcebillcol", null, rowIndex);
            this.getModel().setValue("formuladesc", null, rowIndex);
            this.getModel().setValue("formula", null, rowIndex);
            this.getModel().setValue("formula_tag", null, rowIndex);
        }
    }

    /**
     * Builds the source bill's field tree, including the primary key field, and passes it as JSON
     * to the dialog. "selectvalue" "2" opens the condition dialog with the target property. Any
     * other value opens "botp_formula", whose function list depends on the app id.
     */
    private void clickFormula() {
        int row = this.getModel().getEntryCurrentRowIndex("colsmap");
        String selectValue = (String) this.getModel().getValue("selectvalue");
        DynamicObject sourceDyc = (DynamicObject) this.getModel().getValue("sourcebill");
        DynamicObject tagDyc = (DynamicObject) this.getModel().getValue("targetobj");
        if (sourceDyc == null) {
            String message = ResManager.loadKDString("来源单据为空，请先选择来源单据。", "BillFieldMappingEdit_0", "mpscmm-mscommon-common");
            this.getView().showTipNotification(message);
            return;
        }

        // The row's current formula JSON is passed in, so the dialog starts from the existing
        // setting; a new row passes null.
        String formulaJson = (String) this.getModel().getValue("formula_tag", row);

        String entityName = sourceDyc.getString("number");
        String tagEntityName = tagDyc.getString("number");
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        MainEntityType tagBillType = EntityMetadataCache.getDataEntityType(tagEntityName);
        BillTreeBuildParameter billTreeBuildParameter = new BillTreeBuildParameter(dataEntityType);
        billTreeBuildParameter.setIncludePKField(true);
        TreeNode billTreeNode = EntityParseHelper.buildBillTreeNodes(billTreeBuildParameter);

        String fldNodes = SerializationUtils.toJsonString(billTreeNode);

        String targetPropName = (String) this.getModel().getValue("targetobjcol", row);
        // As in clickSourceBillCol, a dotted target column such as "billentry.material" is looked
        // up by its last segment.
        if (StringUtils.isNotEmpty(targetPropName)) {
            // For example, "billentry.material" gives "material", since lastIndexOf returns -1 for
            // a key without a dot and the whole key is kept.
            targetPropName = targetPropName.substring(targetPropName.lastIndexOf('.') + 1);
        }

        IDataEntityProperty targetProperty = tagBillType.findProperty(targetPropName);
        if ("2".equals(selectValue)) {
            showValByConditionForm(formulaJson, fldNodes, CONDITION_CB,targetProperty,entityName);
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();

        showParameter.getCustomParams().put("formula", formulaJson);
        showParameter.getCustomParams().put("entitynumber", dataEntityType.getName());
        showParameter.getCustomParams().put("treenodes", fldNodes);
        // The app id of the form's own show parameter selects the extra function: "invp" adds
        // GetRelationOrg, "sbs" adds GetSupplyOrg, and any other app passes no "functiontypes",
        // leaving the dialog's default.
        String appId = this.getView().getFormShowParameter().getAppId();
        if ("invp".equals(appId)) {
            String funcXML = getPurFuncsXML();
            showParameter.getCustomParams().put("functiontypes", funcXML);
        } else  if ("sbs".equals(appId)) {
            String funcXML = getSupplyOrgFuncXML();
            showParameter.getCustomParams().put("functiontypes", funcXML);
        }

        showParameter.setFormId("botp_formula");
        showParameter.setCloseCallBack(new CloseCallBack(this, FORMULA_CB));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 根据条件取值
     * @param json
     * @param fieldNodes
     * @param sourceCtrlKey 传递 closeCallBack 的 key
     * @param targetProperty
     */
    private void showValByConditionForm(String json, String fieldNodes, String sourceCtrlKey, IDataEntityProperty targetProperty,String srcEntityNumber) {
        // The condition dialog gets the current JSON, the source entity number, the source field
        // tree and the cached function list. When the target field is base data, the dialog is
        // also given its base entity id, which the code keeps to that base data only.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_valbycondition");

        // 1.转换规则信息
        showParameter.getCustomParams().put("crvalbyconditions", json);
        showParameter.getCustomParams().put("entitynumber", srcEntityNumber);
        showParameter.getCustomParams().put("treenodes", fieldNodes);

        if (targetProperty instanceof BasedataProp) {// 2.控制基础资料属性只显示当前基础资料
            BasedataProp basedataProp = (BasedataProp) targetProperty;
            showParameter.getCustomParams().put("baseentityid", basedataProp.getBaseEntityId());
        }

        // 3.函数
        String funcsXML = getFuncsXML();
        showParameter.getCustomParams().put("functiontypes", funcsXML);

        // 4.回调
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * The XML is kept in the page cache under "functiontypes", so it is built once per page. It
     * adds the business cloud function groups and types into the common function set before
     * serializing.
     */
    public String getFuncsXML() {
        String funcsXML = this.getPageCache().get("functiontypes");
        if (StringUtils.isBlank(funcsXML)) {
            FunctionTypes functionTypes = FunctionTypes.getCommonFuncs();
            FunctionTypes cloudFunc = ConvertFuncLoader.loadBizCloudFuncTypes();
            functionTypes.getFunctionGroups().addAll(cloudFunc.getFunctionGroups());
            functionTypes.getFunctionTypes().addAll(cloudFunc.getFunctionTypes());
            LoadFuncTypesEventArgs args = new LoadFuncTypesEventArgs(functionTypes);

            funcsXML = FunctionTypes.serializeToXML(args.getFuncTypes());
            this.getPageCache().put("functiontypes", funcsXML);
        }
        return funcsXML;
    }

    /**
     * With no returned data, the row keeps its old formula. Otherwise the returned JSON is stored
     * as is in "formula_tag", and the parsed CRCondition's expression description is shown on the
     * current row.
     */
    private void callBackFormula(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        if (returnData == null) {
            return;
        }

        CRCondition formula = SerializationUtils.fromJsonString(returnData.toString(), CRCondition.class);
        int row = this.getModel().getEntryCurrentRowIndex("colsmap");

        if (formula != null) {
            this.getModel().setValue("formula_tag", returnData.toString());
            this.getModel().setValue("formuladesc", formula.getExprDesc(), row);
        }

    }

    /**
     * Works like callBackFormula, but parses CRValByConditions and shows its description. Both
     * shapes share "formula_tag", so its format depends on "selectvalue".
     */
    private void callBackConditon(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        if (returnData == null) {
            return;
        }

        CRValByConditions formula = SerializationUtils.fromJsonString(returnData.toString(), CRValByConditions.class);
        int row = this.getModel().getEntryCurrentRowIndex("colsmap");
        if (formula != null) {
            this.getModel().setValue("formula_tag", returnData.toString());
            this.getModel().setValue("formuladesc", formula.getDescription(), row);
        }
    }

    /**
     * Builds the full function set from FunctionTypes.get(), adds GetRelationOrg and serializes it
     * on every call, with no caching, unlike getFuncsXML.
     */
    public String getPurFuncsXML() {
        FunctionTypes functionTypes = FunctionTypes.get();
        addRelationOrgCustomMethod(functionTypes);
        return FunctionTypes.serializeToXML(functionTypes);
    }

    /**
     * Public and static, so any FunctionTypes can receive GetRelationOrg. It is placed in group
     * "SCMC" and returns long. Its description is four localized lines, and the example shows 0
     * passed for an empty argument and field keys for the others.
     */
    public static void addRelationOrgCustomMethod(FunctionTypes functionTypes) {
        FunctionType customType = new FunctionType();
        customType.setDef("GetRelationOrg(ownerid, entryrecorgid, entryreqorgid)");
        customType.setId("GetRelationOrg");
        customType.setGroupId("SCMC");
        StringBuilder desc = new StringBuilder();
        desc.append(ResManager.loadKDString("1.函数描述：获取受源组织委托的目标组织；", "BillFieldMappingEdit_1", "mpscmm-mscommon-common")).append("\\n");
        desc.append(ResManager.loadKDString("2.函数格式：GetRelationOrg(ownerid, entryrecorgid, entryreqorgid)；", "BillFieldMappingEdit_2", "mpscmm-mscommon-common")).append("\\n");
        desc.append(ResManager.loadKDString("3.函数参数：ownerid，货主；entryrecorgid，收货组织；entryreqorgid， 需求组织；", "BillFieldMappingEdit_3", "mpscmm-mscommon-common")).append("\\n");
        desc.append(ResManager.loadKDString("4.举例：GetRelationOrg(0,  billentry.entryrecorg ,  billentry.entryreqorg )，0代表参数值为空，其他则是字段标识；", "BillFieldMappingEdit_4", "mpscmm-mscommon-common")).append("\\n");
        customType.setDesc(new LocaleString(desc.toString()));
        customType.setReturnType("long");
        customType.setName(new LocaleString(ResManager.loadKDString("采购组织委托的收货组织", "BillFieldMappingEdit_5", "mpscmm-mscommon-common")));
        functionTypes.getFunctionTypes().add(customType);
    }

    /**
     * Adds the GetSupplyOrg definition to a fresh FunctionTypes.get() set and serializes it for
     * the "sbs" formula dialog.
     */
    public  String  getSupplyOrgFuncXML(){
        FunctionTypes functionTypes = FunctionTypes.get();
        functionTypes.getFunctionTypes().add(addSupplyOrgFun());
        return FunctionTypes.serializeToXML(functionTypes);
    }

    /**
     * Only a definition for the formula editor, made of id, signature, group "SCMC", long return
     * type and localized name and description. Evaluating it is not part of this class.
     */
    private FunctionType addSupplyOrgFun(){
        FunctionType functionType = new FunctionType();
        functionType.setDef("GetSupplyOrg(entityNumber,owner,org,reqOrg)");
        functionType.setId("GetSupplyOrg");
        functionType.setGroupId("SCMC");
        StringBuilder desc = new StringBuilder();
        desc.append(ResManager.loadKDString("1.函数描述：平衡利库供应单据获取供应组织", "BillFieldMappingEdit_6", "mpscmm-mscommon-common")).append("\\n");
        desc.append(ResManager.loadKDString("2.函数格式：GetSupplyOrg(entityNumber,owner,org,reqOrg)", "BillFieldMappingEdit_7", "mpscmm-mscommon-common")).append("\\n");
        desc.append(ResManager.loadKDString("3.函数参数：entityNumber：实体标识，owner：货主，org：库存组织，reqOrg：需求组织", "BillFieldMappingEdit_8", "mpscmm-mscommon-common")).append("\\n");
        desc.append(ResManager.loadKDString("4.举例：略", "BillFieldMappingEdit_9", "mpscmm-mscommon-common")).append("\\n");
        functionType.setDesc(new LocaleString(desc.toString()));
        functionType.setReturnType("long");
        functionType.setName(new LocaleString(ResManager.loadKDString("平衡利库供应单据获取供应组织", "BillFieldMappingEdit_10", "mpscmm-mscommon-common")));
        return functionType;
    }
}
