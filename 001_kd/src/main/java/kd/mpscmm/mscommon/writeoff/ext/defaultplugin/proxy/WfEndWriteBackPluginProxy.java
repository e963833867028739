/*
 * Decides whether end-of-back-write plugins should run for one write-off type after a database
 * route has been written back, and runs them. Both public methods pick plugins through serves. The
 * default plugin counts whenever it holds any end write-back plugins, whatever its type ids. Any
 * other plugin counts when its type ids contain typeId.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.DefaultWfPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWfEndWriteBackPlugin;

/**
 * 核销结束反写插件代理：默认插件（标准结束反写插件）在前，扩展点 SCMC_WRITEOFF_END_BACK 的插件在后，
 * 只执行核销类型id包含本类型的插件。
 */
public class WfEndWriteBackPluginProxy {

    private static final Log logger = LogFactory.getLog(WfEndWriteBackPluginProxy.class);

    private final Long typeId;

    private final PluginProxy<IWfEndWriteBackPlugin> pluginProxy;

    public WfEndWriteBackPluginProxy(Long typeId, PluginProxy<IWfEndWriteBackPlugin> pluginProxy) {
        this.typeId = typeId;
        this.pluginProxy = pluginProxy;
    }

    private boolean serves(IWfEndWriteBackPlugin plugin) {
        if (plugin instanceof DefaultWfPlugin) {
            return !((DefaultWfPlugin) plugin).getEndWriteBackPlugins().isEmpty();
        }
        return CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeId);
    }

    /**
     * 反写该路由的单据后是否有结束反写插件要执行；插件自己按路由决定做什么，所以只看本类型有无插件
     *
     * @param dbRouteKey 反写单据所在的数据库路由
     */
    public boolean isEndWriteBack(String dbRouteKey) {
        // Returns at the first serving plugin, so only that one is logged; the route key appears
        // only in the log text.
        for (IWfEndWriteBackPlugin plugin : pluginProxy.getPlugins()) {
            if (serves(plugin)) {
                logger.info("路由" + dbRouteKey + "反写后执行结束反写插件：" + plugin.getClass().getSimpleName());
                return true;
            }
        }
        return false;
    }

    /**
     * 执行适用本类型的结束反写插件
     */
    public void endWriteBack(String dbRouteKey, List<DynamicObject> records) {
        // Unlike the check proxy, this does not stop early: every serving plugin runs, in
        // getPlugins order, with the same route and record list.
        for (IWfEndWriteBackPlugin plugin : pluginProxy.getPlugins()) {
            if (serves(plugin)) {
                plugin.endWriteBack(dbRouteKey, records);
            }
        }
    }
}
