/*
 * Builds the configuration of one write-off type from its stored object. build first reads the
 * record bill reference. It then turns each bill entry row into a WriteOffBillConfig and sorts the
 * rows by seq. Finally it attaches each auto-generation relation to its source bill and fills in
 * the source and target bill types from the matching rows. Bill rows point back to this type, so
 * the two configs reference each other. Lookups by id, calculation column id or alias scan the
 * sorted list and return the first match or null. Priority, write-back plugin, sequence text and
 * the merge flag are in-memory state set by callers.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.helper.EntityParseHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffRecordHelper;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 核销类型配置
 **/
public class WriteOffTypeConfig extends AbstractObjMappingConfig {

    /**
     * 是否记录型
     */
    private boolean leftRightRecord;

    private WriteoffTemplateTypeEnum wfRecordTemplateEnum;

    private String wfRecordTemplateNum;

    private String recordNum;

    private String recordEntryType;
    //回写插件
    private String writeBackPluginName;

    /**
     * Starts at the largest int, so it compares above any priority a caller sets; setPriority
     * ignores null.
     */
    private Integer priority = Integer.MAX_VALUE;

    private List<WriteOffBillConfig> billConfigs = new ArrayList<>(16);

    private String wfseq;

    /**
     * 核销扩展属性
     */
    @Deprecated
    private Map<String, Object> wfExtParams = new HashMap<>(16);

    /**
     * 是否合并单据关系
     */
    private boolean isMergeAutoBill = false;

    public static WriteOffTypeConfig buildById(Long typeId) {
        // Loads the stored type through the cache helper, keyed by the msmod_writeofftype entity,
        // then builds it as usual.
        DynamicObject writeOffObj = BusinessDataServiceHelper.loadSingleFromCache(typeId,
                "msmod_writeofftype");
        return build(writeOffObj);
    }

    @SdkDeprecated
    public static WriteOffTypeConfig build(DynamicObject writeOffTypeEntity) {
        WriteOffTypeConfig config = new WriteOffTypeConfig(writeOffTypeEntity);
        config.initRecordInfo();
        config.initWriteOffBillConfig();
        return config;
    }


    @Deprecated
    public static WriteOffTypeConfig build(DynamicObject writeOffObj, WriteOffParamManager wfParam) {
        // The parameter manager is not used; this delegates to the one-argument build.
        return build(writeOffObj);

    }


    /**
     * Leaves all record fields null when the type has no record bill. If one is set, the entry
     * type is fixed to entry and the template type is derived from the record number. The template
     * number is filled only when an inherited entity is found.
     */
    private void initRecordInfo() {
        DynamicObject writeOffRecordObj = getObj().getDynamicObject("writeoffrecordbill");
        if (writeOffRecordObj != null) {
            String recordNum = writeOffRecordObj.getString("number");
            this.recordNum = recordNum;
            this.recordEntryType = "entry";
            this.wfRecordTemplateEnum = WriteOffRecordHelper.getWfTemplateTypeByChildEntity(recordNum);
            MainEntityType inheritEntity = EntityParseHelper.getInheritEntity(recordNum);
            if (inheritEntity != null) {
                this.wfRecordTemplateNum = inheritEntity.getName();
            }
        }
    }

    private void initWriteOffBillConfig() {
        DynamicObjectCollection writeOffBillEntities =
                getObj().getDynamicObjectCollection("writeoffbillentry");
        // Keyed by bill alias so the auto-generation rows can find their source and target bills.
        // A repeated alias overwrites the map entry, while both rows stay in billConfigs.
        Map<String, WriteOffBillConfig> billConfigMap = new HashMap<>(writeOffBillEntities.size());
        for (DynamicObject writeOffBillEntry : writeOffBillEntities) {
            WriteOffBillConfig writeOffBillConfig = WriteOffBillConfig.build(writeOffBillEntry);
            // The back-reference is set as each row is built, before any row is handed out.
            writeOffBillConfig.setTypeConfig(this);
            billConfigMap.put(writeOffBillConfig.getBillAlias(), writeOffBillConfig);
            billConfigs.add(writeOffBillConfig);
        }
        // Sorted after the map is filled, so list order follows seq while map lookups are
        // unaffected. For example, rows with seq 3, 1, 2 end up ordered 1, 2, 3.
        billConfigs.sort(Comparator.comparingInt(WriteOffBillConfig::getSeq));
        // 自动生成单据关系挂到源单配置上
        DynamicObjectCollection autoGenerateBillEntities =
                getObj().getDynamicObjectCollection("autogenebillentry");
        for (DynamicObject autoGenerateBillEntry : autoGenerateBillEntities) {
            BillBotpConfig billBotpConfig = BillBotpConfig.build(autoGenerateBillEntry, this);
            String srcBillAlias = billBotpConfig.getSrcBillAlias();
            WriteOffBillConfig srcWFBEntry = billConfigMap.get(srcBillAlias);
            // A relation whose source alias matches no bill row is attached nowhere and keeps no
            // source type.
            if (srcWFBEntry != null) {
                billBotpConfig.setSrcBillType(srcWFBEntry.getBillType());
                srcWFBEntry.getBillBotpConfigs().add(billBotpConfig);
            }
            String tgtBillAlias = billBotpConfig.getTargetBillAlias();
            WriteOffBillConfig tgtWFBEntry = billConfigMap.get(tgtBillAlias);
            if (tgtWFBEntry != null) {
                billBotpConfig.setTargetBillType(tgtWFBEntry.getBillType());
                // The relation's needGenerate copies the target row's isinvolved flag, which
                // WriteOffBillConfig exposes as isNeedWriteOff, rather than its isautogenerate
                // flag.
                billBotpConfig.setNeedGenerate(tgtWFBEntry.getObj().getBoolean("isinvolved"));
            }
        }
    }

    private WriteOffTypeConfig(DynamicObject obj) {
        super(obj);
    }

    public Long getId() {
        // Primary key of the stored type object, read through the shared helper.
        return DynamicObjectUtil.getPkValue(getObj());
    }

    public String getName() {
        return getObj().getString("name");
    }

    public boolean isNeedGenerate() {
        // True as soon as any bill row has isautogenerate set; false for a type with no rows.
        for (WriteOffBillConfig writeOffBillConfig : billConfigs) {
            if (writeOffBillConfig.isNeedGenerate()) {
                return true;
            }
        }
        return false;
    }

    @SdkDeprecated
    public WriteOffBillConfig getBillConfigsById(Long wfBillId) {
        // Linear scan of the seq-sorted rows: the first match wins, and null is returned if none
        // matches.
        return billConfigs.stream().filter(n -> n.getObjId().equals(wfBillId)).findFirst().orElse(null);
    }

    public WriteOffBillConfig getBillConfigsByMainFieldId(Long wfBillId) {
        // Matches on the calculation column's id, so each row scanned before a match must have a
        // calculation column.
        return billConfigs.stream().filter(n -> n.getWriteOffColumnConfig().getObjId().equals(wfBillId))
                .findFirst().orElse(null);
    }

    public boolean isLeftRightRecord() {
        return leftRightRecord;
    }

    public void setLeftRightRecord(boolean leftRightRecord) {
        this.leftRightRecord = leftRightRecord;
    }

    @SdkDeprecated
    public WriteoffTemplateTypeEnum getWfRecordTemplateEnum() {
        return wfRecordTemplateEnum;
    }

    @SdkDeprecated
    public String getWfRecordTemplateNum() {
        return wfRecordTemplateNum;
    }

    public String getRecordNum() {
        return recordNum;
    }

    @Deprecated
    public WriteoffTemplateTypeEnum getWfTemplateType() {
        return wfRecordTemplateEnum;
    }

    @Deprecated
    public String getWfRecordType() {
        return wfRecordTemplateNum;
    }

    @Deprecated
    public String getRecordBillType() {
        return recordNum;
    }

    public String getRecordEntryType() {
        return recordEntryType;
    }

    public String getWriteOffPluginName() {
        return getObj().getString("writeoffplugin");
    }

    public String getWriteBackPluginName() {
        return writeBackPluginName;
    }

    public void setWriteBackPluginName(String writeBackPluginName) {
        this.writeBackPluginName = writeBackPluginName;
    }

    @SdkDeprecated
    public List<WriteOffBillConfig> getBillConfigs() {
        return billConfigs;
    }

    public List<WriteOffBillConfig> getNoAutoBillConfigs() {
        // Returns a new list of the rows whose isautogenerate flag is off, still in seq order.
        return billConfigs.stream().filter(n -> n.isNeedGenerate() == false).collect(Collectors.toList());
    }

    public void setBillConfigs(List<WriteOffBillConfig> billConfigs) {
        this.billConfigs = billConfigs;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        // Null is ignored, so the MAX_VALUE default or an earlier value stays in place.
        if (priority != null) {
            this.priority = priority;
        }
    }

    public List<Long> getRecordMappingIdByWfType() {
        List<Long> mappingIds = new ArrayList<>(4);
        // Reads the raw bill entry rows, not billConfigs, so ids follow stored row order. Rows
        // without a mapping are skipped, and duplicate ids are kept.
        DynamicObjectCollection wfBills = getObj().getDynamicObjectCollection("writeoffbillentry");
        for (DynamicObject wfBill : wfBills) {
            DynamicObject mapping = wfBill.getDynamicObject("wfmapping");
            if (mapping != null) {
                mappingIds.add((Long) mapping.getPkValue());
            }
        }
        return mappingIds;
    }

    public WriteOffBillConfig getBillConf(String billAlias) {
        // Returns the first row in seq order whose alias equals billAlias, or null.
        return billConfigs.stream().filter(n -> n.getBillAlias().equals(billAlias)).findFirst().orElse(null);
    }

    public String getWriteoffType() {
        return getObj().getString("writeofftype");
    }

    @Deprecated
    public boolean isFeeShare() {
        return getObj().getBoolean("isfeeshare");
    }


    public String getWfseq() {
        return wfseq;
    }

    public void setWfseq(String wfseq) {
        this.wfseq = wfseq;
    }

    public Map<String, Object> getWfExtParams() {
        return wfExtParams;
    }

    @SdkDeprecated
    public void setWfExtParams(Map<String, Object> wfExtParams) {
        this.wfExtParams = wfExtParams;
    }

    public boolean isMergeAutoBill() {
        return isMergeAutoBill;
    }

    public void setMergeAutoBill(boolean isMergeAutoBill) {
        this.isMergeAutoBill = isMergeAutoBill;
    }

    public String getType() {
        // Reads the same writeofftype field as getWriteoffType.
        return getObj().getString("writeofftype");
    }

    public String getTypeName() {
        // Reads the same name field as getName.
        return getObj().getString("name");
    }

    //是否红蓝对冲核销
    public boolean isRBWriteOff() {
        // A type counts as red-blue offset only with exactly two bill rows whose writeoffbilltype
        // numbers are equal. Any exception while reading, such as a missing bill type reference,
        // is logged and treated as false.
        try {
            List<WriteOffBillConfig> billConfigs = getBillConfigs();
            if (billConfigs.size() != 2) {
                return false;
            }
            return StringUtils.equals(billConfigs.get(0).getBillType(), billConfigs.get(1).getBillType());
        } catch (Exception e) {
            LogFactory.getLog(getClass()).error("WriteOffTypeCheckRB erro:", e);
            return false;
        }
    }

}
