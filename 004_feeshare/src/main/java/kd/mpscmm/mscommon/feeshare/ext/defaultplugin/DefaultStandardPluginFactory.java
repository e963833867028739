/*
 * Static entry points that build a PluginProxy for each write-off extension point reused by fee
 * sharing, plus the lists of built-in plugins. Every method creates a new proxy or list on each
 * call, so callers get independent objects they may change.
 */
package kd.mpscmm.mscommon.feeshare.ext.defaultplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.extplugin.PluginProxy;
import kd.mpscmm.mscommon.feeshare.ext.scmc.feeshare.BillDynamicMainFieldCal;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IFilterPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IMatchPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWfEndWriteBackPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

/**
 * 分摊插件代理工厂：分摊与核销共用核销平台的扩展点，插件按其适用的分摊类型id执行。
 * 分摊的标准插件只有主字段插件（{@link BillDynamicMainFieldCal}），其他扩展点只有登记的扩展插件
 */
public class DefaultStandardPluginFactory {

    /**
     * 分摊预处理相关的标准插件（声明预加载字段的插件）：标准KDTX插件；分摊没有按分摊方式（wfmode）区分的标准插件
     */
    public static List<IWriteOffBasePlugin> getPrepareKeyPlugins(String wfmode) {
        // Copies into a list of the base plugin type. Because getKDTXWfPlugin is empty, the result
        // starts empty.
        return new ArrayList<>(getKDTXWfPlugin());
    }

    /**
     * Each proxy method creates a new proxy on its named extension point. PluginFactory passes
     * null for the argument.
     */
    public static PluginProxy<IMatchPlugin> getMatchPluginProxy(IMatchPlugin ele) {
        return PluginProxy.create(ele, IMatchPlugin.class, "SCMC_WRITEOFF_MATCH");
    }

    public static PluginProxy<IFilterPlugin> getFilterPluginProxy(IFilterPlugin ele) {
        return PluginProxy.create(ele, IFilterPlugin.class, "SCMC_WRITEOFF_FILTER");
    }

    public static PluginProxy<IWriteOffCheckPlugin> getWriteOffCheckPluginProxy(IWriteOffCheckPlugin ele) {
        return PluginProxy.create(ele, IWriteOffCheckPlugin.class, "SCMC_WRITEOFF_CHECK");
    }

    public static PluginProxy<IWriteOffPlugin> getWriteOffPluginProxy(IWriteOffPlugin ele) {
        return PluginProxy.create(ele, IWriteOffPlugin.class, "SCMC_WRITEOFF_COMMON_PLUGIN");
    }

    /**
     * 标准KDTX插件：分摊没有，返回可添加的空列表
     */
    public static List<IKdtxWfPlugin> getKDTXWfPlugin() {
        // A fresh mutable list on each call, so a caller adding plugins never affects another
        // caller.
        return new ArrayList<>(4);
    }

    public static PluginProxy<IKdtxWfPlugin> getKDTXWfPluginProxy() {
        return PluginProxy.create(IKdtxWfPlugin.class, "SCMC_WRITEOFF_KDTX");
    }

    /**
     * 结束反写扩展插件，没有默认插件
     */
    public static PluginProxy<IWfEndWriteBackPlugin> getWfEndWriteBackPluginProxy() {
        return PluginProxy.create(IWfEndWriteBackPlugin.class, "SCMC_WRITEOFF_END_BACK");
    }

    /**
     * 标准主字段插件，返回可添加的新列表
     */
    public static List<IWriteOffMainFieldCalPlugin> getWfMainFiledPlugin() {
        List<IWriteOffMainFieldCalPlugin> plugins = new ArrayList<>(4);
        // BillDynamicMainFieldCal is the only built-in plugin here. A new instance is made on each
        // call, so lists share no plugin state.
        plugins.add(new BillDynamicMainFieldCal());
        return plugins;
    }

    public static PluginProxy<IWriteOffMainFieldCalPlugin> getWfMainFieldPluginProxy() {
        return PluginProxy.create(IWriteOffMainFieldCalPlugin.class, "SCMC_WRITEOFF_MAIN_FIELD");
    }
}
