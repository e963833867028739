/*
 * Builds one unsaved record bill for a group of write-off queues. generate creates the bill with
 * id, type, creator, creation time and the generated-bill detail, takes each queue's objects
 * through peekAll, and passes them to the subclass layout. Subclasses lay out rows, register
 * mappings and call setEntryColumns and setBillHeadMappingColumns. Those calls, like
 * isAmountTemplate, read the fields that generate sets, so generate must run first.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.record.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.formula.FormulaEngine;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.manager.BillFieldInfoManager;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffConfigManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.RecordColumnConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.RecordMappingConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WriteOffRecordMapper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.helper.ConditionHelper;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 核销记录生成策略：按记录模板（左右、上下、主辅）把一组核销队列写成一张核销记录，
 * 再按各核销单据的记录字段映射给记录赋值。
 */
public abstract class AbstractWFRecordStrategy {

    /**
     * 按金额记录的模板，核销数量写在金额字段
     */
    private static final String UP_DOWN_AMOUNT_TEMPLATE = "msmod_updownamounttpl";
    /**
     * Any template number other than these two records quantities instead of amounts.
     */
    private static final String LEFT_RIGHT_AMOUNT_TEMPLATE = "msmod_leftrtamounttpl";

    /**
     * Set by generate; null until then, so the helper methods fail if called earlier.
     */
    private WriteOffTypeConfig typeConfig;

    private WriteOffConfigManager configManager;

    private BillFieldInfoManager fieldInfoManager;

    /**
     * 记录模板对应的生成策略
     *
     * @param templateType 记录模板类型
     * @return 生成策略，模板类型为空时为null
     */
    public static AbstractWFRecordStrategy create(WriteoffTemplateTypeEnum templateType) {
        if (templateType == null) {
            return null;
        }
        switch (templateType) {
            case TEMPLATE_LEFT_RIGHT:
                return new WFLeftRightRecordStrategy();
            case TEMPLATE_MAIN_ASSIST:
                return new WFMainAssistRecordStrategy();
            // Covers every enum constant other than the two above, the up-down template included.
            default:
                return new WFUpDownRecordStrategy();
        }
    }

    /**
     * 生成一张核销记录（未保存，已有主键）
     *
     * @param typeConfig 核销类型配置
     * @param configManager 配置管理器，取记录字段映射
     * @param fieldInfoManager 核销单据的字段管理器，把普通核销对象上的基础资料ID转为基础资料对象
     * @param writeOffQueues 核销队列，第一个为主队列
     * @param wbDetail 自动生成单据的反写详情（JSON），无生成单据时为null
     * @return 记录及核销对象映射
     */
    public WriteOffRecordMapper generate(WriteOffTypeConfig typeConfig, WriteOffConfigManager configManager, BillFieldInfoManager fieldInfoManager,
                                         List<IWriteOffQueue> writeOffQueues, String wbDetail) {
        this.typeConfig = typeConfig;
        this.configManager = configManager;
        this.fieldInfoManager = fieldInfoManager;
        DynamicObject recordBill = BusinessDataServiceHelper.newDynamicObject(typeConfig.getRecordNum());
        // Gives the record a primary key before saving, which KDTX params and write-back detail
        // depend on.
        DynamicObjectUtil.setBillId(recordBill);
        recordBill.set("writeofftypeid", typeConfig.getId());
        recordBill.set("createtime", new Date());
        recordBill.set("creator", BusinessDataServiceHelper.loadSingleFromCache(RequestContext.get().getCurrUserId(), "bos_user"));
        // Main-assist write-back later merges its detail into this same field.
        recordBill.set("headwfinfo_tag", wbDetail);
        List<List<WriteOffObjectBase>> queues = new ArrayList<>(writeOffQueues.size());
        for (IWriteOffQueue writeOffQueue : writeOffQueues) {
            // Queue order is kept, so the first list is always the main queue.
            queues.add(writeOffQueue.peekAll());
        }
        return generateRecordEntries(typeConfig.getRecordEntryType(), recordBill, queues);
    }

    /**
     * 生成记录的分录（主辅模板还有单据头的主单），并登记核销对象映射
     */
    abstract WriteOffRecordMapper generateRecordEntries(String recordBillEntryType, DynamicObject recordBill,
                                                        List<List<WriteOffObjectBase>> writeOffQueues);

    /**
     * 是否按金额记录
     */
    boolean isAmountTemplate() {
        String templateNum = typeConfig.getWfRecordTemplateNum();
        return UP_DOWN_AMOUNT_TEMPLATE.equals(templateNum) || LEFT_RIGHT_AMOUNT_TEMPLATE.equals(templateNum);
    }

    /**
     * 按核销对象所在单据的记录字段映射，给记录分录行赋值
     */
    void setEntryColumns(WriteOffObjectBase writeOffObject, DynamicObject recordEntry) {
        // A bill without a mapping config leaves the row untouched.
        RecordMappingConfig mappingConfig = getMappingConfig(writeOffObject);
        if (mappingConfig == null) {
            return;
        }
        for (RecordColumnConfig columnConfig : mappingConfig.getRecordEntryColumnConfigs()) {
            // Each configured column overwrites any value the row already holds.
            recordEntry.set(columnConfig.getSimpleTargetColumn(), getColumnValue(columnConfig, writeOffObject));
        }
    }

    /**
     * 按核销对象所在单据的记录字段映射，给记录单据头赋值；每个核销对象都赋一次，后赋的覆盖先赋的
     */
    void setBillHeadMappingColumns(WriteOffObjectBase writeOffObject, DynamicObject recordBill) {
        RecordMappingConfig mappingConfig = getMappingConfig(writeOffObject);
        if (mappingConfig == null) {
            return;
        }
        for (RecordColumnConfig columnConfig : mappingConfig.getRecordHeadColumnConfigs()) {
            recordBill.set(columnConfig.getSimpleTargetColumn(), getColumnValue(columnConfig, writeOffObject));
        }
    }

    private RecordMappingConfig getMappingConfig(WriteOffObjectBase writeOffObject) {
        // Missing bill config or missing mapping id both yield null, which means no mapping.
        WriteOffBillConfig billConfig = typeConfig.getBillConfigsById((Long) writeOffObject.getWfBillEntity().getPkValue());
        Long mappingId = billConfig == null ? null : billConfig.getWfMappingId();
        return mappingId == null ? null : configManager.getMappingConfigById(mappingId);
    }

    /**
     * 映射取值：公式按核销对象所在行计算，否则取源单字段（普通核销对象上的基础资料ID转为基础资料对象）
     */
    private Object getColumnValue(RecordColumnConfig columnConfig, WriteOffObjectBase writeOffObject) {
        if (RecordColumnConfig.FORMULA.equals(columnConfig.getSelectValue())) {
            // The formula's declared parameters are read from the write-off object before
            // evaluation.
            Map<String, Object> values = ConditionHelper.getValueFromWriteOffObjectBase(columnConfig.getFunctionParam(), writeOffObject);
            return FormulaEngine.execExcelFormula(columnConfig.getExpression(), values);
        }
        // Without a formula the source column is read, and the field manager resolves basic-data
        // ids to objects.
        return fieldInfoManager.getObjWithTransDO(writeOffObject, columnConfig.getSimpleSourceColumn());
    }
}
