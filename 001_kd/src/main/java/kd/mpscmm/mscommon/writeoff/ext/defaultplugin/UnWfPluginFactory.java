/*
 * Builds the fixed lists of built-in un-write-off plugins for each hook and creates
 * extension-point proxies for the same hooks. It combines both to work out which fields the
 * plugins need prepared. Each list method creates new plugin instances on every call. Several
 * plugin classes appear in more than one list because they serve more than one hook. The check and
 * before-delete lists depend on the isCa flag. getAllPluginPrepareKeys and
 * getAllEndWriteBackPlugins join built-in and extension plugins, then narrow them to one write-off
 * type id with filterByWfTypeId.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.extplugin.PluginProxy;
import kd.bos.util.CollectionUtils;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin.ArOriginalUnWFRecordWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin.ArRevVerifyUnWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin.FinArSaloutUnWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.plugin.AgencyUnWFPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.plugin.ReturnAgencyUnWFPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.PurOmUnWfExtPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.PurUnWriteOffInvokeCalCheckPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.PurUnWriteOffInvokeCalPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.ReMdcOmCmpWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.ReMdcOminWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.ReRevcfRedWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.ReWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.RedBlueUnWriteoffCheckPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.SaleUnWriteOffInvokeCalCheckPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.SaleUnWriteOffInvokeCalPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.SctmUnWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.WriteBackVerifyStatusPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.plugin.SalContractBackWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.plugin.SalOrderArBackWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.plugin.SalOrderBackWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.CktsThreeBillUnWfWriteBackPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IKdtxUnWfPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWfEndWriteBackPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffPlugin;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 反核销插件工厂
 */
public class UnWfPluginFactory {

    /**
     * 主流程前期准备字段 - 核销记录
     *
     * @return 插件集合
     */
    public static List<IWriteOffBasePlugin> getPrepareKeyPlugins(boolean isCa) {
        // Concatenates the five built-in hook lists in the same grouping that DefaultUnWfPlugin
        // uses. A class present in several lists appears once per list, each time as a separate
        // instance; AgencyUnWFPlugin, for example, appears three times.
        List<IWriteOffBasePlugin> plugins = new ArrayList<>(16);
        plugins.addAll(getCheckPlugin(isCa));
        plugins.addAll(getEndWriteBackPlugin());
        plugins.addAll(getAutoBillDeletePlugin());
        plugins.addAll(getBeforeWfRecordDeletePlugin(isCa));
        plugins.addAll(getBuildBackSqlPlugin());
        return plugins;
    }

    /**
     * Every proxy here is created with a null default plugin. Three of them share the
     * IUnWriteOffPlugin interface and the SCMC_UNWRITEOFF_COMMON key, so the same extensions can
     * be gathered more than once. Because getAllPluginPrepareKeys merges fields into sets, repeats
     * add no extra fields.
     */
    public static List<IWriteOffBasePlugin> getExtPrepareKeyPlugins() {
        List<IWriteOffBasePlugin> extPlugins = new ArrayList<>(16);
        extPlugins.addAll(getExtPlugins(UnWfPluginFactory.getCheckPluginProxy(null)));
        extPlugins.addAll(getExtPlugins(UnWfPluginFactory.getEndWriteBackPluginProxy(null)));
        extPlugins.addAll(getExtPlugins(UnWfPluginFactory.getAutoBillDeletePluginProxy(null)));
        extPlugins.addAll(getExtPlugins(UnWfPluginFactory.getBeforeWfRecordDeletePluginProxy(null)));
        extPlugins.addAll(getExtPlugins(UnWfPluginFactory.getBuildBackSqlPluginProxy(null)));
        return extPlugins;
    }

    private static List<? extends IWriteOffBasePlugin> getExtPlugins(PluginProxy<? extends IWriteOffBasePlugin> extPlugin) {
        // A null proxy and a null plugin list both become an empty list, so callers can addAll
        // without null checks.
        if (null == extPlugin) {
            return Collections.emptyList();
        }
        return ObjectUtils.defaultIfNull(extPlugin.getPlugins(), Collections.emptyList());
    }

    /**
     * Returns, for each entity key, the union of field keys requested through preparePropKey by
     * all built-in and extension plugins that match wfTypeId.
     */
    public static Map<String, Set<String>> getAllPluginPrepareKeys(Long wfTypeId, boolean isCa) {
        List<IWriteOffBasePlugin> plugins = UnWfPluginFactory.getPrepareKeyPlugins(isCa);
        List<IWriteOffBasePlugin> extPlugins = UnWfPluginFactory.getExtPrepareKeyPlugins();
        List<IWriteOffBasePlugin> allPlugin = new ArrayList<>(plugins);
        allPlugin.addAll(extPlugins);

        // With a null wfTypeId the list passes through unfiltered, so the keys of every plugin are
        // merged.
        allPlugin = filterByWfTypeId(wfTypeId, allPlugin);

        Map<String, Set<String>> allFieldMap = new HashMap<>(16);
        for (IWriteOffBasePlugin plugin : allPlugin) {
            Map<String, Set<String>> fieldMap = plugin.preparePropKey();
            if (null == fieldMap) {
                continue;
            }
            // Example: plugin A returns {bill: {qty}} and plugin B returns {bill: {amt}, entry:
            // null}. The result is {bill: {qty, amt}, entry: {}}, because the set for an entity
            // key is created before its value is checked for null.
            for (Map.Entry<String, Set<String>> entry : fieldMap.entrySet()) {
                String entityKey = entry.getKey();
                Set<String> fields = allFieldMap.get(entityKey);
                if (null == fields) {
                    fields = new HashSet<>(16);
                    allFieldMap.put(entityKey, fields);
                }
                if (null != entry.getValue()) {
                    fields.addAll(entry.getValue());
                }
            }
        }
        return allFieldMap;
    }

    /**
     * 反核销校验插件
     */
    public static List<IUnWriteOffCheckPlugin> getCheckPlugin(boolean isCa) {
        // The isCa list has 6 plugins and the other has 11. The isCa list leaves out
        // PurUnWriteOffInvokeCalCheckPlugin, SaleUnWriteOffInvokeCalCheckPlugin,
        // ArRevVerifyUnWriteOffPlugin, FinArSaloutUnWriteOffPlugin and
        // RedBlueUnWriteoffCheckPlugin.
        List<IUnWriteOffCheckPlugin> plugins;
        if (isCa) {
            // Arrays.asList returns a fixed-size list, and adding to it throws
            // UnsupportedOperationException. Callers that extend it must copy it first, as
            // getPrepareKeyPlugins does.
            plugins = Arrays.asList(new AgencyUnWFPlugin(), new ReturnAgencyUnWFPlugin(),
                    new SalOrderBackWriteOffPlugin(), new SalOrderArBackWriteOffPlugin(),
                    new SalContractBackWriteOffPlugin(), new ArOriginalUnWFRecordWriteOffPlugin());
        } else {
            plugins = Arrays.asList(new AgencyUnWFPlugin(), new ReturnAgencyUnWFPlugin(),
                    new SalOrderBackWriteOffPlugin(), new SalOrderArBackWriteOffPlugin(),
                    new PurUnWriteOffInvokeCalCheckPlugin(), new SaleUnWriteOffInvokeCalCheckPlugin(),
                    new SalContractBackWriteOffPlugin(), new ArRevVerifyUnWriteOffPlugin(),
                    new FinArSaloutUnWriteOffPlugin(), new ArOriginalUnWFRecordWriteOffPlugin(),
                    new RedBlueUnWriteoffCheckPlugin());
        }
        return plugins;
    }

    public static PluginProxy<IUnWriteOffCheckPlugin> getCheckPluginProxy(IUnWriteOffCheckPlugin defaultPlugin) {
        // Extension check plugins are registered under SCMC_UNWRITEOFF_CHECK, a key separate from
        // the common un-write-off hooks.
        return PluginProxy.create(defaultPlugin, IUnWriteOffCheckPlugin.class, "SCMC_UNWRITEOFF_CHECK");
    }

    /**
     * 反核销结束反写插件
     */
    public static List<IUnWfEndWriteBackPlugin> getEndWriteBackPlugin() {
        return Arrays.asList(new WriteBackVerifyStatusPlugin(),
                new CktsThreeBillUnWfWriteBackPlugin());
    }

    public static PluginProxy<IUnWfEndWriteBackPlugin> getEndWriteBackPluginProxy(IUnWfEndWriteBackPlugin defaultPlugin) {
        return PluginProxy.create(defaultPlugin, IUnWfEndWriteBackPlugin.class, "SCMC_UNWRITEOFF_END_BACK");
    }

    /**
     * 获取结束反写的原有插件和扩展插件集合，按核销类型id过滤
     */
    public static List<IUnWfEndWriteBackPlugin> getAllEndWriteBackPlugins(Long wfTypeId) {
        // Built-in plugins come first, then extension plugins, and the filter keeps that order.
        List<IUnWfEndWriteBackPlugin> allPlugins = new ArrayList<>(4);
        List<IUnWfEndWriteBackPlugin> defaultPlugins = UnWfPluginFactory.getEndWriteBackPlugin();
        if (CollectionUtils.isNotEmpty(defaultPlugins)) {
            allPlugins.addAll(defaultPlugins);
        }

        PluginProxy<IUnWfEndWriteBackPlugin> pluginProxy = UnWfPluginFactory.getEndWriteBackPluginProxy(null);
        // An extension list is added only when the isNotEmpty check on the proxy's plugins passes.
        if (CollectionUtils.isNotEmpty(pluginProxy.getPlugins())) {
            allPlugins.addAll(pluginProxy.getPlugins());
        }
        return UnWfPluginFactory.filterByWfTypeId(wfTypeId, allPlugins);
    }

    /**
     * Built-in plugins for the kdtx hook. They are not part of getPrepareKeyPlugins, so their
     * preparePropKey fields are not collected by getAllPluginPrepareKeys.
     */
    public static List<IKdtxUnWfPlugin> getKdtxBackWfPlugin() {
        return Arrays.asList(new ReWriteBackBillByPlugin(), new ReMdcOminWriteBackBillByPlugin(),
                new ReMdcOmCmpWriteBackBillByPlugin(), new ReRevcfRedWriteBackBillByPlugin(),
                new SctmUnWriteBackBillByPlugin());
    }

    public static PluginProxy<IKdtxUnWfPlugin> getKdtxBackWfPluginProxy(IKdtxUnWfPlugin defaultPlugin) {
        // Uses the same SCMC_UNWRITEOFF_COMMON key as the common hooks but is bound to the
        // IKdtxUnWfPlugin interface.
        return PluginProxy.create(defaultPlugin, IKdtxUnWfPlugin.class, "SCMC_UNWRITEOFF_COMMON");
    }

    public static PluginProxy<IUnWriteOffPlugin> getBeforeBackWriteOffProxy(IUnWriteOffPlugin defaultPlugin) {
        return PluginProxy.create(defaultPlugin, IUnWriteOffPlugin.class, "SCMC_UNWRITEOFF_COMMON");
    }

    /**
     * 自动创建单据删除插件
     */
    public static List<IUnWriteOffPlugin> getAutoBillDeletePlugin() {
        // Only the two agency plugins take part in deleting auto-created bills, and this list does
        // not depend on isCa.
        return Arrays.asList(
                new AgencyUnWFPlugin(),
                new ReturnAgencyUnWFPlugin());
    }

    public static PluginProxy<IUnWriteOffPlugin> getAutoBillDeletePluginProxy(IUnWriteOffPlugin defaultPlugin) {
        return PluginProxy.create(defaultPlugin, IUnWriteOffPlugin.class, "SCMC_UNWRITEOFF_COMMON");
    }

    /**
     * wf数据删除
     */
    public static List<IUnWriteOffPlugin> getBeforeWfRecordDeletePlugin(boolean isCa) {
        // The isCa list holds only the three sales back-write-off plugins. The other list adds the
        // cal, AR and original-record plugins, for 8 in all.
        List<IUnWriteOffPlugin> plugins;
        if (isCa) {
            plugins = Arrays.asList(new SalContractBackWriteOffPlugin(),
                    new SalOrderBackWriteOffPlugin(), new SalOrderArBackWriteOffPlugin());
        } else {
            plugins = Arrays.asList(new PurUnWriteOffInvokeCalPlugin(),
                    new SalContractBackWriteOffPlugin(), new SalOrderBackWriteOffPlugin(),
                    new SalOrderArBackWriteOffPlugin(), new SaleUnWriteOffInvokeCalPlugin(),
                    new ArRevVerifyUnWriteOffPlugin(), new FinArSaloutUnWriteOffPlugin(),
                    new ArOriginalUnWFRecordWriteOffPlugin());
        }
        return plugins;
    }

    public static PluginProxy<IUnWriteOffPlugin> getBeforeWfRecordDeletePluginProxy(IUnWriteOffPlugin defaultPlugin) {
        return PluginProxy.create(defaultPlugin, IUnWriteOffPlugin.class, "SCMC_UNWRITEOFF_COMMON");
    }

    /**
     * 反写核销数据 构建sql
     */
    public static List<IUnWriteOffPlugin> getBuildBackSqlPlugin() {
        // Not split by isCa, so the same 9 plugins apply in both modes.
        // CktsThreeBillUnWfWriteBackPlugin appears both here and in the end-write-back list.
        return Arrays.asList(
                new AgencyUnWFPlugin(), new ReturnAgencyUnWFPlugin(),
                new SalOrderBackWriteOffPlugin(), new SalOrderArBackWriteOffPlugin(),
                new ArRevVerifyUnWriteOffPlugin(), new FinArSaloutUnWriteOffPlugin(),
                new ArOriginalUnWFRecordWriteOffPlugin(),
                new PurOmUnWfExtPlugin(), new CktsThreeBillUnWfWriteBackPlugin());
    }

    public static PluginProxy<IUnWriteOffPlugin> getBuildBackSqlPluginProxy(IUnWriteOffPlugin defaultPlugin) {
        return PluginProxy.create(defaultPlugin, IUnWriteOffPlugin.class, "SCMC_UNWRITEOFF_COMMON");
    }

    private static <T extends IWriteOffBasePlugin> List<T> filterByWfTypeId(Long wfTypeId, List<T> pluginList) {
        // A null type id or an empty list returns the very same list object unfiltered. Otherwise
        // a new list is collected.
        if (null == wfTypeId || CollectionUtils.isEmpty(pluginList)) {
            return pluginList;
        }
        return pluginList.stream().filter(plugin -> {
            // Keeps a plugin only if its reported type ids contain wfTypeId. With wfTypeId 5, a
            // plugin reporting {5, 7} stays and one reporting {7} is dropped.
            return plugin.getWriteOffTypeIds().contains(wfTypeId);
        }).collect(Collectors.toList());
    }

}
