/*
 * Base for extension plugins that need the running fee-share context. It keeps the execute
 * context, the type config and the share mode in plain fields, which PluginFactory fills in before
 * it hands out a proxy. Until then, or when the factory holds no context, the getters return null.
 * The type config is set through setFstConfig and read through getFsTypeConfig.
 */
package kd.mpscmm.mscommon.feeshare.ext.defaultplugin;

import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.FeeShareExecuteContext;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;

/**
 * 分摊扩展插件基类：持有本次分摊的执行上下文、分摊类型配置和分摊方式。
 * 插件工厂建代理时、KDTX调用插件前注入；不在分摊执行中时上下文为null
 */
public abstract class AbstractFeeShareExtPlugin implements IKdtxWfPlugin {

    private FeeShareExecuteContext executeContext;

    private FeeShareTypeConfig fsTypeConfig;

    private String wfMode;

    public FeeShareExecuteContext getExecuteContext() {
        return executeContext;
    }

    public void setExecuteContext(FeeShareExecuteContext executeContext) {
        this.executeContext = executeContext;
    }

    public FeeShareTypeConfig getFsTypeConfig() {
        return fsTypeConfig;
    }

    public void setFstConfig(FeeShareTypeConfig fsTypeConfig) {
        this.fsTypeConfig = fsTypeConfig;
    }

    /**
     * 分摊方式：1 流程，2 手工，3 手工自动；未知时为null
     */
    public String getWfMode() {
        return wfMode;
    }

    public void setWfMode(String wfMode) {
        this.wfMode = wfMode;
    }
}
