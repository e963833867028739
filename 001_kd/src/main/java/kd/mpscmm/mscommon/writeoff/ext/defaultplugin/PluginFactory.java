/*
 * Builds the write-off, check and end write-back plugin proxies for one write-off type. Each
 * method creates a fresh DefaultWfPlugin for the type id and obtains the proxy from the standard
 * plugin factory. It then injects this factory's execution context, plus the type config and
 * extension parameters, into every proxy plugin extending AbstractWriteOffExtPlugin. Finally it
 * wraps the proxy together with the type id.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin;

import java.util.List;
import java.util.Map;

import kd.bos.extplugin.PluginProxy;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.CheckPluginProxy;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.WfEndWriteBackPluginProxy;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.WriteOffPluginProxy;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWfEndWriteBackPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

/**
 * 核销插件代理工厂：每个代理以该核销类型的默认插件开头，其后是扩展点登记的插件；
 * 代理中继承 AbstractWriteOffExtPlugin 的插件得到本工厂的执行上下文、核销类型配置和扩展参数。
 */
public class PluginFactory {

    /**
     * 本次核销的执行上下文，不在核销执行中时为null
     */
    private final WriteOffExecuteContext executeContext;

    public PluginFactory(WriteOffExecuteContext executeContext) {
        this.executeContext = executeContext;
    }

    public WriteOffPluginProxy createWriteOffPluginProxy(WriteOffTypeConfig typeConfig) {
        // A null mode is passed on unchanged to the default plugin.
        return createWriteOffPluginProxy(typeConfig, null);
    }

    /**
     * @param wfMode 核销模式，传给标准核销插件
     */
    public WriteOffPluginProxy createWriteOffPluginProxy(WriteOffTypeConfig typeConfig, String wfMode) {
        DefaultWfPlugin defaultPlugin = new DefaultWfPlugin(typeConfig.getId(), wfMode);
        PluginProxy<IWriteOffPlugin> proxy = DefaultStandardPluginFactory.getWriteOffPluginProxy(defaultPlugin);
        // Injection runs before the proxy is returned, so its plugins hold the context, config and
        // parameters before any hook is called through it.
        inject(proxy.getPlugins(), typeConfig, typeConfig.getWfExtParams());
        // The wrapper keeps the type id alongside the framework proxy.
        return new WriteOffPluginProxy(typeConfig.getId(), proxy);
    }

    public CheckPluginProxy createCheckPluignProxy(WriteOffTypeConfig typeConfig) {
        // Check proxies use no write-off mode.
        DefaultWfPlugin defaultPlugin = new DefaultWfPlugin(typeConfig.getId());
        PluginProxy<IWriteOffCheckPlugin> proxy = DefaultStandardPluginFactory.getWriteOffCheckPluginProxy(defaultPlugin);
        inject(proxy.getPlugins(), typeConfig, typeConfig.getWfExtParams());
        return new CheckPluginProxy(typeConfig.getId(), proxy);
    }

    public WfEndWriteBackPluginProxy createWfEndWriteBackPluginProxy(Long typeId, Map<String, Object> wfExtParams) {
        DefaultWfPlugin defaultPlugin = new DefaultWfPlugin(typeId);
        PluginProxy<IWfEndWriteBackPlugin> proxy = DefaultStandardPluginFactory.getWfEndWriteBackPluginProxy(defaultPlugin);
        // Only a type id and parameters are available here, so end write-back plugins get a null
        // type config.
        inject(proxy.getPlugins(), null, wfExtParams);
        return new WfEndWriteBackPluginProxy(typeId, proxy);
    }

    private void inject(List<?> plugins, WriteOffTypeConfig typeConfig, Map<String, Object> wfExtParams) {
        for (Object plugin : plugins) {
            if (plugin instanceof AbstractWriteOffExtPlugin) {
                AbstractWriteOffExtPlugin extPlugin = (AbstractWriteOffExtPlugin) plugin;
                // Every plugin receives the same context, config and map references.
                extPlugin.setExecuteContext(executeContext);
                extPlugin.setTypeConfig(typeConfig);
                extPlugin.setWfExtParams(wfExtParams);
            }
        }
    }
}
