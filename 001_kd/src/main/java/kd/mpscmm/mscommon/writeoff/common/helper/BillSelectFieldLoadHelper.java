/*
 * Gathers, per record entity, the extra fields that extension plugins on the unwrite-off extension
 * points ask to have loaded. Plugins from all four points are pooled, and their declared
 * entity-to-fields maps are merged into one map. That map is then narrowed to the requested record
 * entities.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.extplugin.PluginProxy;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

/**
 * 反核销加载核销记录时，二开扩展插件需要的字段
 */
public class BillSelectFieldLoadHelper {

    /**
     * 反核销扩展点：校验、结束反写、通用、最终一致
     */
    private static final String[] UNWRITEOFF_EXT_POINTS = {"SCMC_UNWRITEOFF_CHECK", "SCMC_UNWRITEOFF_END_BACK",
            "SCMC_UNWRITEOFF_COMMON", "SCMC_UNWRITEOFF_KDTX"};

    /**
     * 加载核销记录单的字段：反核销扩展点上注册的扩展插件（preparePropKey）声明的、这些记录单的字段
     *
     * @param recordEntities 记录单实体标识
     * @return key: 记录单实体标识，value: 字段（如 "billid"、"entry.billid"）；每个记录单都有一项，没有字段时为空集合
     */
    public static Map<String, Set<String>> loadFields(List<String> recordEntities) {
        List<IWriteOffBasePlugin> plugins = new ArrayList<>(16);
        for (String extPoint : UNWRITEOFF_EXT_POINTS) {
            // Each point's plugins are appended in turn, so a plugin registered on several points
            // appears once per point.
            plugins.addAll(PluginProxy.create(IWriteOffBasePlugin.class, extPoint).getPlugins());
        }
        Map<String, Set<String>> allFields = new HashMap<>(16);
        for (IWriteOffBasePlugin plugin : plugins) {
            // preparePropKey returns entity-to-fields pairs, and MapUtils.addSet folds them into
            // the pooled map.
            MapUtils.addSet(allFields, plugin.preparePropKey());
        }
        Map<String, Set<String>> recordFields = new HashMap<>(16);
        for (String recordEntity : recordEntities) {
            Set<String> fields = allFields.get(recordEntity);
            // Every requested entity gets an entry, an empty set when no plugin named it, so
            // callers need no null check. A non-empty set is the pooled set itself, not a copy.
            recordFields.put(recordEntity, fields == null ? new HashSet<>(16) : fields);
        }
        return recordFields;
    }
}
