/*
 * Runs a manual write-off page. afterCreateNewData sets today's date and, when a scheme id was
 * passed, fills the grids. afterDoOperation routes the query and the two write-off operations.
 * query fills one grid per bill config and caches the write-off type id, and writeOff reads that
 * cached id, so no write-off runs before query has stored it. writeOff gathers, per grid, the
 * balance of each entry id plus the bill ids, hands them to ManualWriteOffEngine, shows the
 * outcome, and queries again when records are created.
 */
package kd.mpscmm.mscommon.writeoff.form.manual;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffColumnConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.ManualWriteOffEngine;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.AbstractManualReqParam;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.ManualAutoWfReqParam;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.ManualWriteOffReqParam;
import kd.mpscmm.mscommon.writeoff.common.consts.CommonConst;
import kd.mpscmm.mscommon.writeoff.common.consts.WfManualConst;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;
import kd.mpscmm.mscommon.writeoff.form.entity.ManualWFParamEntity;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;

/**
 * 手工核销页面插件：按核销方案列出核销类型各单据（每个单据一个表格 entry_a、entry_b…）的未核销余额
 * （核销主字段、公式或插件取值减去快照，按单据的过滤条件），用户选中行后手工核销（wfmanual）或手工自动核销（wfauto），
 * 结果和报错提示在页面上。页面参数：wfscheme 核销方案ID，billids 只列这些单据（可无）
 */
public class WfManualPlugin extends AbstractFormPlugin {

    /**
     * 表格中余额列的单据字段：公式、插件取值的主字段
     */
    private static final String CUR_WF_DATA = "curwfdata";

    /**
     * 主字段取值方式：单据字段
     */
    private static final String VALUE_METHOD_FIELD = "A";

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = getModel();
        model.setValue(WfManualConst.KEY_WFDATE, new Date());
        Object schemeId = getView().getFormShowParameter().getCustomParam(WfManualConst.KEY_WFSCHEME);
        // Without the wfscheme parameter the page opens with only the date set and empty grids.
        if (schemeId == null) {
            return;
        }
        model.setValue(WfManualConst.KEY_WFSCHEME, schemeId);
        query();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String operateKey = e.getOperateKey();
        // Any other operation key is ignored.
        if (WfManualConst.OP_QUERY.equals(operateKey)) {
            query();
        } else if (WfManualConst.OP_WFMANUAL.equals(operateKey) || WfManualConst.OP_WFAUTO.equals(operateKey)) {
            // true selects the manual request and false selects the manual-auto request.
            writeOff(WfManualConst.OP_WFMANUAL.equals(operateKey));
        }
    }

    /**
     * 按方案的核销类型把各单据的未核销行填入表格
     */
    private void query() {
        DynamicObject scheme = (DynamicObject) getModel().getValue(WfManualConst.KEY_WFSCHEME);
        // With no scheme selected, the grids and the cached type id are left as they were.
        if (scheme == null) {
            return;
        }
        Long typeId = (Long) scheme.getDynamicObject(WfManualConst.WRITEOFFTYPE).getPkValue();
        // The page cache stores strings, so writeOff parses this back with Long.valueOf.
        getPageCache().put(WfManualConst.CACHE_WRITE_OFF_TYPE_ID, String.valueOf(typeId));
        List<WriteOffBillConfig> billConfigs = ManualWriteOffEngine.getManualBillConfigs(WriteOffTypeConfig.buildById(typeId));
        WfManualPluginExtHandler extHandler = new WfManualPluginExtHandler(getView());
        List<?> billIds = getView().getFormShowParameter().getCustomParam("billids");
        Integer topQuery = WriteOffParamManager.create().getWfManualTopQuery(typeId);
        // Grid i shows bill config i. Configs beyond the number of ENTRY_KEYS are never shown.
        for (int i = 0; i < billConfigs.size() && i < CommonConst.ENTRY_KEYS.length; i++) {
            String entryKey = CommonConst.ENTRY_KEYS[i];
            // Removing KEY_ENTRY from the grid key leaves the suffix that every column of that
            // grid carries, such as billno plus suffix.
            String suffix = entryKey.replace(WfManualConst.KEY_ENTRY, "");
            WriteOffBillConfig billConfig = billConfigs.get(i);
            WriteOffColumnConfig column = billConfig.getWriteOffColumnConfig();
            // Joins the field key and its value method with CommonConst.SPIT. Splitting on SPIT
            // later gives the value method at index 1.
            String mainField = column.getWfFieldInfo().getWriteOffFieldKey() + CommonConst.SPIT + column.getObj().getString("valuemethod");
            String customField = extHandler.manualWriteOffField(typeId, suffix);
            // A non-empty field from the extension handler replaces the configured one and is
            // always read as a plain bill field.
            if (StringUtils.isNotEmpty(customField)) {
                mainField = customField + CommonConst.SPIT + VALUE_METHOD_FIELD;
            }
            String billType = billConfig.getBillType();
            WfManualDataReader reader = new WfManualDataReader(billType, mainField, billConfig.getCondition(), billConfig.getCCondition(), entryKey,
                    String.valueOf(billConfig.getObjId()));
            reader.setTopQuery(topQuery);
            if (billIds != null) {
                reader.setBillFilters(new ArrayList<>(Collections.singletonList(new QFilter("id", "in", billIds))));
            }
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(billType);
            // Bill entities supply their own bill number field; any other entity falls back to
            // billno.
            String billNo = entityType instanceof BillEntityType ? ((BillEntityType) entityType).getBillNo() : "billno";
            List<String> selectFields = new ArrayList<>(4);
            selectFields.add(billNo);
            Map<String, String> billFormFieldMap = new HashMap<>(4);
            billFormFieldMap.put(billNo, "billno" + suffix);
            // For a plain field, its last key segment is selected and shown as the balance column.
            // For formula or plugin values, the reader supplies curwfdata itself.
            if (VALUE_METHOD_FIELD.equals(mainField.split(CommonConst.SPIT)[1])) {
                String mainFieldKey = DynamicObjectUtil.getLastKey(mainField.split(CommonConst.SPIT)[0]);
                selectFields.add(mainFieldKey);
                billFormFieldMap.put(mainFieldKey, CUR_WF_DATA + suffix);
            } else {
                billFormFieldMap.put(CUR_WF_DATA, CUR_WF_DATA + suffix);
            }
            TableValueSetter valueSetter = reader.createTableValueSetter(selectFields, billFormFieldMap, new HashMap<>(0));
            // Clearing first makes a repeated query replace the rows instead of appending to them.
            getModel().deleteEntryData(entryKey);
            getModel().batchCreateNewEntryRow(entryKey, valueSetter);
        }
    }

    /**
     * 选中行的手工核销或手工自动核销。手工自动核销没有选中行时取表格中的全部单据
     */
    private void writeOff(boolean manual) {
        String typeId = getPageCache().get(WfManualConst.CACHE_WRITE_OFF_TYPE_ID);
        // No query has cached a type id on this page yet.
        if (typeId == null) {
            return;
        }
        List<Map<Object, BigDecimal>> valueMaps = new ArrayList<>(4);
        List<Set<Object>> billIdMaps = new ArrayList<>(4);
        boolean selected = false;
        // Walks every grid key, including grids with no bill config, so list index i always
        // matches grid i.
        for (String entryKey : CommonConst.ENTRY_KEYS) {
            String suffix = entryKey.replace(WfManualConst.KEY_ENTRY, "");
            Map<Object, BigDecimal> values = new LinkedHashMap<>(16);
            Set<Object> billIds = new LinkedHashSet<>(16);
            int[] rows = ((EntryGrid) getControl(entryKey)).getSelectRows();
            // For auto write-off only, a grid with no selection contributes all of its rows; a
            // grid with 3 rows gives {0, 1, 2}. Grids that do have a selection use only that
            // selection.
            if (!manual && rows.length == 0) {
                rows = new int[getModel().getEntryRowCount(entryKey)];
                for (int row = 0; row < rows.length; row++) {
                    rows[row] = row;
                }
            }
            for (int row : rows) {
                // Keyed by bill entry id in row order. A repeated entry id keeps the value from
                // the later row.
                values.put(getModel().getValue(WfManualConst.KEY_BILLENTRYID + suffix, row), (BigDecimal) getModel().getValue(CUR_WF_DATA + suffix, row));
                billIds.add(getModel().getValue(WfManualConst.KEY_BILLID + suffix, row));
                // A row from any grid counts as a selection.
                selected = true;
            }
            valueMaps.add(values);
            billIdMaps.add(billIds);
        }
        // Reached when manual mode has no selected rows anywhere, or when auto mode finds every
        // grid empty.
        if (!selected) {
            getView().showTipNotification(ResManager.loadKDString("请选择需要核销的数据。", "WfManualPlugin_0", "mpscmm-mscommon-writeoff"));
            return;
        }
        ManualWFParamEntity paramEntity = new ManualWFParamEntity(valueMaps, billIdMaps);
        Map<String, Object> params = new HashMap<>(4);
        params.put("billIdsMap", paramEntity.getBillIdMaps());
        Date wfDate = (Date) getModel().getValue(WfManualConst.KEY_WFDATE);
        // The manual request carries the entry-to-value maps. The auto request gets only the bill
        // ids, passed through params.
        AbstractManualReqParam reqParam = manual
                ? new ManualWriteOffReqParam(Long.valueOf(typeId), getSchemaMap(), wfDate, paramEntity.getEntryIdCurMainFieldValueMaps(), params)
                : new ManualAutoWfReqParam(Long.valueOf(typeId), getSchemaMap(), wfDate, params);
        try {
            List<DynamicObject> records = ManualWriteOffEngine.execute(reqParam);
            if (records.isEmpty()) {
                getView().showTipNotification(EngineLang.noneRecordGenerate());
                return;
            }
            getView().showSuccessNotification(ResManager.loadKDString("核销成功，生成核销记录{0}条。", "WfManualPlugin_1", "mpscmm-mscommon-writeoff", records.size()));
            // Re-querying refreshes the balances shown after the records were created.
            query();
        } catch (KDBizException ex) {
            getView().showErrorNotification(ex.getMessage());
        }
    }

    /**
     * 页面上的方案设置，键同流程核销方案的方案行
     */
    private Map<String, Object> getSchemaMap() {
        IDataModel model = getModel();
        Map<String, Object> schemaMap = new HashMap<>(8);
        schemaMap.put("sub_unilateral", model.getValue(WfManualConst.KEY_SINGLE));
        schemaMap.put("sub_equalsfirst", model.getValue(WfManualConst.KEY_EQUALSFIRST));
        schemaMap.put("sub_onlyequals", model.getValue(WfManualConst.KEY_ONLYEQUALS));
        schemaMap.put("sub_whole", model.getValue(WfManualConst.KEY_WHOLE));
        schemaMap.put("sub_lastwhole", model.getValue(WfManualConst.KEY_LAST_WHOLE));
        // Same keys as a process scheme row. The scheme id is read from the page field, not from
        // the page parameter.
        schemaMap.put("sub_wf_scheme", ((DynamicObject) model.getValue(WfManualConst.KEY_WFSCHEME)).getPkValue());
        return schemaMap;
    }
}
