/*
 * Wraps one bill mapping row that maps a source bill's fields onto a write-off record entity. On
 * build it loads both entities' metadata, builds a RecordColumnConfig for each row of the colsmap
 * entry and attaches the matching source and target field metadata to it. The column map is then
 * queried by target column, or split into head and entry columns with the record template's system
 * fields filtered out, the filter depending on whether the target is a main-assist template.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffRecordHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 生单指令-单据映射实体
 * 
 */
public class RecordMappingConfig extends AbstractObjMappingConfig {
    private String srcEntity = null;
    private MainEntityType srcEntityType = null;
    private String tgtEntity = null;
    private MainEntityType tgtEntityType = null;
    /**
     * Template type of the target entity; only the main-assist type switches the field filter.
     */
    private WriteoffTemplateTypeEnum tgtRecordTypeEnum = null;

    /**
     * 生单指令-单据映射实体
     * 
     * @param billFieldMappingObj
     * @return
     */
    @SdkDeprecated
    public static RecordMappingConfig build(DynamicObject billFieldMappingObj) {
        RecordMappingConfig config = new RecordMappingConfig(billFieldMappingObj);
        config.initColumns();
        return config;
    }

    private RecordMappingConfig(DynamicObject obj) {
        super(obj);
    }

    /**
     * Each column is stored under its full target path and again under its bare target name, so
     * values() can hold the same config twice, and a later row whose key matches an earlier one
     * replaces it.
     */
    private Map<String, RecordColumnConfig> columns = new HashMap<>(16);

    /**
     * 初始化字段映射
     */
    private void initColumns() {
        // 构造字段映射
        DynamicObject obj = getObj();
        DynamicObject srcObj = obj.getDynamicObject("sourcebill");
        this.srcEntity = srcObj.getString("number");
        srcEntityType = MetadataServiceHelper.getDataEntityType(this.srcEntity);
        DynamicObject tgtObj = obj.getDynamicObject("targetobj");

        this.tgtEntity = tgtObj.getString("number");
        this.tgtEntityType = MetadataServiceHelper.getDataEntityType(this.tgtEntity);
        tgtRecordTypeEnum = WriteOffRecordHelper.getWfTemplateTypeByChildEntity(tgtEntity);

        DynamicObjectCollection colsMapEntries = obj.getDynamicObjectCollection("colsmap");
        for (DynamicObject colsMapEntry : colsMapEntries) {
            String targetCol = colsMapEntry.getString("targetobjcol");
            RecordColumnConfig columnConfig = RecordColumnConfig.build(colsMapEntry);
            columnConfig.setSrcBillType(this.srcEntity);
            // Both field metadata are looked up by bare field name, so the entry prefix of the
            // path plays no part; a name the entity lacks leaves the property null.
            columnConfig.setSrcProp(srcEntityType.getAllFields().get(columnConfig.getSimpleSourceColumn()));
            columnConfig.setTgtProp(tgtEntityType.getAllFields().get(columnConfig.getSimpleTargetColumn()));
            columns.put(targetCol, columnConfig);
            // 同时以目标字段名(不含分录前缀)为键登记
            columns.put(columnConfig.getSimpleTargetColumn(), columnConfig);
        }
    }

    public Map<String, RecordColumnConfig> getRecordColumnConfigsMap() {
        return columns;
    }

    /**
     * 获取字段映射配置map 目标单据字段为key 源单据字段为value
     *
     * @return
     */
    @Deprecated
    public Map<String, String> getRecordColumnConfigMap() {
        // Keyed by the full target path; the duplicate values from columns collapse here because
        // both carry the same target column.
        Map<String, String> map = new HashMap<>(16);
        for (RecordColumnConfig columnEntry : columns.values()) {
            map.put(columnEntry.getTargetColumn(), columnEntry.getSourceColumn());
        }
        return map;
    }

    /**
     * 直接取目标字段
     *
     * @return
     */
    public RecordColumnConfig getColumnsByTargetCol(String tgtCol) {
        // Accepts either a full target path or a bare target field name, since both are keys.
        return columns.get(tgtCol);
    }

    public String getSrcEntity() {
        return srcEntity;
    }

    public String getTgtEntity() {
        return tgtEntity;
    }

    public WriteoffTemplateTypeEnum getTgtRecordTypeEnum() {
        return tgtRecordTypeEnum;
    }

    /**
     * 获取字段映射配置 字段映射分录中配置的全部字段
     *
     * @return
     */
    @SdkDeprecated
    public List<RecordColumnConfig> getRecordColumnConfigs() {
        // A new list on each call, so callers may change it without touching the map; it may
        // contain a config twice.
        List<RecordColumnConfig> configs = new ArrayList<>(16);
        configs.addAll(columns.values());
        return configs;
    }

    /**
     * 获取字段映射配置 目标字段为单据头字段
     *
     * @return
     */
    @SdkDeprecated
    public List<RecordColumnConfig> getRecordHeadColumnConfigs() {
        List<RecordColumnConfig> list = new ArrayList<>(16);
        for (RecordColumnConfig config : columns.values()) {
            // Head means a one-segment target path; fields in the filter set for this template
            // type are left out.
            if (config.tgtFieldIsHead() && !getFilterResultFields().contains(config.getSimpleTargetColumn())) {
                // 计量单位和币别字段放在首位
                if (config.getTgtProp() instanceof UnitProp || config.getTgtProp() instanceof CurrencyProp) {
                    // Unit and currency fields are inserted at the front, so they come before all
                    // others, in reverse of the order met; the rest keep HashMap iteration order,
                    // which is unspecified.
                    list.add(0, config);
                } else {
                    list.add(config);
                }
            }
        }
        return list;
    }

    /**
     * 获取字段映射配置 目标字段为单据分录字段
     *
     * @return
     */
    public List<RecordColumnConfig> getRecordEntryColumnConfigs() {
        List<RecordColumnConfig> list = new ArrayList<>(16);
        // A config stored under both its full path and its bare name is met twice here and so is
        // added twice.
        for (RecordColumnConfig config : columns.values()) {
            if (config.tgtFieldIsEntry() && !getFilterResultFields().contains(config.getSimpleTargetColumn())) {
                // 计量单位和币别字段放在首位
                if (config.getTgtProp() instanceof UnitProp || config.getTgtProp() instanceof CurrencyProp) {
                    list.add(0, config);
                } else {
                    list.add(config);
                }
            }
        }
        return list;
    }

    private Set<String> getFilterResultFields() {
        // Any template type other than main-assist, including a null type, uses
        // filterResultFields.
        if (WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST == this.tgtRecordTypeEnum) {
            return filterMainAssistFields;
        } else {
            return filterResultFields;
        }
    }

    /**
     * Record fields excluded from the head and entry column lists; the main-assist set uses the
     * verify and e_-prefixed field names in place of the wf ones.
     */
    private static Set<String> filterResultFields = new HashSet<>();
    private static Set<String> filterMainAssistFields = new HashSet<>();

    static {
        filterResultFields.add("wfseq");
        filterResultFields.add("wfnumber");
        filterResultFields.add("createtime");
        filterResultFields.add("creator");
        filterResultFields.add("headwfinfo_tag");
        filterResultFields.add("wfinfo_tag");
        filterResultFields.add("billtype");
        filterResultFields.add("billno");
        filterResultFields.add("billid");
        filterResultFields.add("billentryid");
        filterResultFields.add("qty");

        filterMainAssistFields.add("verifyseq");
        filterMainAssistFields.add("createtime");
        filterMainAssistFields.add("creator");
        filterMainAssistFields.add("headwfinfo_tag");
        filterMainAssistFields.add("billtype");
        filterMainAssistFields.add("billno");
        filterMainAssistFields.add("billid");
        filterMainAssistFields.add("billentryid");
        filterMainAssistFields.add("verifybaseqty");
        filterMainAssistFields.add("writeofftypeid");
        filterMainAssistFields.add("e_billtype");
        filterMainAssistFields.add("e_billid");
        filterMainAssistFields.add("e_billentryid");
        filterMainAssistFields.add("e_billno");
        filterMainAssistFields.add("e_verifybaseqty");
        filterMainAssistFields.add("wfinfo_tag");
    }
}
