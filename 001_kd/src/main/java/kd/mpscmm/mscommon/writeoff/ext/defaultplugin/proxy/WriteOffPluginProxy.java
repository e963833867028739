/*
 * Fans each write-off stage out to the plugins registered for one write-off type and combines what
 * they return. Every public method goes through each, which asks callAfter to visit the plugins,
 * skips those whose type ids lack typeId, logs the rest and passes them to the stage call. Void
 * stages just forward their arguments, so every plugin sees the same list objects. Stages with a
 * result gather answers into a local holder: filters are ANDed, parameter maps are merged with
 * later keys winning, and back-write SQL maps are merged by route.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.WriteOffQueueGroup;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.GeneratorBillWf;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 核销插件代理：默认插件（标准核销插件）在前，扩展点 SCMC_WRITEOFF_COMMON_PLUGIN 的插件在后，
 * 只执行核销类型id包含本类型的插件。
 */
public class WriteOffPluginProxy {

    private static final Log logger = LogFactory.getLog(WriteOffPluginProxy.class);

    private final Long typeId;

    private final PluginProxy<IWriteOffPlugin> pluginProxy;

    public WriteOffPluginProxy(Long typeId, PluginProxy<IWriteOffPlugin> pluginProxy) {
        this.typeId = typeId;
        this.pluginProxy = pluginProxy;
    }

    private void each(String method, Consumer<IWriteOffPlugin> call) {
        // The lambda returns null only to fit callAfter's function shape. Results travel through
        // the holders captured by each stage, and callAfter's own return value is discarded.
        pluginProxy.callAfter(plugin -> {
            if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeId)) {
                logger.info("执行核销扩展点" + method + "插件：" + plugin.getClass().getSimpleName());
                call.accept(plugin);
            }
            return null;
        });
    }

    /**
     * 被核销单据的附加过滤条件，各插件的条件取交集；都没有条件时为null
     */
    public QFilter extendFlowBillObjFilter(String alias, DynamicObjectCollection params) {
        // A one-slot array holds the running filter because the lambda cannot reassign a local
        // variable. For example, plugins returning fa, null and fc give fa.and(fc); if no plugin
        // returns a non-null filter, the result stays null.
        QFilter[] filter = new QFilter[1];
        each("extendFlowBillObjFilter", plugin -> {
            QFilter pluginFilter = plugin.extendFlowBillObjFilter(alias, params);
            if (pluginFilter != null) {
                filter[0] = filter[0] == null ? pluginFilter : filter[0].and(pluginFilter);
            }
        });
        return filter[0];
    }

    /**
     * 核销关联参数，后面的插件覆盖前面插件的同名参数
     */
    public Map<String, String> botpParams(List<WriteOffObjectArgs> writeOffObjects) {
        // Keys from a later plugin overwrite earlier ones: if the first returns {a=1} and the
        // second {a=2, b=3}, the result is {a=2, b=3}. Null maps are ignored, and an empty map
        // comes back when no plugin contributes.
        Map<String, String> params = new HashMap<>(16);
        each("botpParams", plugin -> {
            Map<String, String> pluginParams = plugin.botpParams(writeOffObjects);
            if (pluginParams != null) {
                params.putAll(pluginParams);
            }
        });
        return params;
    }

    public void generateBillDeal(List<IWriteOffQueue> queues, List<GeneratorBillWf> generateBills) {
        each("generateBillDeal", plugin -> plugin.generateBillDeal(queues, generateBills));
    }

    public void afterWfAutoGenerate(List<DynamicObject> generateBills) {
        each("afterWfAutoGenerate", plugin -> plugin.afterWfAutoGenerate(generateBills));
    }

    public void beforeWriteOff(List<WriteOffQueueGroup> queueGroup) {
        each("beforeWriteOff", plugin -> plugin.beforeWriteOff(queueGroup));
    }

    public void beforeAllWfRecordGenerate(List<DynamicObject> recordBills) {
        each("beforeAllWfRecordGenerate", plugin -> plugin.beforeAllWfRecordGenerate(recordBills));
    }

    public void beforeWfRecordGenerate(DynamicObject recordBill, List<WriteOffObjectBase> wfObj) {
        each("beforeWfRecordGenerate", plugin -> plugin.beforeWfRecordGenerate(recordBill, wfObj));
    }

    public void afterWfRecordStrategy(List<DynamicObject> records) {
        each("afterWfRecordStrategy", plugin -> plugin.afterWfRecordStrategy(records));
    }

    /**
     * 各插件构建的反写sql合并：路由 -> sql -> 参数
     */
    public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> wfRecords) {
        Map<String, Map<String, List<Object[]>>> sqlMap = new HashMap<>(16);
        each("buildBackSql", plugin -> {
            Map<String, Map<String, List<Object[]>>> pluginSql = plugin.buildBackSql(wfRecords);
            if (pluginSql != null) {
                // Null plugin results are skipped. Non-null ones are merged into sqlMap by
                // CommonUtils.buildSqlMap, so the caller gets one map keyed by route and SQL text.
                CommonUtils.buildSqlMap(sqlMap, pluginSql);
            }
        });
        return sqlMap;
    }

    public void viewWfLog(List<DynamicObject> logRowObjs) {
        each("viewWfLog", plugin -> plugin.viewWfLog(logRowObjs));
    }
}
