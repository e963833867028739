/*
 * Base class for building an unsaved fee-share record. generate creates a bill of the type's
 * record entity, gives it an id and header values, then lets the subclass build the entries and
 * register the mappings. Subclasses call setEntryColumns and setBillHeadMappingColumns to copy
 * values from each object's bill into the record through the bill's record mapping config. Each
 * column is either a source field or a formula. setTypeConfig and setExecuteContext must be called
 * before generate.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.record.impl;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.formula.FormulaEngine;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareBillConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.FeeShareExecuteContext;
import kd.mpscmm.mscommon.feeshare.business.engine.core.record.FeeShareRecordMapper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.RecordColumnConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.RecordMappingConfig;
import kd.mpscmm.mscommon.writeoff.common.helper.ConditionHelper;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;
import kd.sdk.mpscmm.mscommon.feeshare.params.FeeShareObjectBase;

/**
 * 分摊记录生成策略：把一组分摊队列写成一张分摊记录（分摊类型的记录单），再按各单据的记录字段映射给记录赋值
 */
public abstract class AbstractFeeShareRecordStrategy {

    private FeeShareExecuteContext executeContext;

    private FeeShareTypeConfig typeConfig;

    public void setExecuteContext(FeeShareExecuteContext executeContext) {
        this.executeContext = executeContext;
    }

    public void setTypeConfig(FeeShareTypeConfig typeConfig) {
        this.typeConfig = typeConfig;
    }

    protected FeeShareTypeConfig getTypeConfig() {
        return typeConfig;
    }

    /**
     * 生成一张分摊记录（未保存，已有主键）
     *
     * @param feeShareQueues 分摊队列，第一个为主方队列
     * @param wbDetail 单据头的反写详情（JSON），没有时为null
     */
    public FeeShareRecordMapper generate(List<List<FeeShareObjectBase>> feeShareQueues, String wbDetail) {
        DynamicObject recordBill = BusinessDataServiceHelper.newDynamicObject(typeConfig.getRecordNum());
        // Assigning the id here gives the unsaved record a primary key that can be read before it
        // is saved.
        DynamicObjectUtil.setBillId(recordBill);
        recordBill.set("writeofftypeid", typeConfig.getId());
        recordBill.set("createtime", new Date());
        // The creator is the current request user, loaded from cache as a bos_user object.
        recordBill.set("creator", BusinessDataServiceHelper.loadSingleFromCache(RequestContext.get().getCurrUserId(), "bos_user"));
        // wbDetail is stored as given, including null.
        recordBill.set("headwfinfo_tag", wbDetail);
        FeeShareRecordMapper recordMapper = generateRecordEntries(typeConfig.getRecordEntryType(), recordBill, feeShareQueues);
        // The bill is attached only after the subclass returns its mapper, so
        // generateRecordEntries cannot read it from the mapper.
        recordMapper.setRecordBill(recordBill);
        return recordMapper;
    }

    /**
     * 生成记录的分录，并登记分摊对象映射
     */
    abstract FeeShareRecordMapper generateRecordEntries(String recordBillEntryType, DynamicObject recordBill,
                                                       List<List<FeeShareObjectBase>> feeShareQueues);

    /**
     * 按分摊对象所在单据的记录字段映射，给记录分录行赋值
     */
    void setEntryColumns(FeeShareObjectBase feeShareObject, DynamicObject recordEntry) {
        RecordMappingConfig mappingConfig = getMappingConfig(feeShareObject);
        if (mappingConfig == null) {
            return;
        }
        for (RecordColumnConfig columnConfig : mappingConfig.getRecordEntryColumnConfigs()) {
            recordEntry.set(columnConfig.getSimpleTargetColumn(), getColumnValue(columnConfig, feeShareObject));
        }
    }

    /**
     * 按分摊对象所在单据的记录字段映射，给记录单据头赋值；每个分摊对象都赋一次，后赋的覆盖先赋的
     */
    void setBillHeadMappingColumns(FeeShareObjectBase feeShareObject, DynamicObject recordBill) {
        RecordMappingConfig mappingConfig = getMappingConfig(feeShareObject);
        if (mappingConfig == null) {
            return;
        }
        for (RecordColumnConfig columnConfig : mappingConfig.getRecordHeadColumnConfigs()) {
            recordBill.set(columnConfig.getSimpleTargetColumn(), getColumnValue(columnConfig, feeShareObject));
        }
    }

    private RecordMappingConfig getMappingConfig(FeeShareObjectBase feeShareObject) {
        // Returns null when the type has no config for the object's bill or when that config has
        // no mapping id. Both callers then leave the record unchanged.
        FeeShareBillConfig billConfig = typeConfig.getBillConfigsById((Long) feeShareObject.getWfBillEntity().getPkValue());
        Long mappingId = billConfig == null ? null : billConfig.getWfMappingId();
        return mappingId == null ? null : executeContext.getConfigManager().getRecordMappingConfig(mappingId);
    }

    /**
     * 映射取值：公式按分摊对象所在行计算，否则取单据字段
     */
    private static Object getColumnValue(RecordColumnConfig columnConfig, FeeShareObjectBase feeShareObject) {
        // Formula columns gather the values of the function parameters from the object and
        // evaluate the expression with the Excel formula engine. Any other select value reads the
        // simple source column from the object.
        if (RecordColumnConfig.FORMULA.equals(columnConfig.getSelectValue())) {
            Map<String, Object> values = ConditionHelper.getValueFromWriteOffObjectBase(columnConfig.getFunctionParam(), feeShareObject);
            return FormulaEngine.execExcelFormula(columnConfig.getExpression(), values);
        }
        return feeShareObject.getValue(columnConfig.getSimpleSourceColumn());
    }
}
