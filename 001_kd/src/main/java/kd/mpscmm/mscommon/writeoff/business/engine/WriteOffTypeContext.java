/*
 * Bundles everything one write-off type needs during a run, and is handed to every step and group
 * executor. The snapshot context is created first and passed, together with the field-info
 * manager, into the record manager. getWriteOffQty reads that same snapshot context, so quantities
 * registered with records are visible to later lookups. Match groups are filled by the caller
 * before the steps run. addRecordBill both stores a record and marks its objects complete, so
 * later groups skip them.
 */
package kd.mpscmm.mscommon.writeoff.business.engine;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.config.manager.BillFieldInfoManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.context.WFSnapshotContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WFRecordManager;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WriteOffRecordMapper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffNLogInfo;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.ManualWriteOffReqParam;
import kd.mpscmm.mscommon.writeoff.common.consts.CommonConst;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffGroupHelper;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.PluginFactory;
import kd.sdk.mpscmm.mscommon.writeoff.params.GeneratorBillWf;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 一个核销类型在一次核销中的上下文：匹配组、快照、核销记录、自动生成单据、匹配标记和扩展参数
 */
public class WriteOffTypeContext {

    private final WriteOffExecuteContext executeContext;

    private final WriteOffTypeConfig typeConfig;

    /**
     * A mutable list exposed directly; the engine adds groups to it before the steps run.
     */
    private final List<WriteOffMatchGroup> matchGroup = new ArrayList<>(16);

    private final WFSnapshotContext snapshotContext;

    private final WFRecordManager recordManager;

    private final AutoBillContext autoBillContext;

    /**
     * 核销单据的字段管理器：构建普通核销对象的查询字段，生成记录时把普通对象上的基础资料ID转为基础资料对象
     */
    private final BillFieldInfoManager billFieldInfoManager = BillFieldInfoManager.create();

    /**
     * 字段管理器是否已登记核销类型各单据的字段
     */
    private boolean billFieldsAdded;

    /**
     * 扩展参数，如执行过的策略插件（executeStrategy、strategyName）
     */
    private final Map<String, Object> custParams = new HashMap<>(8);

    /**
     * 匹配标记：canwriteoff（执行过核销）、ismatch（匹配到对方数据）
     */
    private final Map<String, Object> matchParams = new HashMap<>(8);

    /**
     * 红蓝单一起触发核销时的源单对象：单据别名 -> 对象主键 -> 对象
     */
    private final Map<String, Map<Object, WriteOffObject>> redBlueSrcObjects = new HashMap<>(4);

    private String billTypeKey;

    public WriteOffTypeContext(WriteOffExecuteContext executeContext, WriteOffTypeConfig typeConfig) {
        this.executeContext = executeContext;
        this.typeConfig = typeConfig;
        // The snapshot context must exist before the record manager, which receives it.
        this.snapshotContext = new WFSnapshotContext(typeConfig);
        this.recordManager = new WFRecordManager(typeConfig, executeContext.getConfigManager(), snapshotContext, billFieldInfoManager);
        // Copies the merge flag at construction, so it reflects whatever setMergeAutoBill was
        // applied before this constructor ran.
        this.autoBillContext = new AutoBillContext(typeConfig.isMergeAutoBill());
    }

    public WriteOffExecuteContext getExecuteContext() {
        return executeContext;
    }

    public WriteOffTypeConfig getTypeConfig() {
        return typeConfig;
    }

    public List<WriteOffMatchGroup> getMatchGroup() {
        return matchGroup;
    }

    /**
     * 触发核销的单据类型
     */
    public void setBillTypeKey(String billTypeKey) {
        this.billTypeKey = billTypeKey;
    }

    public WFSnapshotContext getSnapshotContext() {
        return snapshotContext;
    }

    public WFRecordManager getRecordManager() {
        return recordManager;
    }

    /**
     * 单据普通核销对象的查询字段。首次调用时为核销类型中各非自动生成的单据登记字段，同一单据的字段只能一次登记完
     */
    public String getBillSelectFields(WriteOffBillConfig billConfig) {
        // The flag makes later calls skip registration, so a bill config passed later relies on
        // the fields registered in this first pass over all non-auto bills.
        if (!billFieldsAdded) {
            for (WriteOffBillConfig config : typeConfig.getNoAutoBillConfigs()) {
                for (String fieldKey : WriteOffGroupHelper.getSelectFieldKeys(typeConfig, executeContext.getConfigManager(), config)) {
                    billFieldInfoManager.addFullFieldKey(config.getBillType(), fieldKey);
                }
            }
            billFieldsAdded = true;
        }
        return WriteOffGroupHelper.buildSelectFields(billFieldInfoManager, billConfig);
    }

    public AutoBillContext getAutoBillContext() {
        return autoBillContext;
    }

    public Map<String, Object> getCustParams() {
        return custParams;
    }

    public WriteOffNLogInfo getWriteOffLog() {
        // The same instance as the execute context's log for this type ID.
        return executeContext.getWriteOffLogByTypeId(typeConfig.getId());
    }

    public PluginFactory getPluginFactory() {
        return executeContext.getPluginFactory();
    }

    /**
     * 是否手工核销：手工核销不按单据数据刷新核销数量，未生成记录时报错
     */
    public boolean isManualWriteOff() {
        // Manual-auto requests answer false here.
        return executeContext.getReqParam() instanceof ManualWriteOffReqParam;
    }

    public void addMatchParams(String key, Object value) {
        matchParams.put(key, value);
    }

    /**
     * 是否执行过核销（有可核销的匹配组）
     */
    public boolean isWriteOff() {
        // Boolean.TRUE.equals makes an absent or non-Boolean value read as false.
        return Boolean.TRUE.equals(matchParams.get(CommonConst.CAN_WRITEOFF));
    }

    /**
     * 是否匹配到对方数据
     */
    public boolean isMatch() {
        return Boolean.TRUE.equals(matchParams.get(CommonConst.IS_MATCH));
    }

    /**
     * 对象已核销的数量：已保存的快照与本次核销登记的快照数量之和
     */
    public BigDecimal getWriteOffQty(WriteOffObject writeOffObject) {
        return snapshotContext.getWriteOffQty(writeOffObject);
    }

    /**
     * 红蓝单一起触发核销时登记源单对象，匹配对方单据时复用同一对象，避免同一行作为两个对象重复核销
     */
    public void addRedBuleSrcObject(Map<String, Map<Object, WriteOffObject>> billToObjs) {
        // putAll replaces an alias's whole inner map if that alias is registered again; it does
        // not merge PKs.
        redBlueSrcObjects.putAll(billToObjs);
    }

    /**
     * 登记过的源单对象，没有时为null
     */
    public WriteOffObject getRedBlueSrcObject(String billAlias, Object pk) {
        Map<Object, WriteOffObject> objects = redBlueSrcObjects.get(billAlias);
        // Null for an unknown alias or PK, in which case getTargetObjects falls back to a freshly
        // built object.
        return objects == null ? null : objects.get(pk);
    }

    public void addAutoBill(List<GeneratorBillWf> generateBills) {
        autoBillContext.addAutoBill(generateBills);
    }

    public Map<String, DynamicObject> getAutoBillHeadMapping() {
        return autoBillContext.getAutoBillHeadMapping();
    }

    public boolean isMergeAutoBill() {
        return typeConfig.isMergeAutoBill();
    }

    /**
     * 加入策略生成的核销记录，记录管理器同时登记记录中各核销对象本次核销数量的快照。
     * 记录中的对象标记为本次核销完结，之后的匹配组、方案不再核销它们（拆分后留在队列中的余下部分是另一个对象，不受影响）
     */
    public void addRecordBill(WriteOffRecordMapper recordMapper) {
        recordManager.addRecord(recordMapper);
        for (WriteOffObjectBase writeOffObject : recordMapper.getWriteOffObjects()) {
            // findTargets checks this flag through isWfComplete and skips such objects in later
            // groups.
            writeOffObject.setWfComplete(true);
        }
    }
}
