/*
 * Acts as the single un-write-off plugin for one write-off type id. Each hook fetches a plugin
 * list, keeps the plugins that match typeId, and calls the same hook on each one inside a tracing
 * span. The lists come from UnWfPluginFactory, except in beforeBackWriteOff, which uses
 * CommonUtils.getPlugins. The isCa flag picks which check and before-delete lists are used.
 * buildBackSql merges the SQL maps of all matching plugins into one result, and single-record
 * check throws rather than returning false.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWfEndWriteBackPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffPlugin;

/**
 * 反核销插件默认实现
 */
public class DefaultUnWfPlugin implements IUnWriteOffPlugin, IUnWfEndWriteBackPlugin, IUnWriteOffCheckPlugin {

    /**
     * Used only to log how long each batch check plugin takes.
     */
    private static final Log logger = LogFactory.getLog(DefaultUnWfPlugin.class);

    /**
     * 核销类型id
     */
    private Long typeId;

    /**
     * Chooses between the two plugin lists in both check methods and in beforeWfRecordDelete. It
     * stays false when the one-argument constructor is used.
     */
    private boolean isCa;

    public DefaultUnWfPlugin(Long typeId) {
        this.typeId = typeId;
    }

    /**
     * isCa is unboxed into a primitive field, so a null argument throws NullPointerException here.
     */
    public DefaultUnWfPlugin(Long typeId, Boolean isCa) {
        this.typeId = typeId;
        this.isCa = isCa;
    }

    /**
     * 返回类型id
     */
    @Override
    public Set<Long> getWriteOffTypeIds() {
        // Reports exactly one type id, the one this instance was built for, as an immutable
        // singleton set.
        return Collections.singleton(typeId);
    }

    /**
     * 单条数据校验
     * 按核销类型id匹配插件执行
     *
     * @param record 核销记录
     * @return 是否校验通过
     */
    @Override
    public boolean check(DynamicObject record) {
        // The factory builds new plugin instances on every call, so no plugin state carries over
        // between checks.
        List<IUnWriteOffCheckPlugin> plugins = UnWfPluginFactory.getCheckPlugin(isCa);
        try (TraceSpan span = Tracer.create("UnWriteOffPlugin-IUnWriteOffCheckPlugin-check", "check")) {
            for (IUnWriteOffCheckPlugin plugin : plugins) {
                // Plugins for which isJump reports true against typeId are skipped. The
                // write-back, delete and before-back hooks match with isContain instead.
                if (CommonUtils.isJump(plugin.getWriteOffTypeIds(), typeId)) {
                    continue;
                }
                // The first failing plugin aborts the whole check with a KDBizException, and later
                // plugins are not run. Callers therefore never receive false.
                if (!plugin.check(record)) {
                    throw new KDBizException(EngineLang.unWriteOffFail());
                }
            }
            // Reached only when every matching plugin passed, or when no plugin matched at all.
            return true;
        }
    }

    /**
     * 整批数据校验
     * 按核销类型id匹配插件执行
     *
     * @param wfRecordList 核销记录集合
     */
    @Override
    public void check(List<DynamicObject> wfRecordList) {
        List<IUnWriteOffCheckPlugin> plugins = UnWfPluginFactory.getCheckPlugin(isCa);
        try (TraceSpan span = Tracer.create("UnWriteOffPlugin-IUnWriteOffCheckPlugin-batchCheck", "batchCheck")) {
            for (IUnWriteOffCheckPlugin plugin : plugins) {
                if (CommonUtils.isJump(plugin.getWriteOffTypeIds(), typeId)) {
                    continue;
                }
                // The batch check returns nothing, so a plugin must signal failure itself. Only
                // the elapsed milliseconds are measured and logged for each plugin.
                long start = System.currentTimeMillis();
                plugin.check(wfRecordList);
                long end = System.currentTimeMillis();
                logger.info("反核销校验插件" + plugin.getClass().getName() + "执行时间:" + (end - start) + "ms");
            }
        }
    }

    /**
     * 结束反写核销数据
     * 按核销类型id匹配插件执行
     *
     * @param dbRouteKey 数据库路由
     * @param records    核销记录
     */
    @Override
    public void endWriteBack(String dbRouteKey, List<DynamicObject> records) {
        List<IUnWfEndWriteBackPlugin> plugins = UnWfPluginFactory.getEndWriteBackPlugin();
        // 根据核销类型id获取对应插件执行
        try (TraceSpan span = Tracer.create("UnWriteOffPlugin-IUnWfEndWriteBackPlugin-endWriteBack", "endWriteBack")) {
            for (IUnWfEndWriteBackPlugin plugin : plugins) {
                // Only plugins whose type ids pass isContain for typeId receive the records. They
                // run in factory list order.
                if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeId)) {
                    plugin.endWriteBack(dbRouteKey, records);
                }
            }
        }
    }

    /**
     * 自动创建单据反删除
     * 按核销类型id匹配插件执行
     *
     * @param billType 类型
     * @param idList   记录集合
     */
    @Override
    public void autoBillDelete(String billType, List<Long> idList) {
        List<IUnWriteOffPlugin> plugins = UnWfPluginFactory.getAutoBillDeletePlugin();
        // 根据核销类型id获取对应插件执行
        try (TraceSpan span = Tracer.create("UnWriteOffPlugin-IUnWriteOffPlugin-autoBillDelete", "autoBillDelete")) {
            for (IUnWriteOffPlugin plugin : plugins) {
                if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeId)) {
                    plugin.autoBillDelete(billType, idList);
                }
            }
        }
    }

    /**
     * 反核销记录删除之前处理
     * 按核销类型id匹配插件执行
     *
     * @param records 记录集合
     */
    @Override
    public void beforeWfRecordDelete(List<DynamicObject> records) {
        // The before-delete list depends on isCa. Plugins that do not contain typeId are skipped.
        List<IUnWriteOffPlugin> plugins = UnWfPluginFactory.getBeforeWfRecordDeletePlugin(isCa);
        // 根据核销类型id获取对应插件执行
        try (TraceSpan span = Tracer.create("UnWriteOffPlugin-IUnWriteOffPlugin-beforeWfRecordDelete", "beforeWfRecordDelete")) {
            for (IUnWriteOffPlugin plugin : plugins) {
                if (!CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeId)) {
                    continue;
                }
                plugin.beforeWfRecordDelete(records);
            }
        }
    }

    /**
     * 单据反核销之前处理
     * 按核销类型id匹配插件执行
     *
     * @param record 核销记录
     */
    @Override
    public void beforeBackWriteOff(DynamicObject record) {
        // Unlike the other hooks, this list comes from CommonUtils.getPlugins and not from
        // UnWfPluginFactory.
        List<IUnWriteOffPlugin> plugins = CommonUtils.getPlugins(new IUnWriteOffPlugin[0]);
        try (TraceSpan span = Tracer.create("UnWriteOffPlugin-IUnWriteOffPlugin-beforeBackWriteOff", "beforeBackWriteOff")) {
            for (IUnWriteOffPlugin plugin : plugins) {
                if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeId)) {
                    plugin.beforeBackWriteOff(record);
                }
            }
        }
    }

    /**
     * 构建反写核销数据sql
     * 按核销类型id匹配插件执行
     *
     * @param records 核销记录
     * @return 类型&表名&参数
     */
    @Override
    public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
        List<IUnWriteOffPlugin> plugins = UnWfPluginFactory.getBuildBackSqlPlugin();
        // 汇总各插件返回的sql
        Map<String, Map<String, List<Object[]>>> map = new HashMap<>(16);
        // 根据核销类型id获取对应插件执行
        try (TraceSpan span = Tracer.create("UnWriteOffPlugin-IUnWriteOffPlugin-buildBackSql", "buildBackSql")) {
            for (IUnWriteOffPlugin plugin : plugins) {
                if (CommonUtils.isJump(plugin.getWriteOffTypeIds(), typeId)) {
                    continue;
                }
                Map<String, Map<String, List<Object[]>>> sqlMap = plugin.buildBackSql(records);
                // A plugin contributes nothing by returning null, and that result is skipped
                // rather than merged.
                if (sqlMap == null) {
                    continue;
                }
                // Folds this plugin's type, table and parameter entries into the shared result map
                // through CommonUtils.buildSqlMap.
                CommonUtils.buildSqlMap(map, sqlMap);
            }
        }
        // Returns an empty map, never null, when no plugin matched or every matching plugin
        // returned null.
        return map;
    }
}
