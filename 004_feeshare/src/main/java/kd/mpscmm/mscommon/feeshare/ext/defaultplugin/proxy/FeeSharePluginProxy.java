/*
 * Runs write-off plugins for one fee-share type. Both public methods go through each, which walks
 * the proxy's plugins but lets only those whose type ids contain this type id act. buildBackSql
 * merges the plugins' SQL into one map, and afterWfRecordStrategy just passes the records on.
 */
package kd.mpscmm.mscommon.feeshare.ext.defaultplugin.proxy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

/**
 * 分摊插件代理：只执行适用本分摊类型的插件
 */
public class FeeSharePluginProxy {

    private static final Log logger = LogFactory.getLog(FeeSharePluginProxy.class);

    private final Long typeId;

    private final PluginProxy<IWriteOffPlugin> pluginProxy;

    public FeeSharePluginProxy(Long typeId, PluginProxy<IWriteOffPlugin> pluginProxy) {
        this.typeId = typeId;
        this.pluginProxy = pluginProxy;
    }

    private void each(String method, Consumer<IWriteOffPlugin> call) {
        pluginProxy.callAfter(plugin -> {
            // Filters on every call, so a plugin registered only for other types never runs and is
            // never logged.
            if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeId)) {
                logger.info("执行分摊扩展点" + method + "插件：" + plugin.getClass().getSimpleName());
                call.accept(plugin);
            }
            // The callback's result is not used, so null is returned.
            return null;
        });
    }

    /**
     * 各插件构建的反写sql合并：路由 -> sql -> 参数
     */
    public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
        Map<String, Map<String, List<Object[]>>> sqlMap = new HashMap<>(16);
        each("buildBackSql", plugin -> {
            Map<String, Map<String, List<Object[]>>> pluginSql = plugin.buildBackSql(records);
            // A plugin that returns null adds nothing. With no matching plugin, the result is an
            // empty map.
            if (pluginSql != null) {
                CommonUtils.buildSqlMap(sqlMap, pluginSql);
            }
        });
        return sqlMap;
    }

    /**
     * 分摊记录保存后的处理
     */
    public void afterWfRecordStrategy(List<DynamicObject> records) {
        each("afterWfRecordStrategy", plugin -> plugin.afterWfRecordStrategy(records));
    }
}
