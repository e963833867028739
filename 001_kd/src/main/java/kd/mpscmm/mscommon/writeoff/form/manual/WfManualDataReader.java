/*
 * Loads bill rows for the manual write-off form and turns them into a TableValueSetter. The
 * constructor splits the main-field setting into a field and a type: A is a field path, B is a
 * CRCondition formula, and C is a calculation plugin. From these it works out which entry id
 * identifies a row and compiles the configured filter conditions. createTableValueSetter then
 * prunes the requested fields and queries the bill entity. It loads write-off snapshots for the
 * returned bill ids and stores, for each row, the main amount minus its snapshot. Rows that fail a
 * filter or have a zero balance are dropped. Setters such as setBillFilters and setTopQuery only
 * take effect if they are called before createTableValueSetter.
 */
package kd.mpscmm.mscommon.writeoff.form.manual;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.FunctionManage;
import kd.bos.formula.FormulaEngine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.context.WFSnapshotContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.common.consts.CommonConst;
import kd.mpscmm.mscommon.writeoff.common.helper.ConditionHelper;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;
import kd.mpscmm.mscommon.writeoff.common.util.WfManualUtil;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;

/**
 * 无源单核销反写单据表单数据时的取单据数据
 *
 */
@SdkDeprecated
public class WfManualDataReader {
    private String entityNumber;
    /**
     * The field part of the main-field setting. For type B it holds CRCondition JSON, and it is
     * also the snapshot key when no calculation plugin is set.
     */
    private String wfMainField;
    private String mainEntryId;
    private String wfCfgFilter;
    private String wfCfgCFilter;
    /**
     * Holds the non-empty values of the two filter strings. They are parsed only once, in the
     * constructor.
     */
    private List<String> wfCfgFilters = new ArrayList<>(16);
    private String curEntryKey;
    /**
     * Holds "A", "B" or "C". It stays null when no main-field setting is given, and then
     * getEntryKey derives no entry id.
     */
    private String mainType;
    /**
     * Variables that the formula or plugin needs. They are always added to the query select so
     * getFormulaValue can read them from each row.
     */
    private Set<String> formulafields = new HashSet<>(8);
    private List<QFilter> billFilters = new ArrayList<>(16);
    private String mainFieldExpression;
    private String mainEntryKey;
    private IWriteOffMainFieldCalPlugin mainFieldCal;
    /**
     * Compiled filter conditions; a row is kept only if it passes every one of them.
     */
    private List<BOSExpression> highConditionExprs = new ArrayList<>(16);
    /**
     * Variables of the filter conditions. They are selected with the bill so the expressions can
     * be evaluated against each query row.
     */
    private List<String> highConditionFields = new ArrayList<>(16);
    /**
     * Upper limit on the number of rows the bill query returns.
     */
    private Integer topQuery = 500000;

    public WfManualDataReader(String entityNumber, String wfMainField, String wfCfgFilter, String wfCfgCFilter, String curEntryKey,
        String writeOffTypeEntyId) {
        this.entityNumber = entityNumber;
        this.wfCfgFilter = wfCfgFilter;
        this.wfCfgCFilter = wfCfgCFilter;
        this.curEntryKey = curEntryKey;

        if (StringUtils.isNotEmpty(wfMainField)) {
            // Expects the field and its type joined by CommonConst.SPIT; both parts are read.
            String[] split = wfMainField.split(CommonConst.SPIT);
            this.wfMainField = split[0];
            this.mainType = split[1];
            if ("C".equals(this.mainType)) {//公式
                // The plugin is looked up by field name and write-off type, so writeOffTypeEntyId
                // must parse as a long here.
                mainFieldCal =
                    WfPluginExtFactory.getWfMainFiledPlugin(split[0], Long.valueOf(writeOffTypeEntyId));
            }
        }
        // This must run after mainType and mainFieldCal are set, because getEntryKey branches on
        // them. getEntryName, on the next line, reads the mainEntryId produced here.
        this.mainEntryId = this.getEntryKey();  //本位币金额 select 前缀
        this.mainEntryKey = getEntryName(); //本位币金额 前缀

        // This must come before initFilterHighCondition, which reads wfCfgFilters.
        this.addFilter(wfCfgFilter,wfCfgCFilter);

        this.initFilterHighCondition();
    }

    private void addFilter(String... filters){
        for(String filter : filters){
            if(StringUtils.isNotEmpty(filter)){
                wfCfgFilters.add(filter);
            }
        }
    }

    /**
     * Returns the select path of the row identity: "id" for the header or "<entry>.id" for an
     * entry. It returns an empty string when mainType matches none of the branches.
     */
    private String getEntryKey() {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(this.entityNumber);
        String mainEntry = "";
        if ("B".equals(this.mainType)) {
            CRCondition condition = SerializationUtils.fromJsonString(this.wfMainField, CRCondition.class);
            String[] columns = FormulaEngine.extractVariables(condition.getExpression());
            // Only the first variable of the expression decides the entry. If it belongs to entry
            // "entryentity", the result is "entryentity.id".
            IDataEntityProperty property = dataEntityType.findProperty(columns[0]);
            String entryName = property.getParent().getName();
            if (!dataEntityType.getName().equals(entryName)) {
                mainEntry = entryName + ".id";
            } else {
                mainEntry = "id";
            }
            List<String> fields = Arrays.asList(columns);
            this.formulafields.addAll(fields);
            this.mainFieldExpression = condition.getExpression();
        } else if ("C".equals(this.mainType)) {
            String entry = this.mainFieldCal.mainFieldEntry();
            mainEntry = this.entityNumber.equals(entry) ? "id" : entry + ".id";
            // The plugin's required fields are converted by WfManualUtil.changeField and then
            // selected along with the bill.
            Set<String> calFields = WfManualUtil.changeField(this.mainFieldCal.calNeedFields());
            this.formulafields.addAll(calFields);
        } else if ("A".equals(this.mainType)) {
            mainEntry = this.getEntryKey(dataEntityType, this.wfMainField);
        }
        return mainEntry;
    }

    /**
     * 无源单核销反写单据数据initData使用
     */
    @SdkDeprecated
    public TableValueSetter createTableValueSetter(List<String> selectFields, Map<String, String> billFormFieldMap,
        Map<String, String> wfFieldAssistFieldMap) {
        return createTableValueSetter(selectFields, billFormFieldMap, wfFieldAssistFieldMap, 10000);
    }

    /**
     * 无源单核销反写单据数据initData使用
     */
    @SdkDeprecated
    public TableValueSetter createTableValueSetter(List<String> selectFields, Map<String, String> billFormFieldMap,
        Map<String, String> wfFieldAssistFieldMap, int maxShowSize) {
        // This changes the caller's list. getSelectFieldStr adds billid and billentryid itself as
        // aliases, so they must not be selected as ordinary fields.
        selectFields.remove("billid");
        selectFields.remove("billentryid");

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(this.entityNumber);
        // Also changes the caller's list; the pruned list sets the column order of the result.
        this.removeOtherField(selectFields, dataEntityType);
        Set<String> fields = new HashSet<>();
        fields.addAll(selectFields);
        // Filter variables are queried but never become visible columns, because only selectFields
        // is passed on below.
        fields.addAll(highConditionFields);
        String selectFieldStr = this.getSelectFieldStr(this.entityNumber, fields);
        // The string is empty only when the combined field set is empty.
        if (StringUtils.isEmpty(selectFieldStr)) {
            return new TableValueSetter(new String[0]);
        }
        String orderFields = null;
        IDataEntityType dataEntity = MetadataServiceHelper.getDataEntityType(this.entityNumber);
        // Results are sorted by bookdate only when the entity has that property; otherwise no
        // order is requested.
        if (dataEntity.getProperties().containsKey("bookdate")) {
            orderFields = "bookdate";
        }
        // A null filter array (no bill filters) queries without a filter, and the row count is
        // capped at topQuery. try-with-resources closes the DataSet.
        try (DataSet billDs = QueryServiceHelper.queryDataSet(getClass().getName(), this.entityNumber, selectFieldStr, this.getFilters(), orderFields, this.topQuery)) {
            return this.getTableValueSetter(selectFields, billDs, billFormFieldMap, wfFieldAssistFieldMap, maxShowSize);
        }
    }

    /**
     * Keeps header fields. Keeps entry fields only when the main entry is an entry and the field
     * belongs to it, and always drops fields with an empty alias. With main entry "entryentity", a
     * field of "subentry" is dropped; with the header as main entry, every entry field is dropped.
     */
    private void removeOtherField(List<String> selectFields, MainEntityType dataEntityType) {
        // 移除过滤字段和非本单据字段
        Iterator<String> iterator = selectFields.iterator();
        while (iterator.hasNext()) {
            String field = iterator.next();
            IDataEntityProperty property = dataEntityType.findProperty(field);
            IDataEntityType parent = property.getParent();
            String entryName = this.mainEntryKey;
            boolean isRemoveField = !this.entityNumber.equals(parent.getName()) && (this.entityNumber.equals(entryName) || !entryName.equals(parent.getName()));
            String alias = property.getAlias();
            isRemoveField = isRemoveField || StringUtils.isEmpty(alias);
            if (isRemoveField) {
                iterator.remove();
            }
        }
    }

    private TableValueSetter getTableValueSetter(List<String> formFields, DataSet billDs, Map<String, String> billFormFieldMap,
        Map<String, String> wfFieldAssistField, int maxSize) {
        // fields mirrors the column order added to vs: form fields, then assist fields, then an
        // optional curwfdata. The two id columns come last, so values[i] always lines up with
        // column i.
        List<String> fields = new ArrayList<>(16);
        TableValueSetter vs = new TableValueSetter(new String[0]);
        for (String item : formFields) {
            vs.addField(billFormFieldMap.get(item));
        }
        fields.addAll(formFields);
        List<String> formWfFields = new ArrayList<>(wfFieldAssistField.keySet());
        fields.addAll(formWfFields);
        for (String item : formWfFields) {
            vs.addField(wfFieldAssistField.get(item));
        }
        String formulaField = billFormFieldMap.get("curwfdata");
        if (formulaField != null) {
            vs.addField(formulaField);
            fields.add("curwfdata");
        }
        //查快照表信息，后续查询快照使用
        DataSet billIdDs = billDs.copy();
        List<Object> billIdList = new ArrayList<>(16);
        for (Row row : billIdDs) {
            Object billId = row.get("billid");
            billIdList.add(billId);
        }
        billIdDs.close();
        WFSnapshotContext snapShootHolder = new WFSnapshotContext(null);
        // Snapshots are loaded once for all queried bills, before any row is evaluated.
        snapShootHolder.loadSnapShootMap(billIdList, this.entityNumber);

        int valuesSizes = fields.size();
        // For curEntryKey "entry1" the suffix is "1", giving columns "billid1" and "billentryid1";
        // for "entry" the columns are "billid" and "billentryid".
        String suffix = this.curEntryKey.replace("entry", "");
        String entryBillId = "billid" + suffix;
        String entryBillEntryId = "billentryid" + suffix;
        vs.addField(entryBillId);
        vs.addField(entryBillEntryId);
        valuesSizes += 2;
        // The last key of the main field, compared against each field name below.
        String mainField = DynamicObjectUtil.getLastKey(wfMainField);
        for (Row row : billDs) {
            // Stops once maxSize rows have been added; skipped rows don't count toward the limit.
            if (vs.getCount() >= maxSize) {
                return vs;
            }
            Long billId = row.getLong("billid");
            Long billEntryId = row.getLong("billentryid");
            Object[] values = new Object[valuesSizes];

            boolean isSkip = false;
            // 过滤
            for (BOSExpression expression : highConditionExprs) {
                if(!ConditionHelper.checkHighConditionByRow(expression, row)){
                    isSkip = true;
                    break;
                }
            }

            if (!isSkip) {
                for (int i = 0; i < fields.size(); i++) {
                    String field = fields.get(i);
                    //公式主核算字段特殊处理(公式或者本币主核算字段)
                    if (("C".equals(this.mainType)&&StringUtils.equals("curwfdata",field)) || StringUtils.equals(mainField,field)) {
                        //获取快照
                        BigDecimal snapShotValue = snapShootHolder.getSnapShotValue(getSnapFieldKey(), billId,
                                entityNumber, billEntryId, getEntrySignName());
                        BigDecimal balance = mainAsstFieldSetVal(fields, row, values, i, snapShotValue);
                        //余额为0则跳过该行
                        if (BigDecimal.ZERO.compareTo(balance) == 0) {
                            isSkip = true;
                            break;
                        }
                    } else {
                        commonFieldSetVal(fields, row, values, i);
                    }
                }
                if (isSkip) {
                    continue;
                }
                // The bill id and entry id fill the two trailing slots reserved in valuesSizes.
                values[fields.size()] = billId;
                values[fields.size() + 1] = billEntryId;
                vs.addRow(values);
            }
        }
        return vs;
    }

    /**
     * Snapshots for type C are keyed by the plugin's class name; otherwise they are keyed by the
     * raw main-field string.
     */
    private String getSnapFieldKey() {
        String snapFieldKey ;
        if (this.mainFieldCal == null) {
            snapFieldKey = this.wfMainField;
        } else {
            snapFieldKey = mainFieldCal.getClass().getName();
        }
        return snapFieldKey;
    }

    private void commonFieldSetVal(List<String> fields, Row row, Object[] values, int i) {
        if (fields.get(i).endsWith("curwfdata")) {
            values[i] = getFormulaValue(row);
        } else {
            values[i] = row.get(fields.get(i));
        }
    }

    //获取本币主核算字段当前单据核销余额
    private BigDecimal mainAsstFieldSetVal(List<String> fields, Row row, Object[] values, int i, BigDecimal snapShotValue) {
        // Stores the balance in values[i] and returns it. A null formula value or amount yields
        // zero, which makes the caller skip the row.
        String mainField = fields.get(i);
        BigDecimal result = BigDecimal.ZERO;
        if ("curwfdata".equals(mainField)) {
            //公式主核算字段
            BigDecimal formulaValue = getFormulaValue(row);
            //计算结果-快照
            result =  formulaValue == null ? BigDecimal.ZERO:formulaValue.subtract(snapShotValue);
        } else {
            //获取本币金额列
            BigDecimal amount = row.getBigDecimal(fields.get(i));
            if (amount != null) {
                //本币-快照
                result = amount.subtract(snapShotValue);
            }
        }
        values[i] = result;
        return result;
    }

    private BigDecimal getFormulaValue(Row row) {
        // The argument map is used only by the type B Excel formula. The type C plugin reads the
        // row directly, and any other type gets null.
        Map<String, Object> args = new HashMap<>(16);
        for (String field : this.formulafields) {
            args.put(field, row.get(field));
        }
        if ("C".equals(this.mainType)) {
            return this.mainFieldCal.wfManualmainFieldCal(row);
        } else if ("B".equals(this.mainType)) {
            return (BigDecimal)FormulaEngine.execExcelFormula(this.mainFieldExpression, args);
        }
        return null;
    }

    /**
     * "entryentity.amount" gives "entryentity.id", while "amount" with no dot gives the entity's
     * primary key name.
     */
    private String getEntryKey(MainEntityType dataEntityType, String wfMainField) {
        String entryId = null;
        if (wfMainField != null) {
            //没有 . 说明是主实体，有.找到前缀+get(*.id)
            int lastPointIndex = wfMainField.lastIndexOf(".");
            if (lastPointIndex == -1) {
                entryId = dataEntityType.getPrimaryKey().getName();
            } else {
                entryId = wfMainField.substring(0, lastPointIndex) + ".id";
            }
        } else {
            entryId = dataEntityType.getPrimaryKey().getName();
        }
        return entryId;
    }

    private String getSelectFieldStr(String entityNumber, Collection<String> formFields) {
        if (formFields.size() < 1) {
            return "";
        }
        Set<String> set = new HashSet<>(16);
        set.addAll(formFields);
        // formulafields are always added so formula inputs are available even when they are not
        // shown as columns.
        set.addAll(this.formulafields);
        StringBuilder selectFieldSb = WfManualUtil.addFormFields(set, entityNumber);
        // billid is always the header id. billentryid is added only when a main entry id was
        // derived.
        selectFieldSb.append("id as ");
        selectFieldSb.append("billid");
        // 如果mainEntryId 为空 说明wfMainField 与entry 无关
        if (StringUtils.isNotEmpty(this.mainEntryId)) {
            selectFieldSb.append(",");
            selectFieldSb.append(this.mainEntryId);
            selectFieldSb.append(" as ");
            selectFieldSb.append("billentryid");
        }
        return selectFieldSb.toString();
    }

    /**
     * "entryentity.id" gives "entryentity", and "id" gives entityNumber, which marks the header.
     */
    private String getEntryName() {
        String[] split = this.mainEntryId.split("\\.");
        String entryName = split[0];
        return "id".equals(entryName) ? this.entityNumber : entryName;
    }

    private String getEntrySignName() {
        String[] split = this.mainEntryId.split("\\.");
        String entryName = split[0];
        // The header case returns a single space, which is passed to the snapshot lookup as the
        // entry sign.
        return "id".equals(entryName) ? " " : entryName;
    }

    /**
     * Returns null when there are no bill filters, so the query runs unfiltered.
     */
    private QFilter[] getFilters() {
        QFilter[] filters = null;
        if (this.billFilters.size() > 0) {
            filters = this.billFilters.toArray(new QFilter[0]);
        }
        return filters;
    }

    @SdkDeprecated
    public void setBillFilters(List<QFilter> billFilters) {
        // Replaces the list reference and must be called before createTableValueSetter.
        this.billFilters = billFilters;
    }

    /**
     * Evaluates preCondition against dynamicObject as the active row of the given entry, with the
     * standard function library. The result is cast to Boolean.
     */
    private boolean checkHighCondition(String entry, MainEntityType type, String preCondition, DynamicObject dynamicObject) {
        RowDataModel rowDataModel = new RowDataModel(entry, type);
        ExpressionParameter preConditionParam = new ExpressionParameter(preCondition, rowDataModel);
        preConditionParam.setFcunLib(FunctionManage.get());
        preConditionParam.setActiveRow(dynamicObject);
        return (Boolean)CalcExprParser.getExpressionValue(preConditionParam);
    }

    /**
     * 初始化过滤条件
     */
    private void initFilterHighCondition(){
        // With no configured filters, every row passes the filter step.
        if(this.wfCfgFilters.isEmpty()){return;}
        for(String filter : this.wfCfgFilters) {
            CRCondition condition = SerializationUtils.fromJsonString(filter, CRCondition.class);
            String expression = condition.getExpression();
            // Conditions with an empty expression are ignored.
            if (StringUtils.isNotEmpty(expression)) {
                BOSExpression expr = new BOSExpression(expression);
                highConditionExprs.add(expr);
                String[] varFields = FormulaEngine.extractVariables(expression);
                highConditionFields.addAll(Arrays.asList(varFields));
            }
        }
    }

    public String getMainEntryKey() {
        return this.mainEntryKey;
    }

    public void setMainEntryKey(String mainEntryKey) {
        // Only affects which fields removeOtherField keeps.
        this.mainEntryKey = mainEntryKey;
    }

    public IWriteOffMainFieldCalPlugin getMainFieldCal() {
        return this.mainFieldCal;
    }

    public void setMainFieldCal(IWriteOffMainFieldCalPlugin mainFieldCal) {
        this.mainFieldCal = mainFieldCal;
    }

    public String getWfCfgFilter() {
        return this.wfCfgFilter;
    }

    public void setWfCfgFilter(String wfCfgFilter) {
        // Filter expressions were compiled in the constructor, so this only changes the stored
        // string.
        this.wfCfgFilter = wfCfgFilter;
    }

    public String getWfCfgCFilter() {
        return wfCfgCFilter;
    }

    public void setWfCfgCFilter(String wfCfgCFilter) {
        this.wfCfgCFilter = wfCfgCFilter;
    }

    public void setTopQuery(Integer topQuery) {
        // Row cap passed to queryDataSet in createTableValueSetter.
        this.topQuery = topQuery;
    }
}
