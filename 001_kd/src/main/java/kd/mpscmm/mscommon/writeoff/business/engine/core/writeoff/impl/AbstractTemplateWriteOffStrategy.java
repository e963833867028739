/*
 * Holds the shared template steps for strategy plugins. A type context set from outside gives
 * access to the type configuration, the execute context and record registration. writeOffRecord
 * builds one record from queues and lets the write-off plugin adjust it, and handleRecords filters
 * records through the check plugin and registers those that pass. setTypeContext must be called
 * before any other method, since every accessor reads typeContext.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WriteOffRecordMapper;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.CheckPluginProxy;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffStrategyPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

/**
 * 核销策略模板：持有核销类型上下文，提供按记录模板生成核销记录、校验并登记核销记录的公共步骤，
 * 具体策略只需选出每条记录的核销队列
 */
public abstract class AbstractTemplateWriteOffStrategy implements IWriteOffStrategyPlugin {

    protected static final Log logger = LogFactory.getLog(AbstractTemplateWriteOffStrategy.class);

    private WriteOffTypeContext typeContext;

    /**
     * 执行前由核销单据分派器设置
     */
    public void setTypeContext(WriteOffTypeContext typeContext) {
        this.typeContext = typeContext;
    }

    protected WriteOffTypeConfig getTypeConfig() {
        return typeContext.getTypeConfig();
    }

    /**
     * 核销类型上下文：登记核销记录、自动生成单据和快照
     */
    protected WriteOffTypeContext getSnapShootHolder() {
        return typeContext;
    }

    protected WriteOffExecuteContext getExecuteContext() {
        return typeContext.getExecuteContext();
    }

    /**
     * 由一组核销队列按核销类型的记录模板生成一张核销记录（未登记），生成后交给核销插件（beforeWfRecordGenerate）补充记录
     *
     * @param writeOffQueues 一条记录的核销队列，第一个为主队列
     * @param wbDetail 自动生成单据的反写详情（JSON），无生成单据时为null
     * @param schemeContextConfig 方案上下文
     */
    protected WriteOffRecordMapper writeOffRecord(List<IWriteOffQueue> writeOffQueues, String wbDetail, SchemeContextConfig schemeContextConfig) {
        // Building is delegated to the type context's record manager. The plugin proxy is created
        // on each call with the scheme's write-off mode, so plugins can act differently per mode.
        WriteOffRecordMapper record = typeContext.getRecordManager().buildRecord(writeOffQueues, wbDetail);
        getExecuteContext().getPluginFactory().createWriteOffPluginProxy(getTypeConfig(), schemeContextConfig.getWfMode())
                .beforeWfRecordGenerate(record.getRecordBill(), record.getWriteOffObjects());
        return record;
    }

    /**
     * 校验并登记核销记录：校验插件不通过的记录不登记，通过的记录再整批校验（batchCheck），整批不通过时都不登记；
     * 记录生成后的插件处理在记录保存后执行（WriteOffRecordService）
     */
    protected void handleRecords(SchemeContextConfig schemeContextConfig, List<WriteOffRecordMapper> records) {
        CheckPluginProxy checkProxy = getExecuteContext().getPluginFactory().createCheckPluignProxy(getTypeConfig());
        List<WriteOffRecordMapper> passed = new ArrayList<>(records.size());
        List<DynamicObject> recordBills = new ArrayList<>(records.size());
        for (WriteOffRecordMapper record : records) {
            // Each record is checked on its own first, and a failing record is dropped without
            // affecting the others.
            if (checkProxy.check(record.getRecordBill())) {
                passed.add(record);
                recordBills.add(record.getRecordBill());
            }
        }
        // The batch check sees only records that passed. An empty pass list returns before
        // batchCheck is called, and a failed batch drops every record of this call.
        if (recordBills.isEmpty() || !checkProxy.batchCheck(recordBills)) {
            return;
        }
        // Records are registered in input order, only after both checks have passed.
        passed.forEach(typeContext::addRecordBill);
    }
}
