/*
 * Builds a fee-share type's configuration from a msmod_writeofftype record: the record bill's
 * number, its record template, and one FeeShareBillConfig per bill row in entry order. Lookups
 * over the bill rows are linear searches returning the first match or null. When several rows
 * share an id, alias or side, the earliest row wins.
 */
package kd.mpscmm.mscommon.feeshare.business.config.vo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.AbstractObjMappingConfig;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffRecordHelper;

/**
 * 分摊类型配置（msmod_writeofftype，类型 B）：分摊记录单、主方（费用单）与辅方（被分摊单据）的单据行
 */
public class FeeShareTypeConfig extends AbstractObjMappingConfig {

    private String recordNum;

    private WriteoffTemplateTypeEnum wfRecordTemplateEnum;

    private final List<FeeShareBillConfig> billConfigs = new ArrayList<>(4);

    /**
     * 分摊扩展属性
     */
    private final Map<String, Object> wfExtParams = new HashMap<>(16);

    public static FeeShareTypeConfig buildById(Long typeId) {
        // build dereferences the record at once, so the id must exist in the cache.
        return build(BusinessDataServiceHelper.loadSingleFromCache(typeId, "msmod_writeofftype"));
    }

    public static FeeShareTypeConfig build(DynamicObject feeShareTypeObj) {
        FeeShareTypeConfig config = new FeeShareTypeConfig(feeShareTypeObj);
        DynamicObject recordBill = feeShareTypeObj.getDynamicObject("writeoffrecordbill");
        // Without a record bill, recordNum and the template both stay null.
        if (recordBill != null) {
            config.recordNum = recordBill.getString("number");
            config.wfRecordTemplateEnum = WriteOffRecordHelper.getWfTemplateTypeByChildEntity(config.recordNum);
        }
        for (DynamicObject billRow : feeShareTypeObj.getDynamicObjectCollection("writeoffbillentry")) {
            // Building each bill row also builds every field row beneath it, eagerly.
            config.billConfigs.add(FeeShareBillConfig.build(billRow));
        }
        return config;
    }

    private FeeShareTypeConfig(DynamicObject obj) {
        super(obj);
    }

    public Long getId() {
        // The pk is cast to Long.
        return (Long) getObjId();
    }

    public String getName() {
        return getObj().getString("name");
    }

    /**
     * 分摊记录单标识，未配置时为null
     */
    public String getRecordNum() {
        return recordNum;
    }

    /**
     * 分摊记录的分录
     */
    public String getRecordEntryType() {
        // A fixed entry key, not read from the record.
        return "entry";
    }

    /**
     * 分摊记录单继承的记录模板
     */
    public WriteoffTemplateTypeEnum getWfRecordTemplateEnum() {
        return wfRecordTemplateEnum;
    }

    public Map<String, Object> getWfExtParams() {
        // Returns the live map, which starts empty and is never filled here.
        return wfExtParams;
    }

    /**
     * 按单据行id取单据配置，没有时为null
     */
    public FeeShareBillConfig getBillConfigsById(Long billRowId) {
        // Compares each row's id with equals, one row at a time.
        return billConfigs.stream().filter(n -> n.getObjId().equals(billRowId)).findFirst().orElse(null);
    }

    /**
     * 按单据别名取单据配置，没有时为null
     */
    public FeeShareBillConfig getBillConf(String billAlias) {
        // Each row's alias key is computed again on every call.
        return billConfigs.stream().filter(n -> n.getBillAlias().equals(billAlias)).findFirst().orElse(null);
    }

    /**
     * 主方（费用单）：第一个主分摊单据行，没有时为null
     */
    public FeeShareBillConfig getMainShareConfig() {
        return billConfigs.stream().filter(n -> !n.isShareAssist()).findFirst().orElse(null);
    }

    /**
     * 辅方（被分摊单据）：第一个非主分摊单据行，没有时为null
     */
    public FeeShareBillConfig getAssistShareConfig() {
        return billConfigs.stream().filter(FeeShareBillConfig::isShareAssist).findFirst().orElse(null);
    }
}
