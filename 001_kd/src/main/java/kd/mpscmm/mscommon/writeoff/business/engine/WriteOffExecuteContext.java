/*
 * Holds the state shared by all write-off types of one run. It keeps the request, a config manager
 * and a plugin factory (both constructed with this context), the per-type logs and a
 * bill-to-sequence map. Type contexts reach all of this through getExecuteContext.
 */
package kd.mpscmm.mscommon.writeoff.business.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffConfigManager;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffNLogInfo;
import kd.mpscmm.mscommon.writeoff.business.engine.param.IWriteOffReqParam;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.AbstractManualReqParam;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.FlowWriteOffReqParam;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.PluginFactory;

/**
 * 一次核销执行的上下文：请求参数、配置缓存、执行序号、各核销类型的执行日志和插件工厂
 */
public class WriteOffExecuteContext {

    /**
     * 每个核销类型一份执行日志，按核销类型ID
     */
    private Map<Long, WriteOffNLogInfo> writeOffLogs = new HashMap<>(16);

    private IWriteOffReqParam reqParam;

    /**
     * Field initialisers run before the constructor body, so the manager receives this context
     * before reqParam is assigned.
     */
    private final WriteOffConfigManager configManager = new WriteOffConfigManager(this);

    private final PluginFactory pluginFactory = new PluginFactory(this);

    /**
     * 本次执行的序号表：单据标识#单据id -> 序号，经由同一单据相连的核销记录共用一个序号
     */
    private final Map<String, String> seqMap = new HashMap<>(16);

    /**
     * The no-argument form leaves reqParam null, so isFlowWriteOff and isSingle both return false.
     */
    public WriteOffExecuteContext() {
    }

    public WriteOffExecuteContext(IWriteOffReqParam reqParam) {
        this.reqParam = reqParam;
    }

    /**
     * 核销类型的执行日志，首次取时创建，此后同一类型返回同一日志
     */
    public WriteOffNLogInfo getWriteOffLogByTypeId(Long typeId) {
        // computeIfAbsent guarantees one log per type ID, shared by the engine and by every type
        // context of that type.
        return writeOffLogs.computeIfAbsent(typeId, id -> new WriteOffNLogInfo());
    }

    /**
     * 已建立的全部执行日志
     */
    public List<WriteOffNLogInfo> getWriteOffLogs() {
        // Returns a new list on each call, so adding to it registers nothing; the order follows
        // HashMap iteration, not type order.
        return new ArrayList<>(writeOffLogs.values());
    }

    public IWriteOffReqParam getReqParam() {
        return reqParam;
    }

    public WriteOffConfigManager getConfigManager() {
        return configManager;
    }

    public PluginFactory getPluginFactory() {
        return pluginFactory;
    }

    /**
     * 本次执行的序号表：单据标识#单据id -> 序号
     */
    public Map<String, String> getSeqMap() {
        return seqMap;
    }

    /**
     * 是否流程核销（单据操作触发）
     */
    public boolean isFlowWriteOff() {
        return reqParam instanceof FlowWriteOffReqParam;
    }

    /**
     * 是否单边核销：手工核销时取手工方案设置，流程核销按各方案行的设置，不在这里判断
     */
    public boolean isSingle() {
        // A null request, or one that is not a manual request, answers false without touching a
        // scheme context.
        return reqParam instanceof AbstractManualReqParam && ((AbstractManualReqParam) reqParam).getSchemeContextConfig().isSingle();
    }
}
