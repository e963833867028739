/*
 * Finds and runs extension plugins for each un-write-off step, per write-off type. Each step looks
 * up a PluginProxy in a cache keyed by extension point name and type id. On a miss it creates one,
 * usually with a DefaultUnWfPlugin as the default implementation, and caches it. The proxy then
 * calls every plugin whose getWriteOffTypeIds contains the type and which WriteOffParamManager
 * does not mark as skipped for its class and method name. The cache belongs to the instance, so
 * later calls with the same key reuse the first proxy and its default plugin. autoBillDelete
 * builds a new proxy on every call. kdtxBackWfPlugin returns the filtered plugins instead of
 * calling them.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.factory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.common.helper.KDTXHelper;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.DefaultUnWfPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.ReMdcOmCmpWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.ReMdcOminWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.ReRevcfRedWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.ReWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.SctmUnWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IKdtxUnWfPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWfEndWriteBackPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffPlugin;

import org.apache.commons.collections4.map.MultiKeyMap;

/**
 * 反勾销插件扩展工厂类
 */
public class UnWfPluginExtFactory {

    // 反勾销插件实现类缓存（Multikey<"插件扩展点名称","勾销类型">、PluginProxy)
    private final MultiKeyMap<String, PluginProxy<? extends IWriteOffBasePlugin>> unWfPluginCache = new MultiKeyMap<>();

    /**
     * Decides which plugins are skipped. It stays null until it is set by the setter or created
     * lazily in isBreakPlugin.
     */
    private WriteOffParamManager writeOffParamManager;

    /**
     * Returns this so calls can be chained. Without it, WriteOffParamManager.create() is used on
     * the first skip check.
     */
    public UnWfPluginExtFactory setWriteOffParamManager(WriteOffParamManager writeOffParamManager) {
        this.writeOffParamManager = writeOffParamManager;
        return this;
    }

    /**
     * 获取KDTX相关插件
     *
     * @param typeConfigId
     * @return
     */
    public List<IKdtxUnWfPlugin> kdtxBackWfPlugin(Long typeConfigId) {
        // A null typeConfigId throws NullPointerException here.
        String wfTypeId = typeConfigId.toString();
        // 生成扩展插件代理类
        PluginProxy<IKdtxUnWfPlugin> pluginProxy = getPluginProxy("SCMC_UNWRITEOFF_KDTX", wfTypeId);
        // This proxy is created without a default plugin object, so it only supplies extension
        // plugins.
        if (null == pluginProxy) {
            pluginProxy = PluginProxy.create(IKdtxUnWfPlugin.class, "SCMC_UNWRITEOFF_KDTX");
            cachePluginProxy("SCMC_UNWRITEOFF_KDTX", wfTypeId, pluginProxy);
        }

        // 获取常规的插件
        List<IKdtxUnWfPlugin> plugins = CommonUtils.getPlugins(new IKdtxUnWfPlugin[]{
                new ReWriteBackBillByPlugin(),
                new ReMdcOminWriteBackBillByPlugin(),
                new ReMdcOmCmpWriteBackBillByPlugin(),
                new ReRevcfRedWriteBackBillByPlugin(),
                new SctmUnWriteBackBillByPlugin()
        });

        // 增加扩展插件
        plugins.addAll(pluginProxy.getPlugins());
        // Built-in plugins come first, then the extension ones, and the filter keeps that order.
        List<IKdtxUnWfPlugin> pluginList = new ArrayList<>(plugins.size());

        for (IKdtxUnWfPlugin plugin : plugins) {
            // isBreakPlugin runs first and returns true for a null plugin. Null entries are
            // therefore dropped before getWriteOffTypeIds is called on them.
            if (!isBreakPlugin(typeConfigId, plugin, "kdtxBackWfPlugin")
                    && CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeConfigId)) {
                pluginList.add(plugin);
            }
        }
        // Can be empty when no plugin is registered for the type or every plugin is skipped.
        return pluginList;
    }


    public void endWriteBack(final String dbRouteKey, final List<DynamicObject> records, final Long typeId) {
        String wfTypeId = typeId.toString();
        // 生成扩展插件代理类
        PluginProxy<IUnWfEndWriteBackPlugin> pluginProxy = getPluginProxy("SCMC_UNWRITEOFF_END_BACK", wfTypeId);
        if (null == pluginProxy) {
            DefaultUnWfPlugin defaultUnWfPlugin = new DefaultUnWfPlugin(typeId);
            // The default plugin is built with typeId. It is reused for later calls on this type
            // through the SCMC_UNWRITEOFF_END_BACK key.
            pluginProxy = PluginProxy.create(defaultUnWfPlugin, IUnWfEndWriteBackPlugin.class, "SCMC_UNWRITEOFF_END_BACK");
            cachePluginProxy("SCMC_UNWRITEOFF_END_BACK", wfTypeId, pluginProxy);
        }

        // Here the type check comes before the skip check, unlike kdtxBackWfPlugin. The lambda
        // returns null and the result of callAfter is not used.
        pluginProxy.callAfter(plugin -> {
            if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeId)
                    && !isBreakPlugin(typeId, plugin, "endWriteBack")
            ) {
                plugin.endWriteBack(dbRouteKey, records);
            }
            return null;
        });
    }


    public void autoBillDelete(final String billType, final List<Long> idList, final Long typeId) {
        // 获取默认插件
        DefaultUnWfPlugin unWfPlugin = new DefaultUnWfPlugin(typeId);
        // Not cached. A new default plugin and proxy are created on each call.
        PluginProxy<IUnWriteOffPlugin> pluginProxy = PluginProxy.create(unWfPlugin,
                IUnWriteOffPlugin.class, "SCMC_UNWRITEOFF_COMMON");

        pluginProxy.callAfter(plugin -> {
            if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeId)
                    && !isBreakPlugin(typeId, plugin, "autoBillDelete")) {
                plugin.autoBillDelete(billType, idList);
            }
            return null;
        });
    }


    /**
     * 反勾销凭证单据删除前
     */
    public void beforeWfRecordDelete(final List<DynamicObject> records, final Long typeId, final Boolean isCa) {
        // The cache key has no isCa. The default plugin therefore keeps the isCa of whichever call
        // first created the SCMC_UNWRITEOFF_COMMON proxy for this type. beforeBackWriteOff and
        // buildBackSql create theirs without isCa.
        String wfTypeId = typeId.toString();
        // 生成扩展插件代理类
        PluginProxy<IUnWriteOffPlugin> pluginProxy = getPluginProxy("SCMC_UNWRITEOFF_COMMON", wfTypeId);
        if (null == pluginProxy) {
            DefaultUnWfPlugin defaultUnWfPlugin = new DefaultUnWfPlugin(typeId, isCa);
            pluginProxy = PluginProxy.create(defaultUnWfPlugin,
                    IUnWriteOffPlugin.class, "SCMC_UNWRITEOFF_COMMON");
            cachePluginProxy("SCMC_UNWRITEOFF_COMMON", wfTypeId, pluginProxy);
        }

        pluginProxy.callAfter(plugin -> {
            if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeId)
                    && !isBreakPlugin(typeId, plugin, "beforeWfRecordDelete")) {
                plugin.beforeWfRecordDelete(records);
            }
            return null;
        });
    }

    /**
     * 获取反写所有所有单据，前反写逻辑
     */
    public void beforeBackWriteOff(final DynamicObject record, WriteOffTypeConfig typeConfig) {
        // Uses the same SCMC_UNWRITEOFF_COMMON cache entry as beforeWfRecordDelete and
        // buildBackSql for this type.
        String wfTypeId = typeConfig.getId().toString();
        // 生成扩展插件代理类
        PluginProxy<IUnWriteOffPlugin> pluginProxy = getPluginProxy("SCMC_UNWRITEOFF_COMMON", wfTypeId);
        if (null == pluginProxy) {
            DefaultUnWfPlugin defaultUnWfPlugin = new DefaultUnWfPlugin(typeConfig.getId());
            pluginProxy = PluginProxy.create(defaultUnWfPlugin, IUnWriteOffPlugin.class, "SCMC_UNWRITEOFF_COMMON");
            cachePluginProxy("SCMC_UNWRITEOFF_COMMON", wfTypeId, pluginProxy);
        }

        pluginProxy.callAfter(plugin -> {
            if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeConfig.getId())
                    && !isBreakPlugin(typeConfig.getId(), plugin, "beforeBackWriteOff")) {
                plugin.beforeBackWriteOff(record);
            }
            return null;
        });
    }

    /**
     * 构建反写单据更新Sql
     */
    public Map<String/*Entity*/, Map<String, List<Object[]>>> buildBackSql(final List<DynamicObject> records, final WriteOffTypeConfig typeConfig) {
        String wfTypeId = typeConfig.getId().toString();
        // 生成扩展插件代理类
        PluginProxy<IUnWriteOffPlugin> pluginProxy = getPluginProxy("SCMC_UNWRITEOFF_COMMON", wfTypeId);
        if (null == pluginProxy) {
            DefaultUnWfPlugin defaultUnWfPlugin = new DefaultUnWfPlugin(typeConfig.getId());
            pluginProxy = PluginProxy.create(defaultUnWfPlugin, IUnWriteOffPlugin.class, "SCMC_UNWRITEOFF_COMMON");
            cachePluginProxy("SCMC_UNWRITEOFF_COMMON", wfTypeId, pluginProxy);
        }

        // Collects every plugin's SQL into one map keyed by entity. If no plugin applies, the map
        // stays empty.
        final Map<String, Map<String, List<Object[]>>> map = new HashMap<>(16);
        pluginProxy.callAfter(plugin -> {
            if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeConfig.getId())
                    && !isBreakPlugin(typeConfig.getId(), plugin, "buildBackSql")) {
                Map<String, Map<String, List<Object[]>>> sqlMap = plugin.buildBackSql(records);
                // A null result from a plugin adds nothing. A non-null one is merged into map by
                // CommonUtils.buildSqlMap.
                if (sqlMap != null) {
                    CommonUtils.buildSqlMap(map, sqlMap);
                }
            }
            return null;
        });
        return map;
    }

    /**
     * Never returns false. The first plugin that rejects the record throws KDBizException, and
     * plugins after it are not called.
     */
    public boolean check(final DynamicObject record, final WriteOffTypeConfig typeConfig, final boolean isCa) {
        String wfTypeId = typeConfig.getId().toString();
        // 生成扩展插件代理类
        PluginProxy<IUnWriteOffCheckPlugin> pluginProxy = getPluginProxy("SCMC_UNWRITEOFF_CHECK", wfTypeId);
        if (null == pluginProxy) {
            // As in beforeWfRecordDelete, isCa only affects the default plugin when this call is
            // the first to create the SCMC_UNWRITEOFF_CHECK proxy for the type.
            DefaultUnWfPlugin defaultUnWfPlugin = new DefaultUnWfPlugin(typeConfig.getId(), isCa);
            pluginProxy = PluginProxy.create(defaultUnWfPlugin, IUnWriteOffCheckPlugin.class, "SCMC_UNWRITEOFF_CHECK");
            cachePluginProxy("SCMC_UNWRITEOFF_CHECK", wfTypeId, pluginProxy);
        }

        pluginProxy.callAfter(plugin -> {
            if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeConfig.getId())
                    && !isBreakPlugin(typeConfig.getId(), plugin, "check")) {
                if (!plugin.check(record)) {
                    throw new KDBizException(EngineLang.unWriteOffFail());
                }
            }
            return null;
        });
        return true;
    }


    /**
     * 反勾销检查
     *
     * @param wfRecordList
     * @param typeConfig
     */
    public void batchCheck(final List<DynamicObject> wfRecordList, final WriteOffTypeConfig typeConfig, final boolean isCa) {

        // 校验KDTX
        KDTXHelper.validateKDTX(wfRecordList);

        // KDTX validation runs before any plugin is consulted. This proxy is shared with check,
        // and both use the method name "check" for skip settings.
        String wfTypeId = typeConfig.getId().toString();
        // 生成扩展插件代理类
        PluginProxy<IUnWriteOffCheckPlugin> pluginProxy = getPluginProxy("SCMC_UNWRITEOFF_CHECK", wfTypeId);
        if (null == pluginProxy) {
            DefaultUnWfPlugin defaultUnWfPlugin = new DefaultUnWfPlugin(typeConfig.getId(), isCa);
            pluginProxy = PluginProxy.create(defaultUnWfPlugin,
                    IUnWriteOffCheckPlugin.class, "SCMC_UNWRITEOFF_CHECK");
            cachePluginProxy("SCMC_UNWRITEOFF_CHECK", wfTypeId, pluginProxy);
        }

        pluginProxy.callAfter(plugin -> {
            if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeConfig.getId())
                    && !isBreakPlugin(typeConfig.getId(), plugin, "check")) {
                // Any result of the list check is not examined here. A plugin must throw to stop
                // the un-write-off.
                plugin.check(wfRecordList);
            }
            return null;
        });
    }


    // ==== 以下为辅助方法 ====
    private <T extends IWriteOffBasePlugin> PluginProxy<T> getPluginProxy(String extPointName, String wfTypeId) {
        // Unchecked cast. The caller's type has to match the interface the proxy was created with
        // under this extension point name.
        return (PluginProxy<T>) unWfPluginCache.get(extPointName, wfTypeId);
    }

    private <T extends IWriteOffBasePlugin> void cachePluginProxy(String extPointName, String wfTypeId, PluginProxy<T> pluginProxy) {
        unWfPluginCache.put(extPointName, wfTypeId, pluginProxy);
    }

    /**
     * A null plugin counts as skipped.
     */
    private boolean isBreakPlugin(Long wftypeId, IWriteOffBasePlugin plugin, String methodName) {
        if (null == plugin) {
            return true;
        } else {
            if (null == writeOffParamManager) {
                writeOffParamManager = WriteOffParamManager.create();
            }

            String className = plugin.getClass().getSimpleName();
            // Skip settings are looked up by simple class name, type id and method name. Two
            // plugin classes with the same simple name share one setting.
            return writeOffParamManager.isBreakPlugin(wftypeId, className, methodName);

        }
    }

}
