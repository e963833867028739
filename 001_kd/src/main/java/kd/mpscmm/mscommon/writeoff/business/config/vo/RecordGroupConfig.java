/*
 * Holds one grouping rule for write-off records, whose group fields are resolved against the
 * write-off record bill of its write-off type. bindRecordSrcFiedConfigs must run before buildKey,
 * because it gives each group column the source-bill field that supplies its value, taken either
 * from the bill's record mapping or from a fixed fallback for the record field name. buildKey then
 * reads those fields from one write-off object and joins them into a string, so objects with equal
 * keys fall into the same group.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffConfigManager;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

public class RecordGroupConfig extends AbstractObjToWFTypeConfig {

    private List<RecordGroupColumnConfig> recordGroupColumnConfigs = new ArrayList<>(16);

    public static RecordGroupConfig build(DynamicObject obj) {
        RecordGroupConfig config = new RecordGroupConfig(obj);
        config.initColumnField();
        return config;
    }

    private RecordGroupConfig(DynamicObject obj) {
        super(obj);
    }

    private void initColumnField() {
        String groupField = getObj().getString("groupfield");
        DynamicObject wfType = getObj().getDynamicObject("wftype");
        DynamicObject record = wfType.getDynamicObject("writeoffrecordbill");
        String number = record.getString("number");
        MainEntityType recordType = EntityMetadataCache.getDataEntityType(number);
        // groupfield is a comma-separated list of record field keys; empty pieces, as in "a,,b",
        // are skipped, and each kept key becomes one column in list order, which is also the order
        // of its part in buildKey.
        String[] groupFields = groupField.split(",");
        for (String field : groupFields) {
            if (StringUtils.isNotEmpty(field)) {
                IDataEntityProperty property = recordType.findProperty(field);
                RecordGroupColumnConfig columnConfig = new RecordGroupColumnConfig();
                columnConfig.setName(field);
                // The display name is kept for the error that buildKey raises when no source field
                // is bound.
                columnConfig.setRecordFieldName(property.getDisplayName().getLocaleValue());
                recordGroupColumnConfigs.add(columnConfig);
            }
        }
    }

    public String getGroupBillType() {
        DynamicObject billType = getObj().getDynamicObject("billtype");
        // The billtype primary key as a string, used by bindRecordSrcFiedConfigs to pick this
        // rule's bill config within the write-off type.
        return String.valueOf(billType.getPkValue());
    }

    /**
     * 根据并单配置,绑定其源字段
     *
     * @param wfManager
     * @param typeConfigId
     */
    public void bindRecordSrcFiedConfigs(WriteOffConfigManager wfManager, Long typeConfigId) {
        WriteOffTypeConfig wfTypeConfigById = wfManager.getWfTypeConfigById(typeConfigId);
        WriteOffBillConfig writeOffBillConfig = wfTypeConfigById.getBillConf(this.getGroupBillType());
        RecordMappingConfig configById = wfManager.getMappingConfigById(writeOffBillConfig.getWfMappingId());
        if (configById == null) {
            // A bill config whose mapping id finds no mapping stops binding with a business
            // exception that names the mapping number.
            throw new KDBizException(EngineLang.wfMappingFail(writeOffBillConfig.getWfMappingNumber()));
        }

        for (RecordGroupColumnConfig columnConfig : this.recordGroupColumnConfigs) {
            String name = columnConfig.getName();
            // Looks the record field up as a target column of the mapping; because the mapping
            // also keys each column by its bare target name, a plain record field name such as qty
            // can match an entry target column.
            RecordColumnConfig columnsByTargetCol = configById.getColumnsByTargetCol(name);
            String srcField = columnsByTargetCol == null ? null : columnsByTargetCol.getSourceColumn();
            if (srcField != null) {
                // A mapped source field wins; the branches below only supply defaults for fixed
                // record fields, each pair covering the plain and the ass-prefixed form of the
                // same name. Any other unmapped name keeps no source field, so buildKey throws for
                // it.
                columnConfig.setSrcField(srcField);
            } else if ("billid".equals(name) || "assbillid".equals(name)) {
                columnConfig.setSrcField("id");
            } else if ("billentryid".equals(name) || "assbillentryid".equals(name)) {
                String mainFieldEntry = writeOffBillConfig.getWriteOffColumnConfig().mainFieldCalClass().mainFieldEntry();
                columnConfig.setSrcField(mainFieldEntry + ".id");
            } else if ("billtype".equals(name) || "assbilltype".equals(name)) {
                // wf$$ values are markers, not field paths; buildKey replaces them with the
                // object's write-off number or its bill entity name.
                columnConfig.setSrcField("wf$$billType");
            } else if ("billno".equals(name) || "assbillno".equals(name)) {
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(writeOffBillConfig.getBillType());
                String billNo = ((BillEntityType) dataEntityType).getBillNo();
                columnConfig.setSrcField(billNo);
            } else if ("qty".equals(name) || "assqty".equals(name) || "asscurwfamount".equals(name)) {
                columnConfig.setSrcField("wf$$qty");
            }

        }
    }

    /**
     * Values are appended in column order, each after its length and a colon. So "A1"+"23" gives
     * "2:A12:23" and "A12"+"3" gives "3:A121:3", and a null value appends "4:null".
     */
    public String buildKey(WriteOffObjectBase writeOffObject) {

        StringBuilder key = new StringBuilder();
        for (RecordGroupColumnConfig columnConfig : this.recordGroupColumnConfigs) {
            Object value;
            if (StringUtils.isEmpty(columnConfig.getSrcField())) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("配置字段:%1$s(%2$s)没有找到对应的源单字段，请先在通用映射中配置。", "AbstractWriteOffStrategy_0",
                                "mpscmm-mscommon-writeoff", new Object[] {}),
                    columnConfig.getRecordFieldName(), columnConfig.getName()));
            }
            if ("wf$$qty".equals(columnConfig.getSrcField())) {
                value = writeOffObject.getWriteOffNumber();
            } else if ("wf$$billType".equals(columnConfig.getSrcField())) {
                value = writeOffObject.getWFBillEntityName();
            } else {
                value = writeOffObject.getValue(columnConfig.getSrcField());
            }
            key.append(String.valueOf(value).length()).append(':').append(value);
        }
        return key.toString();
    }

    public List<RecordGroupColumnConfig> getRecordGroupColumnConfigs() {
        return recordGroupColumnConfigs;
    }

    public void setRecordGroupColumnConfigs(List<RecordGroupColumnConfig> recordGroupColumnConfigs) {
        this.recordGroupColumnConfigs = recordGroupColumnConfigs;
    }

    public Long getRecordBillId() {

        DynamicObject wfType = getObj().getDynamicObject("wftype");

        return (Long)wfType.getDynamicObject("writeoffrecordbill").getPkValue();
    }

    /**
     * Field on the rule that holds the write-off type, the same key that initColumnField reads.
     */
    @Override
    protected String writeOffTypeKey() {
        return "wftype";
    }
}
