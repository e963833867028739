package kd.mpscmm.mscommon.feeshare.ext.defaultplugin.proxy;

import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;

/**
 * 分摊记录校验插件代理：只执行适用本分摊类型的插件；任一插件不通过即不通过，其后的插件不再执行
 */
public class CheckPluginProxy {

    private static final Log logger = LogFactory.getLog(CheckPluginProxy.class);

    private final Long typeId;

    private final PluginProxy<IWriteOffCheckPlugin> pluginProxy;

    public CheckPluginProxy(Long typeId, PluginProxy<IWriteOffCheckPlugin> pluginProxy) {
        this.typeId = typeId;
        this.pluginProxy = pluginProxy;
    }

    private boolean all(String method, Predicate<IWriteOffCheckPlugin> call) {
        for (IWriteOffCheckPlugin plugin : pluginProxy.getPlugins()) {
            if (!CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeId)) {
                continue;
            }
            logger.info("执行分摊扩展点" + method + "插件：" + plugin.getClass().getSimpleName());
            if (!call.test(plugin)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 单条记录校验，插件可抛出异常
     */
    public boolean check(DynamicObject record) {
        return all("check", plugin -> plugin.check(record));
    }

    /**
     * 单条记录校验，不抛出业务异常
     */
    public boolean checkWithoutException(DynamicObject record) {
        return all("checkWithoutException", plugin -> plugin.checkWithoutException(record));
    }
}
