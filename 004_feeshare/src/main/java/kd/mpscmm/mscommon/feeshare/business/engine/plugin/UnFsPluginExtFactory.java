/*
 * Picks plugins from the shared un-write-off extension points, keeping only those whose declared
 * type ids contain the current fee-share type. It then either runs them as checks or returns them.
 * Each call builds the plugin list again from a new PluginProxy, so nothing is cached between
 * calls.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.lang.EngineLang;
import kd.mpscmm.mscommon.writeoff.common.helper.KDTXHelper;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IKdtxUnWfPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffCheckPlugin;

/**
 * 反分摊插件工厂：分摊与核销共用反核销的扩展点，只执行适用该分摊类型的插件
 */
public class UnFsPluginExtFactory {

    /**
     * 反分摊检查：分摊记录不能处在未完成的最终一致性事务中；校验插件整批检查（插件不通过时抛出异常），
     * 再逐条检查，任一条不通过时报反核销校验失败
     *
     * @param isCa 是否冲销
     */
    public void batchCheck(List<DynamicObject> records, FeeShareTypeConfig typeConfig, boolean isCa) {
        // Runs first, even for an empty list, before any plugin is asked.
        KDTXHelper.validateKDTX(records);
        List<IUnWriteOffCheckPlugin> plugins = new ArrayList<>(4);
        for (IUnWriteOffCheckPlugin plugin : PluginProxy.create(IUnWriteOffCheckPlugin.class, "SCMC_UNWRITEOFF_CHECK").getPlugins()) {
            if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeConfig.getId())) {
                plugins.add(plugin);
            }
        }
        // The batch check runs for every selected plugin before the per-record loop starts. In
        // that loop, the first false result stops everything with a KDBizException.
        for (IUnWriteOffCheckPlugin plugin : plugins) {
            plugin.check(records);
        }
        for (DynamicObject record : records) {
            for (IUnWriteOffCheckPlugin plugin : plugins) {
                if (!plugin.check(record)) {
                    throw new KDBizException(EngineLang.unWriteOffFail());
                }
            }
        }
    }

    /**
     * 适用该分摊类型的反分摊最终一致性插件
     */
    public List<IKdtxUnWfPlugin> kdtxBackWfPlugin(Long typeId) {
        // A new list is built on each call, so callers may add or remove plugins without affecting
        // later calls.
        List<IKdtxUnWfPlugin> plugins = new ArrayList<>(4);
        for (IKdtxUnWfPlugin plugin : PluginProxy.create(IKdtxUnWfPlugin.class, "SCMC_UNWRITEOFF_KDTX").getPlugins()) {
            if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeId)) {
                plugins.add(plugin);
            }
        }
        return plugins;
    }
}
