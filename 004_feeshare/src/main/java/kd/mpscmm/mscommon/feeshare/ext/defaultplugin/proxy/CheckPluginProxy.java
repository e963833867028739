/*
 * Passes the fee-share type id and the check-plugin proxy unchanged to the write-off module's
 * CheckPluginProxy, which holds all the behavior.
 */
package kd.mpscmm.mscommon.feeshare.ext.defaultplugin.proxy;

import kd.bos.extplugin.PluginProxy;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;

/**
 * 分摊记录校验插件代理：与核销的校验插件代理相同，只执行适用本分摊类型的插件；任一插件不通过即不通过
 */
public class CheckPluginProxy extends kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.CheckPluginProxy {

    public CheckPluginProxy(Long typeId, PluginProxy<IWriteOffCheckPlugin> pluginProxy) {
        super(typeId, pluginProxy);
    }
}
