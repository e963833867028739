/*
 * Holds the state that one fee-share run shares across all its share types: the request parameter,
 * a config manager and a plug-in factory both created with this context, business parameters
 * loaded lazily, and one execution log per share type id. The request parameter's class decides
 * whether the run counts as flow or manual.
 */
package kd.mpscmm.mscommon.feeshare.business.engine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.mpscmm.mscommon.feeshare.business.config.manager.FeeShareConfigManager;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareLogInfo;
import kd.mpscmm.mscommon.feeshare.business.engine.param.IFeeShareReqParam;
import kd.mpscmm.mscommon.feeshare.business.engine.param.impl.AbstractManualReqParam;
import kd.mpscmm.mscommon.feeshare.business.engine.param.impl.FlowFeeShareReqParam;
import kd.mpscmm.mscommon.feeshare.ext.defaultplugin.PluginFactory;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;

/**
 * 一次分摊执行的上下文：请求参数、配置缓存、业务参数、各分摊类型的执行日志和插件工厂
 */
public class FeeShareExecuteContext {

    private final IFeeShareReqParam reqParam;

    private final FeeShareConfigManager configManager = new FeeShareConfigManager(this);

    private final PluginFactory pluginFactory = new PluginFactory(this);

    /**
     * A LinkedHashMap keeps the logs in the order their types were first requested, and
     * getWriteOffLogs returns them in that order.
     */
    private final Map<Long, FeeShareLogInfo> writeOffLogs = new LinkedHashMap<>(8);

    private WriteOffParamManager wfParam;

    public FeeShareExecuteContext(IFeeShareReqParam reqParam) {
        this.reqParam = reqParam;
    }

    public IFeeShareReqParam getReqParam() {
        return reqParam;
    }

    public FeeShareConfigManager getConfigManager() {
        return configManager;
    }

    public PluginFactory getPluginFactory() {
        return pluginFactory;
    }

    /**
     * 业务参数（与核销共用），第一次使用时加载
     */
    public WriteOffParamManager getWfParam() {
        if (wfParam == null) {
            wfParam = WriteOffParamManager.create();
        }
        return wfParam;
    }

    /**
     * 分摊类型的执行日志，首次取时创建，此后同一类型返回同一日志
     */
    public FeeShareLogInfo getWriteOffLogByTypeId(Long typeId) {
        // Because of computeIfAbsent, the engine and each type context resolve to one log object
        // per type. Fields set by the engine and messages recorded during matching therefore land
        // in the same log.
        return writeOffLogs.computeIfAbsent(typeId, id -> new FeeShareLogInfo());
    }

    public List<FeeShareLogInfo> getWriteOffLogs() {
        // Returns a copy, so changes to the returned list do not touch the map.
        return new ArrayList<>(writeOffLogs.values());
    }

    /**
     * 是否流程分摊（单据操作触发）
     */
    public boolean isFlowFeeShare() {
        return reqParam instanceof FlowFeeShareReqParam;
    }

    /**
     * 是否手工分摊（含手工自动分摊）
     */
    public boolean isManualFeeShare() {
        return reqParam instanceof AbstractManualReqParam;
    }
}
