/*
 * Builds check and write-off plugin proxies for one fee-share type. Before wrapping them, it
 * injects its execute context, the type config and the share mode into each listed plugin that
 * extends AbstractFeeShareExtPlugin. One factory holds one context, so every proxy it creates
 * shares that context. Plugins of other classes pass through untouched.
 */
package kd.mpscmm.mscommon.feeshare.ext.defaultplugin;

import java.util.List;

import kd.bos.extplugin.PluginProxy;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.FeeShareExecuteContext;
import kd.mpscmm.mscommon.feeshare.ext.defaultplugin.proxy.CheckPluginProxy;
import kd.mpscmm.mscommon.feeshare.ext.defaultplugin.proxy.FeeSharePluginProxy;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

/**
 * 分摊插件代理工厂：代理中继承 AbstractFeeShareExtPlugin 的插件得到本工厂的执行上下文、分摊类型配置和分摊方式
 */
public class PluginFactory {

    /**
     * 本次分摊的执行上下文，不在分摊执行中时为null
     */
    private final FeeShareExecuteContext executeContext;

    public PluginFactory(FeeShareExecuteContext executeContext) {
        this.executeContext = executeContext;
    }

    public CheckPluginProxy createCheckPluignProxy(FeeShareTypeConfig typeConfig) {
        PluginProxy<IWriteOffCheckPlugin> proxy = DefaultStandardPluginFactory.getWriteOffCheckPluginProxy(null);
        // The check proxy always injects a null share mode, so check plugins get null from
        // getWfMode().
        inject(proxy.getPlugins(), typeConfig, null);
        return new CheckPluginProxy(typeConfig.getId(), proxy);
    }

    public FeeSharePluginProxy createWriteOffPluginProxy(FeeShareTypeConfig typeConfig) {
        // No share mode is given, so injected plugins get null from getWfMode().
        return createWriteOffPluginProxy(typeConfig, null);
    }

    /**
     * @param wfMode 分摊方式，交给分摊扩展插件
     */
    public FeeSharePluginProxy createWriteOffPluginProxy(FeeShareTypeConfig typeConfig, String wfMode) {
        PluginProxy<IWriteOffPlugin> proxy = DefaultStandardPluginFactory.getWriteOffPluginProxy(null);
        inject(proxy.getPlugins(), typeConfig, wfMode);
        return new FeeSharePluginProxy(typeConfig.getId(), proxy);
    }

    private void inject(List<?> plugins, FeeShareTypeConfig typeConfig, String wfMode) {
        for (Object plugin : plugins) {
            // Plugins of other types have no setters to receive the context and are skipped.
            if (plugin instanceof AbstractFeeShareExtPlugin) {
                AbstractFeeShareExtPlugin extPlugin = (AbstractFeeShareExtPlugin) plugin;
                extPlugin.setExecuteContext(executeContext);
                extPlugin.setFstConfig(typeConfig);
                extPlugin.setWfMode(wfMode);
            }
        }
    }
}
