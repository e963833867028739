/*
 * Turns bills into WriteOffObject instances and works out which fields must be queried to do so.
 * getSelectFieldKeys gathers every field the write-off needs from configuration, conditions, match
 * rules, record mappings and plugins, and keeps only header and main-entry fields.
 * buildSelectFields asks a field manager for the registered fields to form the select list that
 * buildPlainWriteOffObjects queries with. Each bill row, or the bill itself when the main field is
 * on the header, goes through buildWriteOffObject, which drops rows whose main value is null or
 * zero. isPassCondition later checks a built object against the bill's two configured conditions.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.manager.BillFieldInfoManager;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffConfigManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.BillBotpConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchConditionConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.RecordColumnConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeContextFlowConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WorkflowBillOperateConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WorkflowSchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffColumnConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.WfMatchRelation;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.PluginFactory;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 由单据构建核销对象
 */
public class WriteOffGroupHelper {

    /**
     * 完整单据（如自动生成的单据）的核销对象：核销主字段所在的每一行（单据头字段时为单据本身）一个对象，主字段值为空或为0的行不参与核销。
     * 对象的核销数量和本次核销数量都取主字段值，辅助字段值按行取，整单标记取单据配置的整单字段（布尔值）
     *
     * @param typeConfig 核销类型
     * @param billConfig 单据所属的核销单据配置
     * @param bill 完整的单据
     * @return 核销对象，按行顺序
     */
    public static List<WriteOffObject> buildAutoWriteOffObjects(WriteOffTypeConfig typeConfig, WriteOffBillConfig billConfig, DynamicObject bill) {
        String entryKey = billConfig.getWriteOffColumnConfig().mainFieldCalClass().mainFieldEntry();
        // A blank entry key, or one equal to the bill type, means the main field is on the header,
        // so the whole bill is the only row. For example, entry key "billentry" instead yields one
        // object per billentry row.
        boolean isHead = StringUtils.isEmpty(entryKey) || billConfig.getBillType().equals(entryKey);
        List<DynamicObject> rows = isHead ? Collections.singletonList(bill) : bill.getDynamicObjectCollection(entryKey);
        List<WriteOffObject> writeOffObjects = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            WriteOffObject writeOffObject = buildWriteOffObject(typeConfig, billConfig, row);
            if (writeOffObject != null) {
                writeOffObjects.add(writeOffObject);
            }
        }
        return writeOffObjects;
    }

    /**
     * 单据的核销对象（普通对象）：按查询字段查询单据，核销主字段所在的每一行（单据头字段时为单据）一个对象，
     * 规则同 {@link #buildAutoWriteOffObjects}。对象按单据ID的顺序，同一单据按行顺序。
     * 核销插件为单据附加的过滤条件（extendFlowBillObjFilter，传入查出的行）按行生效
     *
     * @param selectFields 查询字段，见 {@link #buildSelectFields}
     * @param billIds 单据ID
     */
    public static List<WriteOffObject> buildPlainWriteOffObjects(WriteOffTypeConfig typeConfig, WriteOffBillConfig billConfig, String selectFields,
            List<Object> billIds) {
        // Seeding one list per id in billIds order makes the result follow billIds rather than
        // query order. For example, ids [B2, B1] with rows B1-r1, B2-r1, B1-r2 give B2-r1, B1-r1,
        // B1-r2. A bill with no qualifying rows just leaves an empty list.
        Map<Object, List<WriteOffObject>> billObjects = new LinkedHashMap<>(billIds.size());
        for (Object billId : billIds) {
            billObjects.put(billId, new ArrayList<>(8));
        }
        QFilter filter = new QFilter("id", "in", billIds);
        DynamicObjectCollection rows = QueryServiceHelper.query(billConfig.getBillType(), selectFields, filter.toArray());
        // The plugin sees the rows of the first query. If it returns an extra filter, the query
        // runs again with both filters and its result replaces the first, so the extra filter acts
        // per row.
        QFilter extFilter = new PluginFactory(null).createWriteOffPluginProxy(typeConfig).extendFlowBillObjFilter(billConfig.getBillType(), rows);
        if (extFilter != null) {
            rows = QueryServiceHelper.query(billConfig.getBillType(), selectFields, new QFilter[] {filter, extFilter});
        }
        for (DynamicObject row : rows) {
            WriteOffObject writeOffObject = buildWriteOffObject(typeConfig, billConfig, row);
            if (writeOffObject != null) {
                // computeIfAbsent gives a row whose id equals no seeded key its own list, which is
                // appended after the seeded ones.
                billObjects.computeIfAbsent(row.get("id"), k -> new ArrayList<>(8)).add(writeOffObject);
            }
        }
        List<WriteOffObject> writeOffObjects = new ArrayList<>(16);
        for (List<WriteOffObject> objects : billObjects.values()) {
            writeOffObjects.addAll(objects);
        }
        return writeOffObjects;
    }

    /**
     * 一行的核销对象，主字段值为空或为0时为null。对象的核销数量和本次核销数量都取主字段值，辅助字段值按行取，
     * 整单标记取单据配置的整单字段（布尔值）
     */
    private static WriteOffObject buildWriteOffObject(WriteOffTypeConfig typeConfig, WriteOffBillConfig billConfig, DynamicObject row) {
        WriteOffColumnConfig mainColumn = billConfig.getWriteOffColumnConfig();
        BigDecimal mainValue = mainColumn.mainFieldCalClass().mainFieldCal(row);
        // Uses compareTo rather than equals, so a zero of any scale, such as 0.00, is skipped too.
        if (mainValue == null || BigDecimal.ZERO.compareTo(mainValue) == 0) {
            return null;
        }
        WriteOffObjectBase objectBase = new WriteOffObjectBase();
        objectBase.setWriteOffObject(row);
        objectBase.setWfTypeEntity(typeConfig.getObj());
        objectBase.setWfBillEntity(billConfig.getObj());
        objectBase.setMainWFFieldIdKey(billConfig.getWfCalcFieldIdName());
        objectBase.setPrimaryColumn(mainColumn.getWfFieldInfo().getWriteOffFieldKey());
        objectBase.setPrimaryColumnEObjId(String.valueOf(mainColumn.getObjId()));
        objectBase.setWriteOffNumber(mainValue);
        objectBase.setCurWriteOffNumber(mainValue);
        for (WriteOffColumnConfig column : billConfig.getWriteOffColumnConfigs()) {
            // Columns flagged by isWriteOffCalcField are not stored as assistant values. For the
            // rest, a null result leaves the key absent rather than storing zero.
            if (column.isWriteOffCalcField()) {
                continue;
            }
            BigDecimal assistValue = column.mainFieldCalClass().mainFieldCal(row);
            if (assistValue != null) {
                objectBase.getWriteOffValues().put(column.getWfFieldInfo().getWriteOffFieldKey(), assistValue);
            }
        }
        String wholeFieldKey = billConfig.getWholeFieldKey();
        // Without a configured whole field, the flag keeps the WriteOffObjectBase default. With
        // one, only a Boolean TRUE sets it, so null or any other value gives false.
        if (StringUtils.isNotEmpty(wholeFieldKey)) {
            objectBase.setWhole(Boolean.TRUE.equals(objectBase.getValue(wholeFieldKey)));
        }
        return new WriteOffObject(objectBase);
    }

    /**
     * 普通核销对象的查询字段：单据ID（id）、单据编号（billno，单据编号字段另有其名时以 billno 为别名再取一次），
     * 以及字段管理器为单据登记的、单据头和核销主字段所在分录的字段（含基础资料的引用属性，如计量单位精度、masterid）
     *
     * @param fieldManager 登记过单据字段（见 {@link #getSelectFieldKeys}）的字段管理器
     */
    public static String buildSelectFields(BillFieldInfoManager fieldManager, WriteOffBillConfig billConfig) {
        String billType = billConfig.getBillType();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billType);
        List<String> fields = new ArrayList<>(4);
        fields.add("id");
        if (entityType instanceof BillEntityType) {
            String billNo = ((BillEntityType) entityType).getBillNo();
            // The alias is added only when the bill-number field has another name and no property
            // is already called billno. Rows can then be read by billno without a duplicate
            // column; for example, a bill-number field "number" adds "number as billno".
            if (StringUtils.isNotEmpty(billNo) && !"billno".equals(billNo) && entityType.findProperty("billno") == null) {
                fields.add(billNo + " as billno");
            }
        }
        // An empty result from the field manager adds nothing, so the list may be just "id" or
        // "id" plus the alias.
        String billFields = fieldManager.buildSelectField(billType, billConfig.getMainFieldEntry());
        if (StringUtils.isNotEmpty(billFields)) {
            fields.add(billFields);
        }
        return String.join(",", fields);
    }

    /**
     * 流程核销读取单据核销对象用到的字段，只含单据头和核销主字段所在分录的字段：核销主字段所在行的ID字段、单据编号，
     * 各核销字段的计算字段，辅助字段按计量单位、币别换算精度用到的计量单位、币别字段，整单字段，单据的过滤条件、
     * 高级过滤条件及以其为源单的自动生成单据过滤条件中的字段，流程核销方案的匹配规则中该单据一侧的字段，
     * 记录字段映射的源单字段（全名、字段名和公式变量），核销插件声明的预加载字段（preparePropKey）。
     * 插件和记录按字段名读取核销主字段所在分录的字段，所以这些字段另以不带分录标识的字段名取（如 billentry.qty 另取 qty）
     */
    public static Set<String> getSelectFieldKeys(WriteOffTypeConfig typeConfig, WriteOffConfigManager configManager, WriteOffBillConfig billConfig) {
        String billType = billConfig.getBillType();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billType);
        Set<String> keys = new LinkedHashSet<>(32);
        // The row id field of the main-field row is always requested. Keys gathered below may be
        // null or blank; isRowField rejects those at the end.
        keys.add(billConfig.getWfCalcFieldIdName());
        if (entityType instanceof BillEntityType) {
            keys.add(((BillEntityType) entityType).getBillNo());
        }
        for (WriteOffColumnConfig column : billConfig.getWriteOffColumnConfigs()) {
            keys.addAll(column.mainFieldCalClass().calNeedFields());
            if (!column.isWriteOffCalcField()) {
                // Only the last dotted segment names the property, so "billentry.qty" is looked up
                // as "qty". A quantity pulls in its unit field and an amount pulls in its currency
                // field, which the precision conversion of assistant values reads.
                String[] split = column.getWfFieldInfo().getWriteOffFieldKey().split("\\.");
                IDataEntityProperty property = entityType.findProperty(split[split.length - 1]);
                if (property instanceof QtyProp) {
                    keys.add(((QtyProp) property).getControlPropName());
                } else if (property instanceof AmountProp) {
                    keys.add(((AmountProp) property).getControlPropName());
                }
            }
        }
        keys.add(billConfig.getWholeFieldKey());
        // Both the filter condition and the advanced condition are parsed. Variables are collected
        // from the expression built from the filter rows and from the condition's own expression.
        for (String condition : new String[] {billConfig.getCondition(), billConfig.getCCondition()}) {
            if (StringUtils.isNotBlank(condition)) {
                CRCondition crCondition = ConditionHelper.parseCondtion(condition);
                BOSExpression filterExpression = ConditionHelper.getExpressionFromCondtion(billType, crCondition);
                addVars(keys, filterExpression == null ? null : filterExpression.getExpression());
                addVars(keys, crCondition.getExpression());
            }
        }
        for (BillBotpConfig botp : billConfig.getBillBotpConfigs()) {
            addVars(keys, botp.getFilterString());
        }
        // For each match rule reached through this type's workflow scheme, only this bill's side
        // of each condition is added. A bill that is both source and target in one relation
        // contributes both field keys.
        WorkflowSchemeConfig workflowScheme = configManager.getWorkflowSchemeByWriteOffTypeId(typeConfig.getId());
        if (workflowScheme != null) {
            for (WorkflowBillOperateConfig operateConfig : workflowScheme.getBillOperateConfigs()) {
                for (SchemeContextFlowConfig schemeContextConfig : operateConfig.getSchemeContextConfigs()) {
                    MatchRuleConfig matchRule = configManager.getMatchRuleConfigBySchemeId(schemeContextConfig.getSchemeId(), typeConfig.getId());
                    for (WfMatchRelation relation : matchRule == null ? Collections.<WfMatchRelation>emptyList() : WfMatchRelation.build(matchRule)) {
                        for (MatchConditionConfig condition : relation.getMatchConditionConfigs()) {
                            if (billConfig.getBillAlias().equals(relation.getSrcBillTypeKey())) {
                                keys.add(condition.getSrcBillFieldKey());
                            }
                            if (billConfig.getBillAlias().equals(relation.getTargetBillTypeKey())) {
                                keys.add(condition.getTargetBillFieldKey());
                            }
                        }
                    }
                }
            }
        }
        Long mappingId = billConfig.getWfMappingId();
        if (mappingId != null) {
            // Each record column adds its full source key, its short source key and its formula
            // variables. A null function-parameter set adds nothing.
            for (RecordColumnConfig column : configManager.getMappingConfigById(mappingId).getRecordColumnConfigsMap().values()) {
                keys.add(column.getSourceColumn());
                keys.add(column.getSimpleSourceColumn());
                keys.addAll(column.getFunctionParam() == null ? Collections.emptySet() : column.getFunctionParam());
            }
        }
        Set<String> pluginKeys = WfPluginExtFactory.getPrePareFieldMap(typeConfig).get(billType);
        if (pluginKeys != null) {
            keys.addAll(pluginKeys);
        }
        String mainEntry = billConfig.getMainFieldEntry();
        // The set is sized for twice the keys because each entry key may add a short form. A key
        // is kept only if it lies on the header or the main entry. An entry-qualified key also
        // adds its short form when that form resolves to a main-entry field and the main type has
        // no own property of that name. For example, with mainEntry "billentry", "billentry.qty"
        // yields both "billentry.qty" and "qty". A dotless header key like "org" gives indexOf -1,
        // so simpleKey is the key itself and nothing extra is added.
        Set<String> rowKeys = new LinkedHashSet<>(keys.size() * 2);
        for (String key : keys) {
            if (isRowField(entityType, mainEntry, key)) {
                rowKeys.add(key);
                String simpleKey = key.substring(key.indexOf('.') + 1);
                if (key.startsWith(mainEntry + ".") && isRowField(entityType, mainEntry, simpleKey) && entityType.getProperty(simpleKey.split("\\.")[0]) == null) {
                    rowKeys.add(simpleKey);
                }
            }
        }
        return rowKeys;
    }

    private static void addVars(Set<String> keys, String expression) {
        // A blank expression adds nothing; otherwise every variable that BOSExpression parses out
        // of it is added.
        Set<String> vars = StringUtils.isBlank(expression) ? null : new BOSExpression(expression).getVars();
        if (vars != null) {
            keys.addAll(vars);
        }
    }

    /**
     * 字段是否在单据头或核销主字段所在分录上（分录字段可带分录标识），单据ID（id）除外
     */
    private static boolean isRowField(MainEntityType entityType, String mainEntry, String fieldKey) {
        // Empty keys, null keys and the bare id key are refused, which drops unset configuration
        // values that were gathered into the key set.
        if (StringUtils.isEmpty(fieldKey) || "id".equals(fieldKey)) {
            return false;
        }
        String[] split = fieldKey.split("\\.");
        // A first segment naming an entity other than the main type is an entry qualifier. Only
        // the main entry followed by a field passes, and there id, seq or any non-entry property
        // is accepted. For example, "otherentry.qty" fails, and so does a bare "billentry".
        if (!split[0].equals(entityType.getName()) && entityType.getAllEntities().containsKey(split[0])) {
            if (!split[0].equals(mainEntry) || split.length < 2) {
                return false;
            }
            IDataEntityProperty property = entityType.findProperty(split[1]);
            return "id".equals(split[1]) || "seq".equals(split[1]) || property != null && !(property instanceof EntryProp);
        }
        // An unqualified key is resolved by its first segment, so "material.masterid" is judged by
        // "material". It passes when that property sits directly on the header or on the main
        // entry; a property that is itself an entry fails.
        IDataEntityProperty property = entityType.findProperty(split[0]);
        if (property == null || property instanceof EntryProp) {
            return false;
        }
        return property.getParent() == entityType || property.getParent().getName().equals(mainEntry);
    }

    /**
     * 核销对象是否满足单据配置的过滤条件和高级过滤条件。条件为 CRCondition JSON，其过滤行和表达式都须满足；未配置条件时满足
     */
    public static boolean isPassCondition(WriteOffBillConfig billConfig, WriteOffObjectBase writeOffObject) {
        // The two conditions are checked in turn and blank ones are skipped. The first non-blank
        // expression that fails ends the check with false, so an object with nothing configured
        // passes.
        for (String condition : new String[] {billConfig.getCondition(), billConfig.getCCondition()}) {
            if (StringUtils.isBlank(condition)) {
                continue;
            }
            CRCondition crCondition = ConditionHelper.parseCondtion(condition);
            BOSExpression filterExpression = ConditionHelper.getExpressionFromCondtion(billConfig.getBillType(), crCondition);
            for (String expression : new String[] {filterExpression == null ? null : filterExpression.getExpression(), crCondition.getExpression()}) {
                if (StringUtils.isNotBlank(expression)
                        && !ConditionHelper.checkHighCondition(expression, writeOffObject, writeOffObject.getWFBillEntityType())) {
                    return false;
                }
            }
        }
        return true;
    }
}
