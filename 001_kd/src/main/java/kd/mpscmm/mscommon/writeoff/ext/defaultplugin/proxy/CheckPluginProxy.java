/*
 * Runs the check plugins that apply to one write-off type and folds their boolean answers into
 * one. Each public check method hands its own call to all. That method walks the plugins in the
 * order getPlugins returns them, skips those whose type ids lack typeId, logs the rest and stops
 * at the first false.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy;

import java.util.List;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;

/**
 * 核销校验插件代理：默认插件（标准校验插件）在前，扩展点 SCMC_WRITEOFF_CHECK 的插件在后，
 * 只执行核销类型id包含本类型的插件；任一插件不通过即不通过，其后的插件不再执行。
 */
public class CheckPluginProxy {

    private static final Log logger = LogFactory.getLog(CheckPluginProxy.class);

    private final Long typeId;

    private final PluginProxy<IWriteOffCheckPlugin> pluginProxy;

    public CheckPluginProxy(Long typeId, PluginProxy<IWriteOffCheckPlugin> pluginProxy) {
        this.typeId = typeId;
        this.pluginProxy = pluginProxy;
    }

    /**
     * With no applicable plugin the result is true. Once a plugin returns false, later plugins are
     * not called, so their side effects and exceptions never happen.
     */
    private boolean all(String method, Predicate<IWriteOffCheckPlugin> call) {
        for (IWriteOffCheckPlugin plugin : pluginProxy.getPlugins()) {
            if (!CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeId)) {
                continue;
            }
            logger.info("执行核销扩展点" + method + "插件：" + plugin.getClass().getSimpleName());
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

    /**
     * 整批记录校验
     */
    public boolean batchCheck(List<DynamicObject> records) {
        return all("batchCheck", plugin -> plugin.batchCheck(records));
    }
}
