/*
 * Base class carrying the shared write-off execution context, type configuration and extension
 * parameters for a plugin. These are set from outside through setters and copied onward with
 * passOn. They are plain references, so every plugin given them sees the same context and
 * parameter map objects.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin;

import java.util.Map;

import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;

/**
 * 核销扩展插件基类：持有本次核销的执行上下文、核销类型配置和扩展参数。
 * 插件工厂建代理时、KDTX服务调用插件前注入；未在核销执行中（如静态调用）时上下文为null。
 */
public abstract class AbstractWriteOffExtPlugin {

    private WriteOffExecuteContext executeContext;

    private WriteOffTypeConfig typeConfig;

    private Map<String, Object> wfExtParams;

    public WriteOffExecuteContext getExecuteContext() {
        return executeContext;
    }

    public void setExecuteContext(WriteOffExecuteContext executeContext) {
        this.executeContext = executeContext;
    }

    public WriteOffTypeConfig getTypeConfig() {
        return typeConfig;
    }

    public void setTypeConfig(WriteOffTypeConfig typeConfig) {
        this.typeConfig = typeConfig;
    }

    /**
     * 核销类型的扩展参数
     */
    public Map<String, Object> getWfExtParams() {
        return wfExtParams;
    }

    public void setWfExtParams(Map<String, Object> wfExtParams) {
        this.wfExtParams = wfExtParams;
    }

    /**
     * 把本插件的上下文、配置和扩展参数交给另一个扩展插件；其他插件不受影响
     */
    protected void passOn(Object plugin) {
        // Plugins not extending this class are ignored. The copy happens at call time, so later
        // setter calls on this plugin do not reach plugins already passed on.
        if (plugin instanceof AbstractWriteOffExtPlugin) {
            AbstractWriteOffExtPlugin extPlugin = (AbstractWriteOffExtPlugin) plugin;
            extPlugin.setExecuteContext(executeContext);
            extPlugin.setTypeConfig(typeConfig);
            extPlugin.setWfExtParams(wfExtParams);
        }
    }
}
