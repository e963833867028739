/*
 * Drives the edit form of a value-assignment configuration that links a source entity to a target
 * entity through filter conditions, a trigger, a match entry and an assign entry. Clicks on the
 * picker fields open helper dialogs through FormShowHelper, and each dialog is tagged with a
 * callback id. closedCallBack routes the returned data back by that id into the visible field and
 * its hidden key field. propertyChanged clears dependent fields whenever a field they rely on
 * changes. Switching either entity goes through a confirm box whose callback either resets the
 * dependent data or restores the old entity, and after a load or copy the stored keys and filters
 * are turned into display text.
 */
package kd.mpscmm.mscommon.assigncfg.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.mscommon.assigncfg.common.consts.CommonConst;
import kd.mpscmm.mscommon.assigncfg.common.consts.PropertyDataType;
import kd.mpscmm.mscommon.assigncfg.common.helper.DataModelHelper;
import kd.mpscmm.mscommon.assigncfg.common.helper.FieldLangFormTranslator;
import kd.mpscmm.mscommon.assigncfg.common.helper.FormShowHelper;
import kd.mpscmm.mscommon.business.strategy.SimpleStrategy;
import kd.mpscmm.mscommon.business.strategy.TypeSelectStategy;
import kd.mpscmm.mscommon.common.utils.FormUtil;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 取值配置编辑插件
 */
public class AssignCfgEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener{
    /**
     * Shared logger, used only to record a failed language translation in translate.
     */
    private static final Log log = LogFactory.getLog(AssignCfgEditPlugin.class);

    /**
     * Registers click handling for the seven picker fields that click dispatches on, and the F7
     * hook for the match group so beforeF7Select receives its lookup event. The keys here must
     * stay in step with the cases in click, or that picker will not open.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"srcfiltercondition", "tgtfiltercondition",
                "tgttriggeraction", "tgtmatchfield", "srcmatchfield",
                "tgtassignfield", "srcassignfield"});

        FormUtil.addF7Listener(this,"matchgroup");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt){
        // The property name selects the handler. Only matchgroup has one, and any other key falls
        // through with the lookup left as it is.
        String fieldKey = evt.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        switch(fieldKey){
            case "matchgroup":
                beforeF7WithMatchGroup(evt, showParameter);break;
            default:;
        }
    }

    @Override
    public void afterCopyData(EventObject e){
        // A copied bill carries the same stored keys and filter JSON as its source, so its display
        // texts are rebuilt the same way as after a load.
        super.afterCopyData(e);
        translate();
    }

    /**
     * 加载数据后，翻译多语言
     * @param e
     */
    @Override
    public void afterLoadData(EventObject e){
        super.afterLoadData(e);
        translate();
    }

    /**
     * 翻译多语言
     */
    private void translate(){
        // Source-side fields are translated against the source entity number and target-side
        // fields against the target number. When an entity is unset, its number becomes the empty
        // string rather than null.
        try {
            IDataModel model = this.getModel();
            Object sourceBill = model.getValue("srcentity");
            Object targetObj = model.getValue("tgtentity");
            String sourceBillNumber = sourceBill instanceof DynamicObject ? ((DynamicObject) sourceBill).getString("number") : "";
            String targetObjNumber = targetObj instanceof DynamicObject ? ((DynamicObject) targetObj).getString("number") : "";
            // One translator bound to the model serves every call below. Each call is given the
            // entity number, then the hidden key or JSON field, then the visible field it fills.
            FieldLangFormTranslator fieldLangFormTranslator = FieldLangFormTranslator.create(this.getModel());

            fieldLangFormTranslator.filterTranslate(sourceBillNumber,"srcfilterjson_tag","srcfiltercondition");
            fieldLangFormTranslator.filterTranslate(targetObjNumber,"tgtfilterjson_tag","tgtfiltercondition");

            // The trigger action key is a field key only when the trigger type is A, matching the
            // field-tree branch in clickTgtTriggerAction. For other types it names an operation,
            // so it is not passed through headFieldTranslate.
            if ("A".equals(getModel().getValue("triggertype"))) {
                fieldLangFormTranslator.headFieldTranslate(targetObjNumber, "tgttriggeractionkey","tgttriggeraction");
            }
            // Entry fields are handled per entry. The match entry and the assign entry each have a
            // source pair and a target pair, giving four calls.
            fieldLangFormTranslator.entryFieldTranslate("matchentry", sourceBillNumber, "srcmatchfieldkey", "srcmatchfield");
            fieldLangFormTranslator.entryFieldTranslate("matchentry", targetObjNumber, "tgtmatchfieldkey", "tgtmatchfield");
            fieldLangFormTranslator.entryFieldTranslate("assignentry", sourceBillNumber, "srcassignfieldkey", "srcassignfield");
            fieldLangFormTranslator.entryFieldTranslate("assignentry", targetObjNumber, "tgtassignfieldkey", "tgtassignfield");
            // The translated texts are for display only, so the data-changed flag is reset and a
            // freshly loaded or copied bill does not count as edited.
            model.setDataChanged(false);
        }catch (Exception e){
            log.error("多语言翻译失败",e);
        }

    }

    /**
     * beforeF7select事件中控制【匹配分组】的过滤条件
     * @param evt
     * @param showParameter
     */
    @SuppressWarnings("unchecked")
    private void beforeF7WithMatchGroup(BeforeF7SelectEvent evt, ListShowParameter showParameter) {
        List<QFilter> filterList = new ArrayList<>(1);
        // The match type is read from the current row of the match entry, which is the row whose
        // group lookup is opening.
        int rowIdx = this.getModel().getEntryCurrentRowIndex("matchentry");
        String matchType = (String) this.getModel().getValue("matchtype", rowIdx);
        // Type A rows take no match group, and matchGroupChange enforces the same rule by clearing
        // it, so the lookup is cancelled instead of opened.
        if("A".equals(matchType)){
            evt.setCancel(true);
            return;
        }
        // For any other type, the lookup opens with the empty list from above, so this plugin adds
        // no filter condition.
        showParameter.getListFilterParameter().setQFilters(filterList);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation key decides the action. Only applyorg is handled, and the operation itself
        // is never cancelled here.
        String key = (((AbstractOperate) args.getSource())).getOperateKey();
        switch(key){
            case "applyorg":showFormByOrg(this.getModel().getValue("id"));break;
            default:;
        }
    }

    /**
     * Opens the organisation form for this configuration in a modal window, passing the model's id
     * as the fid custom parameter. If the data entity did not come from the database, as with a
     * new unsaved bill, a tip asks the user to save first and no form opens.
     */
    private void showFormByOrg(Object billId) {
        DynamicObject dataEntity = getModel().getDataEntity();
        boolean fromDatabase = dataEntity.getDataEntityState().getFromDatabase();
        if(!fromDatabase){
            this.getView().showTipNotification(ResManager.loadKDString("请先保存取值配置。", "AssignCfgEditPlugin_0", "mpscmm-mscommon-common", new Object[0]));
            return;
        }
        Map<String,Object> params = new HashMap<>(16);
        params.put("fid",billId);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("msmod_assigncfg_org");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParams(params);
        this.getView().showForm(showParameter);
    }

    /**
     * 控件点击事件
     * @param evt 点击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // The control key picks the handler. Each handler checks that the entity it needs is set
        // before opening a dialog, and the callback id it passes is the one matched in
        // closedCallBack.
        IDataModel model = this.getModel();
        Control control = (Control)evt.getSource();
        String fieldKey = control.getKey();
        switch(fieldKey){
            case "tgtfiltercondition":clickTgtFilterCondition(model);break;
            case "srcfiltercondition":clickSrcFilterCondition(model);break;
            case "tgttriggeraction":clickTgtTriggerAction(model);break;
            case "tgtmatchfield":clickTgtMatchField(model, control);break;
            case "srcmatchfield":clickSrcMatchField(model, control);break;
            case "tgtassignfield":clickTgtAssignField(model, control);break;
            case "srcassignfield":clickSrcAssignField(model, control);break;
            default:;
        }
    }

    /**
     * 点击【自定义实体事件】的值时，弹出字段/方法页面
     * @param model
     */
    private void clickTgtTriggerAction(IDataModel model) {
        // The target entity is required because both the field tree and the operation list are
        // built from its number.
        DynamicObject targetBill = model.getDataEntity().getDynamicObject("tgtentity");
        if(targetBill == null){
            this.getView().showTipNotification(ResManager.loadKDString("请先输入目标实体。", "AssignCfgEditPlugin_2", "mpscmm-mscommon-common", new Object[0]));
            return;
        }
        String triggerType = this.getModel().getDataEntity().getString("triggertype");
        String entityNumber = targetBill.getString("number");
        // Type A picks a field, so the field tree opens with the currently stored key in
        // filterFields and returns through tgttriggerfieldCB. Any other type, including an empty
        // one, picks an operation and returns through tgttriggeropCB.
        if("A".equals(triggerType)){
            List<String> filterFields = new ArrayList<>(16);
            String field = this.getModel().getDataEntity().getString("tgttriggeractionkey");
            filterFields.add(field);
            //触发类型为字段时，弹出字段树形页面
            FormShowHelper.showColsTreeForm(this,entityNumber, new SimpleStrategy(),filterFields,false,"tgttriggerfieldCB");
        }else{
            //其余触发类型弹出操作选择页面
            FormShowHelper.showOperationForm(this,entityNumber,"tgttriggeropCB");
        }

    }

    /**
     * 点击来源的分录【赋值字段】时，弹出字段选择页面
     * @param model 数据模型
     * @param control  取值配置分录控件
     */
    @SuppressWarnings("unchecked")
    private void clickSrcAssignField(IDataModel model, Control control) {
        // The row index comes from the control's model for the assign entry and goes to the
        // dialog, so the callback can write back to that same row.
        int currentRowIndex =control.getModel().getEntryCurrentRowIndex("assignentry");
        DynamicObject entity = model.getDataEntity().getDynamicObject("srcentity");
        if(entity == null){
            this.getView().showTipNotification(ResManager.loadKDString("请先输入来源实体。", "AssignCfgEditPlugin_1", "mpscmm-mscommon-common", new Object[0]));
            return;
        }
        //获取【目标实体】当前行【目标赋值字段】的属性类型
        DynamicObject tgtEntity =(DynamicObject) this.getModel().getValue("tgtentity");
        // The target entity must also be set, because the source choice is narrowed by the type of
        // the target field on this row.
        if(tgtEntity == null){
            this.getView().showTipNotification(ResManager.loadKDString("请先输入目标实体。", "AssignCfgEditPlugin_2", "mpscmm-mscommon-common", new Object[0]));
            return;
        }
        // The target entity's metadata is loaded by number, and the row's target assign key is
        // resolved to its property. TypeSelectStategy wraps that property so the source tree is
        // built around the target field's type, and tgtAssignFieldChange clears the source pair
        // whenever the target field changes, keeping the two in step.
        MainEntityType tgtEntityType = MetadataServiceHelper.getDataEntityType(tgtEntity.getString("number"));
        String tgtAssignFieldKey = (String) this.getModel().getValue("tgtassignfieldkey", currentRowIndex);
        IDataEntityProperty tgtProp = RowDataModel.findProperty(tgtEntityType, tgtAssignFieldKey);

        String entityNumber = entity.getString("number");
        // No filter list is passed here, and the flag is true, whereas the target-side call passes
        // a list and false.
        FormShowHelper.showEntryColsTreeForm(this,entityNumber, currentRowIndex,new TypeSelectStategy(tgtProp),null,true,"srcassignfieldCB");
    }

    /**
     * 点击目标分录的【赋值字段】时，弹出字段选择页面
     * @param model 数据模型
     * @param control 取值配置分录控件
     */
    @SuppressWarnings("unchecked")
    private void clickTgtAssignField(IDataModel model, Control control) {
        // The current row of the assign entry is passed on so the picked field is written back to
        // that row through tgtassignfieldCB.
        int currentRowIndex =control.getModel().getEntryCurrentRowIndex("assignentry");
        DynamicObject entity = model.getDataEntity().getDynamicObject("tgtentity");
        if(entity == null){
            this.getView().showTipNotification(ResManager.loadKDString("请先输入目标实体。", "AssignCfgEditPlugin_2", "mpscmm-mscommon-common", new Object[0]));
            return;
        }
        String entityNumber = entity.getString("number");

        //收集各行已选的目标赋值字段
        List<String> filterFields = new ArrayList<>(16);

        // getDataEntity(true) is used so the entry rows are present. Keys from every assign row,
        // including the current row and rows with empty keys, are collected and handed to the
        // dialog as filterFields.
        DynamicObjectCollection entries = this.getModel ().getDataEntity(true).getDynamicObjectCollection("assignentry");
        for(DynamicObject entry : entries){
            String field = entry.getString("tgtassignfieldkey");
            filterFields.add(field);
        }
        FormShowHelper.showEntryColsTreeForm(this,entityNumber,currentRowIndex,new SimpleStrategy(),filterFields,false,"tgtassignfieldCB");

    }

    /**
     * 点击【目标】匹配字段的分录，弹出目标实体字段树形列表
     * @param model 数据模型
     * @param control 匹配分录控件
     */
    @SuppressWarnings("unchecked")
    private void clickTgtMatchField(IDataModel model, Control control) {
        // Match rows come in two kinds. Type A opens a tree of referenced columns of the target
        // entity, while type B needs a match group and narrows the tree to fields of that group's
        // data-object type. Any other value, including an empty match type, opens nothing.
        int currentRowIndex =control.getModel().getEntryCurrentRowIndex("matchentry");
        DynamicObject entity = model.getDataEntity().getDynamicObject("tgtentity");
        if(entity == null){
            this.getView().showTipNotification(ResManager.loadKDString("请先输入目标实体。", "AssignCfgEditPlugin_2", "mpscmm-mscommon-common", new Object[0]));
            return;
        }
        String entityNumber = entity.getString("number");
        DynamicObject row = model.getEntryRowEntity("matchentry", currentRowIndex);
        String matchType = row.getString("matchtype");
        if("A".equals(matchType)){
            FormShowHelper.showEntryRefColsTreeForm(this,entityNumber,currentRowIndex,false,"tgtmatchfieldCB");
        }else if("B".equals(matchType)) {
            // A type B row without a group shows a tip instead of opening a dialog.
            DynamicObject matchGroup = row.getDynamicObject("matchgroup");
            if(null == matchGroup){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择匹配分组。", "AssignCfgEditPlugin_5", "mpscmm-mscommon-common", new Object[0]));
                return;
            }
            DynamicObject dataobj =  matchGroup.getDynamicObject("dataobj");
            String type = dataobj.getString("number");
            // For example, a group whose data object number is bd_material gives a MaterielProp,
            // and any other number gives a plain BasedataProp. Either way, the number becomes the
            // base entity id, and the cast below holds because MaterielProp is a BasedataProp
            // subtype.
            IDataEntityProperty dataObjProp = "bd_material".equals(type)? new MaterielProp() : new BasedataProp();
            ((BasedataProp)dataObjProp).setBaseEntityId(type);
            FormShowHelper.showEntryColsTreeForm(this,entityNumber,currentRowIndex,new TypeSelectStategy(dataObjProp,false),null,false,"tgtmatchfieldCB");
        }
    }

    /**
     * 点击来源实体的【匹配】字段的分组时，弹出来源实体字段树形列表
     * @param model 数据模型
     * @param control 控件
     */
    @SuppressWarnings("unchecked")
    private void clickSrcMatchField(IDataModel model, Control control) {
        // This mirrors clickTgtMatchField for the source entity and returns through
        // srcmatchfieldCB.
        int currentRowIndex =control.getModel().getEntryCurrentRowIndex("matchentry");
        DynamicObject entity = model.getDataEntity().getDynamicObject("srcentity");
        if(entity == null ){
            this.getView().showTipNotification(ResManager.loadKDString("请先输入来源实体。", "AssignCfgEditPlugin_1", "mpscmm-mscommon-common", new Object[0]));
            return;
        }
        String entityNumber = entity.getString("number");
        DynamicObject row = model.getEntryRowEntity("matchentry", currentRowIndex);
        String matchType = row.getString("matchtype");
        if("A".equals(matchType)){
            FormShowHelper.showEntryRefColsTreeForm(this,entityNumber,currentRowIndex,false,"srcmatchfieldCB");
        }else if("B".equals(matchType)){
            DynamicObject matchGroup = row.getDynamicObject("matchgroup");
            if(null == matchGroup){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择匹配分组。", "AssignCfgEditPlugin_5", "mpscmm-mscommon-common", new Object[0]));
                return;
            }
            // For type B, the group's groupobj sets the base entity id here, while the target side
            // uses its dataobj. One group can therefore narrow the two sides to different base
            // types.
            DynamicObject groupobj = matchGroup.getDynamicObject("groupobj");
            BasedataProp basedataProp = new BasedataProp();
            // This is always a plain BasedataProp, with no material case as on the target side.
            basedataProp.setBaseEntityId(groupobj.getString("number"));
            FormShowHelper.showEntryColsTreeForm(this,entityNumber,currentRowIndex,new TypeSelectStategy(basedataProp,false),null,false,"srcmatchfieldCB");
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt){
        super.closedCallBack(evt);

        String actionId = evt.getActionId();
        String returnData = (String) evt.getReturnData();
        IDataModel dataModel = this.getModel();
        IPageCache pageCache = this.getPageCache();
        // Null return data or a null action id leaves every field untouched.
        if(actionId == null || returnData == null){
            return;
        }
        // Each case id is the one passed when the dialog was opened. Filter callbacks write the
        // condition text together with its JSON and formula tags, and the other callbacks write a
        // visible field and its hidden key.
        switch(actionId){
            //目标实体过滤条件回写
            case  "tgtfilterconditionCB":
                FormShowHelper.closeCallSetFilter(dataModel,pageCache,returnData,"tgtfiltercondition","tgtfilterjson_tag","tgtfilterformula_tag");
                break;
            case "srcfilterconditionCB":FormShowHelper.closeCallSetFilter(dataModel,pageCache,returnData,"srcfiltercondition","srcfilterjson_tag","srcfilterformula_tag");break;
            case "tgttriggerfieldCB":FormShowHelper.closeCallSetField(dataModel,returnData,"tgttriggeraction","tgttriggeractionkey");break;
            case "tgttriggeropCB":FormShowHelper.closeCallSetOperation(dataModel,returnData,"tgttriggeraction","tgttriggeractionkey");break;
            case "tgtmatchfieldCB":FormShowHelper.closeCallSetEntryField(dataModel,pageCache,returnData,"tgtmatchfield","tgtmatchfieldkey");break;
            case "srcmatchfieldCB": FormShowHelper.closeCallSetEntryField(dataModel,pageCache,returnData,"srcmatchfield","srcmatchfieldkey");break;
            case "tgtassignfieldCB": FormShowHelper.closeCallSetEntryField(dataModel,pageCache,returnData,"tgtassignfield","tgtassignfieldkey");break;
            case "srcassignfieldCB": FormShowHelper.closeCallSetEntryField(dataModel,pageCache,returnData,"srcassignfield","srcassignfieldkey");break;
            default:
        }
    }

    /**
     * 目标实体的过滤条件字段点击后，加载过滤条件查看页面，
     *
     * @param model 数据模型
     */

    @SuppressWarnings("unchecked")
    private void clickTgtFilterCondition(IDataModel model) {
        DynamicObject tgtBill = model.getDataEntity().getDynamicObject("tgtentity");
        if(tgtBill == null){
            this.getView().showTipNotification(ResManager.loadKDString("请先输入目标实体。", "AssignCfgEditPlugin_2", "mpscmm-mscommon-common", new Object[0]));
            return;
        }
        String entityNumber = tgtBill.getString("number");
        FormShowHelper.showFilterForm(this,model,entityNumber,"tgtfilterjson_tag","tgtfilterconditionCB");
    }

    /**
     * 来源实体的过滤条件字段点击后，加载过滤条件查看页面，
     *
     * @param model 数据模型
     */
    @SuppressWarnings("unchecked")
    private void clickSrcFilterCondition(IDataModel model) {
        DynamicObject srcBill = model.getDataEntity().getDynamicObject("srcentity");
        if(srcBill == null){
            this.getView().showTipNotification(ResManager.loadKDString("请先输入来源实体。", "AssignCfgEditPlugin_1", "mpscmm-mscommon-common", new Object[0]));
            return;
        }
        String entityNumber = srcBill.getString("number");
        FormShowHelper.showFilterForm(this,model,entityNumber,"srcfilterjson_tag","srcfilterconditionCB");

    }

    /**
     * 监听字段变换数值
     *
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e){
        // Only the first entry of the change set is read, so the row index and both values
        // describe that first change.
        String propertyName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        int rowIdx = changeSet[0].getRowIndex();
        Object newValue = changeSet[0].getNewValue();
        Object oldValue = changeSet[0].getOldValue();

        // Each case clears or resets the fields that depend on the changed one, while the two
        // entity cases raise a confirm box instead.
        switch(propertyName){
            case "srcentity":srcEntityChange(newValue, oldValue);break;
            case "srcfiltercondition":srcConditionChange(newValue);break;
            case "tgtentity":tgtEntityChange(newValue, oldValue);break;
            case "tgtfiltercondition":tgtConditionChange(newValue);break;
            case "triggertype":triggerTypeChange(newValue);break;
            case "tgttriggeraction":triggerActionChange(newValue);break;
            case "matchtype":matchTypeChange(newValue, rowIdx);break;
            case "matchgroup":matchGroupChange(newValue, rowIdx);break;
            case "tgtmatchfield":tgtMatchFieldChange(newValue, rowIdx);break;
            case "srcmatchfield":srcMatchFieldChange(newValue, rowIdx);break;
            case "tgtassignfield":tgtAssignFieldChange(newValue, rowIdx);break;
            case "srcassignfield":srcAssignFieldChange(newValue, rowIdx);break;
            default:
        }

        // The whole view is refreshed after every change, handled or not, so cleared fields show
        // at once.
        this.getView().updateView();
    }


    /**
     * 【来源赋值字段】值变化
     * <li>为空，则清除【来源赋值字段】隐藏KEY</li>
     * @param newValue 新值
     * @param rowIdx 行索引
     */
    private void srcAssignFieldChange(Object newValue, int rowIdx) {
        // Only an emptied field drops its key, and a non-empty value leaves the hidden key as it
        // is.
        if(ObjectUtils.isEmpty(newValue)){
            DataModelHelper.clearEntryField(this.getModel(), rowIdx, new String[]{"srcassignfieldkey"});
        }
    }

    /**
     * 【来源匹配字段】字段值变化
     * <li>为空，则清除【来源匹配字段隐藏KEY】</li>
     * @param newValue 新值
     * @param rowIdx 行索引
     */
    private void srcMatchFieldChange(Object newValue, int rowIdx) {
        // As with the assign field, the hidden key is cleared only when the visible match field
        // becomes empty.
        if(ObjectUtils.isEmpty(newValue)){
            DataModelHelper.clearEntryField(this.getModel(), rowIdx, new String[]{"srcmatchfieldkey"});
        }
    }

    /**
     * 【目标赋值字段】值变化
     * <li>为空，则清除【目标赋值字段隐藏KEY】</li>
     * <li>清空【来源赋值字段】及隐藏KEY</li>
     * @param newValue 新值
     * @param rowIdx 行索引
     */
    private void tgtAssignFieldChange(Object newValue, int rowIdx) {
        // The target key is dropped only when the field is emptied, but the source pair on the
        // same row is cleared on every change. clickSrcAssignField narrows the source choice by
        // the target field's property, so an earlier source pick may not fit the new target.
        if(ObjectUtils.isEmpty(newValue)){
            DataModelHelper.clearEntryField(this.getModel(), rowIdx, new String[]{"tgtassignfieldkey"});
        }
        DataModelHelper.clearEntryField(this.getModel(), rowIdx, new String[]{"srcassignfield", "srcassignfieldkey"});
    }

    /**
     * 【目标匹配字段】值变化
     * <li>为空，则清除【目标匹配字段】的隐藏KEY</li>
     * <li>清空【来源匹配字段】及隐藏KEY</li>
     * @param newValue 新值
     * @param rowIdx 行索引
     */
    @SuppressWarnings("unused")
    private void tgtMatchFieldChange(Object newValue, int rowIdx) {
        // Same pattern for match rows: any change to the target match field clears the source
        // match field and key on that row.
        if(ObjectUtils.isEmpty(newValue)){
            DataModelHelper.clearEntryField(this.getModel(), rowIdx, new String[]{"tgtmatchfieldkey"});
        }
        DataModelHelper.clearEntryField(this.getModel(), rowIdx, new String[]{"srcmatchfield", "srcmatchfieldkey"});
    }

    /**
     * 【匹配分组】值变化
     * <li>当【匹配类型】为A时，清空【匹配分组】</li>
     * <li>否则清空来源和目标匹配字段</li>
     * @param newValue 新值
     * @param rowIdx 索引
     */
    private void matchGroupChange(Object newValue, int rowIdx) {
        // For example, setting a group on a type A row clears the group again. On a type B row,
        // changing the group clears all four match fields, because both match pickers read the
        // group's dataobj or groupobj.
        String matchType = (String) this.getModel().getValue("matchtype", rowIdx);
        if("A".equals(matchType)){
            DataModelHelper.clearEntryField(this.getModel(), rowIdx, new String[]{"matchgroup"});
        }else{
            DataModelHelper.clearEntryField(this.getModel(), rowIdx, new String[]{"tgtmatchfield","tgtmatchfieldkey",
                "srcmatchfield","srcmatchfieldkey"});
        }

    }

    /**
     * 目标实体【过滤条件】值变化
     * <li>为空时，则清空目标实体【过滤json】和【formula】字段</li>
     * @param newValue 新值
     */
    private void tgtConditionChange(Object newValue) {
        // clearField takes the blank test as its first argument, so the three filter fields, the
        // visible condition included, are cleared only when the new text is blank.
        DataModelHelper.clearField(StringUtils.isBlank(newValue), this.getModel(),new String[]{"tgtfiltercondition",
                "tgtfilterjson_tag", "tgtfilterformula_tag"});

    }

    /**
     * 来源实体【过滤条件】值变化
     * <li>当【过滤条件】的值为空时，清空【来源过滤json】和【来源formula】隐藏KEY</li>
     * @param newValue 新值
     */
    private void srcConditionChange(Object newValue) {
        // The source condition follows the same rule: a blank value clears the text, the JSON tag
        // and the formula tag together.
        DataModelHelper.clearField(StringUtils.isBlank(newValue), this.getModel(),new String[]{"srcfiltercondition",
                "srcfilterjson_tag", "srcfilterformula_tag"});
    }

    /**
     * 【自定义操作】值变化
     * <li>当【自定义操作】的值为空时，清空【自定义操作Key】字段</li>
     * @param newValue 新值
     */
    private void triggerActionChange(Object newValue) {
        // A blank action clears the hidden action key, and a non-blank value leaves it unchanged.
        DataModelHelper.clearField(StringUtils.isBlank(newValue), this.getModel(),new String[]{"tgttriggeractionkey"});
    }

    /**
     * 【匹配类型】值变化
     * <li>【匹配分组】，【目标匹配字段】，【目标匹配字段KEY】，【来源匹配字段】，【来源匹配字段隐藏KEY】都清空</li>
     * @param newValue 新值
     * @param rowIdx 当前行索引
     */
    @SuppressWarnings("unused")
    private void matchTypeChange(Object newValue, int rowIdx) {
        // Every match field of the row is cleared on any type change, because the group rule and
        // both field pickers depend on the type, as clickTgtMatchField and clickSrcMatchField
        // show.
        DataModelHelper.clearEntryField(this.getModel(), rowIdx, new String[]{"matchgroup","tgtmatchfield","tgtmatchfieldkey","srcmatchfield","srcmatchfieldkey"});
    }

    /**
     * 【触发类型】的值变化
     * <li>清空【事件操作】和【事件操作key】值</li>
     * @param newValue 新值
     */
    private void triggerTypeChange(Object newValue) {
        // Both fields are cleared with no condition. The action key is a field key for type A and
        // an operation for other types, so an old value would not match the new type.
        DataModelHelper.clearField(this.getModel(), new String[]{"tgttriggeraction","tgttriggeractionkey"});
    }

    /**
     * 【目标实体】的值变化
     * <li>切换实体后，提示用户目标实体相关字段将被清除，如果取消，则实体显示为原来的值</li>
     *
     * @param newValue 新值
     * @param oldValue 旧值
     */
    private void tgtEntityChange(Object newValue, Object oldValue) {
        // Only a switch away from an existing entity asks for confirmation. A first pick, with a
        // null old value, raises no confirm box.
        if(oldValue != null){
            DynamicObject oldValDym = (DynamicObject)oldValue;
            DynamicObject newValDym = (DynamicObject)newValue;

            // The primary keys of the old and new entities travel to confirmCallBack as JSON in
            // the box's custom value. When the entity is cleared, the new key is absent, so
            // confirming reads null and sets the entity to null.
            Map<Object, Object> confirmInfo = new HashMap<>(16);
            confirmInfo.put(CommonConst.OLD_VALUE, oldValDym.getPkValue());
            if(newValDym != null){
                confirmInfo.put(CommonConst.NEW_VALUE, newValDym.getPkValue());
            }

            String msg = ResManager.loadKDString("切换目标实体将清除页面的目标实体过滤条件、取值条件、赋值字段信息，确认是否继续操作？", "AssignCfgEditPlugin_3", "mpscmm-mscommon-common", new Object[0]);
            // The callback id tgtentityCB routes the answer to tgtEntityConfirmCB.
            ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("tgtentityCB", this);
            this.getView().showConfirm(msg, null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, callBackListener, null, SerializationUtils.toJsonString(confirmInfo));
        }
    }

    /**
     * 【来源实体】值变化
     * <li>切换实体后，提示用户来源实体相关字段将被清除，如果取消，则实体显示为原来的值</li>
     * @param newValue 新值
     * @param oldValue 旧值
     */
    private void srcEntityChange(Object newValue, Object oldValue) {
        // Same confirm flow as tgtEntityChange, under the id srcentityCB and with the source-side
        // message.
        if(oldValue != null){
            DynamicObject oldValDym = (DynamicObject)oldValue;
            DynamicObject newValDym = (DynamicObject)newValue;

            Map<Object, Object> confirmInfo = new HashMap<>(16);
            confirmInfo.put(CommonConst.OLD_VALUE, oldValDym.getPkValue());
            if(newValDym != null){
                confirmInfo.put(CommonConst.NEW_VALUE, newValDym.getPkValue());
            }

            String msg = ResManager.loadKDString("切换来源实体将清除页面的来源实体过滤条件、取值条件、赋值字段信息，确认是否继续操作？", "AssignCfgEditPlugin_4", "mpscmm-mscommon-common", new Object[0]);
            ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("srcentityCB", this);
            this.getView().showConfirm(msg, null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, callBackListener, null, SerializationUtils.toJsonString(confirmInfo));
        }else{
            // With no old value, the new value is written to srcentity directly and no confirm box
            // appears.
            this.getModel().setValue("srcentity",newValue);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent closedEvent) {
        super.confirmCallBack(closedEvent);

        // getCustomVaule returns the JSON written by the entity change handlers, and the callback
        // id picks which entity it belongs to.
        String callBackId = closedEvent.getCallBackId();
        MessageBoxResult result = closedEvent.getResult();
        String customValue = closedEvent.getCustomVaule();

        switch(callBackId){
            case "srcentityCB": srcEntityConfirmCB(result, customValue);break;
            case "tgtentityCB": tgtEntityConfirmCB(result, customValue);break;
            default:
        }

    }

    /**
     * 【目标实体】值变化弹窗回调
     * <li>点击确认后，则清除目标实体过滤条件、触发动作、匹配分录和赋值分录信息</li>
     * <li>点击取消后，则目标实体显示切换前值</li>
     * @param result 弹窗点击结果
     * @param customValue 弹窗自定义值
     */
    @SuppressWarnings("unchecked")
    private void tgtEntityConfirmCB(MessageBoxResult result, String customValue) {
        // Without a custom value there is neither a new key to apply nor an old key to restore, so
        // neither branch runs.
        if(StringUtils.isBlank(customValue)){
            return;
        }
        Map<Object, Object> confirmInfo = SerializationUtils.fromJsonString(customValue, Map.class);
        // Only Yes counts as confirming, and any other result restores the old entity.
        if(MessageBoxResult.Yes.equals(result)){
            Object newValue = confirmInfo.get(CommonConst.NEW_VALUE);
            // The writes sit between beginInit and endInit so they are made as initialisation
            // rather than user edits. This keeps setting tgtentity from coming back through
            // propertyChanged and raising the confirm box again.
            this.getModel().beginInit();
            this.getModel().setValue("tgtentity", newValue);

            DataModelHelper.clearField(this.getModel(),new String[]{"tgtfiltercondition",
                    "tgtfilterjson_tag", "tgtfilterformula_tag"});
            DataModelHelper.clearField(this.getModel(), new String[]{"tgttriggeraction",
                    "tgttriggeractionkey"});

            // Each entry is emptied and then given one blank row, so the form shows a single empty
            // row ready to fill rather than none.
            this.getModel().deleteEntryData("matchentry");
            this.getModel().createNewEntryRow("matchentry");

            this.getModel().deleteEntryData("assignentry");
            this.getModel().createNewEntryRow("assignentry");

            this.getModel().endInit();
            // A full view refresh is needed because header fields and both entries changed.
            this.getView().updateView();
        }else{
            // On cancel, the old primary key is written back so the lookup shows the entity chosen
            // before the switch, and only that field is refreshed.
            Object oldValue = confirmInfo.get(CommonConst.OLD_VALUE);
            this.getModel().beginInit();
            this.getModel().setValue("tgtentity",oldValue);
            this.getModel().endInit();
            this.getView().updateView("tgtentity");
        }

    }

    /**
     * 【来源实体】值变化弹窗回调
     * <li>点击确认后，清除【来源实体过滤条件】，并重置匹配分录和赋值分录</li>
     * <li>点击取消后，则来源实体显示切换前值</li>
     * @param result 点击结果
     * @param customValue 弹窗自定义值
     */
    @SuppressWarnings("unchecked")
    private void srcEntityConfirmCB(MessageBoxResult result, String customValue) {
        // Same flow as tgtEntityConfirmCB for the source side. The trigger action belongs to the
        // target entity and is kept, while the source filter fields and both entries are reset.
        if(StringUtils.isBlank(customValue)){
            return;
        }
        Map<Object, Object> confirmInfo = SerializationUtils.fromJsonString(customValue, Map.class);
        if(MessageBoxResult.Yes.equals(result)){
            Object newValue = confirmInfo.get(CommonConst.NEW_VALUE);
            this.getModel().beginInit();
            this.getModel().setValue("srcentity", newValue);

            DataModelHelper.clearField(this.getModel(),new String[]{"srcfiltercondition",
                    "srcfilterjson_tag", "srcfilterformula_tag"});

            //来源实体变化后，需删除匹配分录和赋值分录数据
            this.getModel().deleteEntryData("matchentry");
            this.getModel().createNewEntryRow("matchentry");

            this.getModel().deleteEntryData("assignentry");
            this.getModel().createNewEntryRow("assignentry");

            this.getModel().endInit();
            this.getView().updateView();
        }else{
            // On cancel, the old source key is restored in init mode, so no new change is raised
            // and only srcentity is refreshed.
            Object oldValue = confirmInfo.get(CommonConst.OLD_VALUE);
            this.getModel().beginInit();
            this.getModel().setValue("srcentity",oldValue);
            this.getModel().endInit();
            this.getView().updateView("srcentity");
        }

    }
}
