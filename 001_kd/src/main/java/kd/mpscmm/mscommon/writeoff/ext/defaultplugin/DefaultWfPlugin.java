/*
 * Bundles the standard check, write-off and end write-back plugins for one write-off type into a
 * single plugin implementing all three interfaces. On first use each getter filters the factory's
 * list by the type id, passes this plugin's context, type config and extension parameters to every
 * selected plugin, and caches the result. Every hook then delegates to the cached list in order.
 * Boolean checks stop at the first failing plugin, filters are combined with and, and BOTP
 * parameters and back-write SQL are merged. Several hooks run inside trace spans with per-plugin
 * timing logs.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.mscommon.writeoff.business.engine.core.WriteOffQueueGroup;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWfEndWriteBackPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.GeneratorBillWf;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 核销插件默认实现：按核销类型id从标准插件工厂的校验、核销、结束反写插件中选出适用的插件，按列表顺序执行。
 * 选出的插件在首次使用时创建并保留，同一默认插件的各步骤使用同一批插件实例。
 */
public class DefaultWfPlugin extends AbstractWriteOffExtPlugin implements IWriteOffCheckPlugin, IWriteOffPlugin, IWfEndWriteBackPlugin {

    private static final Log logger = LogFactory.getLog(DefaultWfPlugin.class);

    /**
     * 核销类型id
     */
    private final Long typeId;

    /**
     * 核销模式，只传给核销插件
     */
    private final String wfMode;

    /**
     * Null until the matching getter first runs and never reset afterwards, so that selection
     * holds for this instance's lifetime.
     */
    private List<IWriteOffCheckPlugin> checkPlugins;

    private List<IWriteOffPlugin> writeOffPlugins;

    private List<IWfEndWriteBackPlugin> endWriteBackPlugins;

    public DefaultWfPlugin(Long typeId) {
        this(typeId, null);
    }

    public DefaultWfPlugin(Long typeId, String wfMode) {
        this.typeId = typeId;
        this.wfMode = wfMode;
    }

    /**
     * 返回类型id
     */
    @Override
    public Set<Long> getWriteOffTypeIds() {
        // A single-element immutable set, so callers must not add to it.
        return Collections.singleton(typeId);
    }

    /**
     * 适用本核销类型的标准校验插件
     */
    public List<IWriteOffCheckPlugin> getCheckPlugins() {
        if (checkPlugins == null) {
            // Selection copies this plugin's context and config at this moment, so they must be
            // set before the first call. Setting them later does not reach plugins already
            // selected.
            checkPlugins = select(DefaultStandardPluginFactory.getWriteOffCheckPlugin());
        }
        return checkPlugins;
    }

    /**
     * 适用本核销类型的标准核销插件
     */
    public List<IWriteOffPlugin> getWriteOffPlugins() {
        if (writeOffPlugins == null) {
            // wfMode reaches the factory only here; the check and end write-back lists do not
            // depend on it.
            writeOffPlugins = select(DefaultStandardPluginFactory.getWriteOffPlugin(wfMode));
        }
        return writeOffPlugins;
    }

    /**
     * 适用本核销类型的标准结束反写插件
     */
    public List<IWfEndWriteBackPlugin> getEndWriteBackPlugins() {
        if (endWriteBackPlugins == null) {
            endWriteBackPlugins = select(DefaultStandardPluginFactory.getWfEndWriteBackPlugin());
        }
        return endWriteBackPlugins;
    }

    private <T extends IWriteOffBasePlugin> List<T> select(List<T> plugins) {
        // A plugin is kept only when its declared type ids contain typeId; a null id set excludes
        // it.
        List<T> selected = new ArrayList<>(plugins.size());
        for (T plugin : plugins) {
            if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeId)) {
                // passOn sets the fields on the factory-returned plugin object itself before it is
                // kept.
                passOn(plugin);
                selected.add(plugin);
            }
        }
        return selected;
    }

    /**
     * 单条记录校验：插件按顺序校验，第一个不通过的插件结束校验
     */
    @Override
    public boolean check(DynamicObject record) {
        try (TraceSpan span = Tracer.create("WriteOffPlugin-IWriteOffCheckPlugin-check", "check")) {
            for (IWriteOffCheckPlugin plugin : getCheckPlugins()) {
                // Later plugins are not called once one fails.
                if (!plugin.check(record)) {
                    logger.info("核销校验插件" + plugin.getClass().getName() + "校验不通过");
                    return false;
                }
            }
            return true;
        }
    }

    @Override
    public boolean checkWithoutException(DynamicObject record) {
        // Same order and short-circuit as check, without the trace span or log.
        for (IWriteOffCheckPlugin plugin : getCheckPlugins()) {
            if (!plugin.checkWithoutException(record)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 整批记录校验：插件按顺序校验，第一个不通过的插件结束校验
     */
    @Override
    public boolean batchCheck(List<DynamicObject> records) {
        try (TraceSpan span = Tracer.create("WriteOffPlugin-IWriteOffCheckPlugin-batchCheck", "batchCheck")) {
            for (IWriteOffCheckPlugin plugin : getCheckPlugins()) {
                // Each plugin is timed and logged even when it fails; later plugins are skipped
                // after a failure.
                long start = System.currentTimeMillis();
                boolean passed = plugin.batchCheck(records);
                logger.info("核销校验插件" + plugin.getClass().getName() + "执行时间:" + (System.currentTimeMillis() - start) + "ms");
                if (!passed) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * 各插件的过滤条件取交集；都没有条件时为null
     */
    @Override
    public QFilter extendFlowBillObjFilter(String alias, DynamicObjectCollection params) {
        // Stays null when no plugin returns a filter. Plugins returning A, null and B give A and B
        // combined.
        QFilter filter = null;
        for (IWriteOffPlugin plugin : getWriteOffPlugins()) {
            QFilter pluginFilter = plugin.extendFlowBillObjFilter(alias, params);
            if (pluginFilter != null) {
                filter = filter == null ? pluginFilter : filter.and(pluginFilter);
            }
        }
        return filter;
    }

    /**
     * 各插件的参数合并，后面的插件覆盖前面插件的同名参数
     */
    @Override
    public Map<String, String> botpParams(List<WriteOffObjectArgs> writeOffObjects) {
        Map<String, String> params = new HashMap<>(16);
        for (IWriteOffPlugin plugin : getWriteOffPlugins()) {
            Map<String, String> pluginParams = plugin.botpParams(writeOffObjects);
            if (pluginParams != null) {
                // putAll lets a later plugin override an earlier plugin's value for the same key.
                params.putAll(pluginParams);
            }
        }
        return params;
    }

    @Override
    public void generateBillDeal(List<IWriteOffQueue> queues, List<GeneratorBillWf> generateBills) {
        try (TraceSpan span = Tracer.create("WriteOffPlugin-IWriteOffPlugin-generateBillDeal", "generateBillDeal")) {
            // Every plugin gets the same queue and bill list objects, so changes one plugin makes
            // to them are visible to the next.
            getWriteOffPlugins().forEach(plugin -> plugin.generateBillDeal(queues, generateBills));
        }
    }

    @Override
    public void afterWfAutoGenerate(List<DynamicObject> generateBills) {
        getWriteOffPlugins().forEach(plugin -> plugin.afterWfAutoGenerate(generateBills));
    }

    @Override
    public void beforeWriteOff(List<WriteOffQueueGroup> queueGroup) {
        getWriteOffPlugins().forEach(plugin -> plugin.beforeWriteOff(queueGroup));
    }

    @Override
    public void beforeAllWfRecordGenerate(List<DynamicObject> recordBills) {
        getWriteOffPlugins().forEach(plugin -> plugin.beforeAllWfRecordGenerate(recordBills));
    }

    @Override
    public void beforeWfRecordGenerate(DynamicObject recordBill, List<WriteOffObjectBase> wfObj) {
        getWriteOffPlugins().forEach(plugin -> plugin.beforeWfRecordGenerate(recordBill, wfObj));
    }

    @Override
    public void afterWfRecordStrategy(List<DynamicObject> records) {
        try (TraceSpan span = Tracer.create("WriteOffPlugin-IWriteOffPlugin-afterWfRecordStrategy", "afterWfRecordStrategy")) {
            for (IWriteOffPlugin plugin : getWriteOffPlugins()) {
                long start = System.currentTimeMillis();
                // Time is measured per plugin; an exception from one stops the rest.
                plugin.afterWfRecordStrategy(records);
                logger.info("核销插件" + plugin.getClass().getName() + "执行时间:" + (System.currentTimeMillis() - start) + "ms");
            }
        }
    }

    /**
     * 汇总各插件返回的sql；没有插件返回时为空
     */
    @Override
    public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> wfRecords) {
        // Never null: with no plugin output the map is empty.
        Map<String, Map<String, List<Object[]>>> map = new HashMap<>(16);
        try (TraceSpan span = Tracer.create("WriteOffPlugin-IWriteOffPlugin-buildBackSql", "buildBackSql")) {
            for (IWriteOffPlugin plugin : getWriteOffPlugins()) {
                Map<String, Map<String, List<Object[]>>> sqlMap = plugin.buildBackSql(wfRecords);
                if (sqlMap != null) {
                    // Merging appends parameter arrays, so identical SQL from two plugins runs
                    // with both sets of parameters.
                    CommonUtils.buildSqlMap(map, sqlMap);
                }
            }
        }
        return map;
    }

    @Override
    public void viewWfLog(List<DynamicObject> logRowObjs) {
        getWriteOffPlugins().forEach(plugin -> plugin.viewWfLog(logRowObjs));
    }

    @Override
    public void endWriteBack(String dbRouteKey, List<DynamicObject> records) {
        try (TraceSpan span = Tracer.create("WriteOffPlugin-IWfEndWriteBackPlugin-endWriteBack", "endWriteBack")) {
            // Only the end write-back list is used here, selected by typeId like the others.
            getEndWriteBackPlugins().forEach(plugin -> plugin.endWriteBack(dbRouteKey, records));
        }
    }
}
