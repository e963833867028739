/*
 * Collects extension plugins from DefaultStandardPluginFactory and from PluginProxy instances,
 * keeps the ones that match a fee-share type id, an entry id or a class name, and then either
 * gathers data from them or runs them. getPrePareFieldMap merges the prepare-key field sets of
 * every plugin kind with a fixed set of cost-record and payable fields. The main-field lookups
 * need exactly one matching plugin and throw KDBizException otherwise. The denominator lookup
 * returns the first non-null result. The only state in the class is the static logger.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.plugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareObject;
import kd.mpscmm.mscommon.feeshare.ext.defaultplugin.DefaultStandardPluginFactory;
import kd.mpscmm.mscommon.feeshare.ext.defaultplugin.PluginFactory;
import kd.mpscmm.mscommon.feeshare.ext.defaultplugin.proxy.CheckPluginProxy;
import kd.mpscmm.mscommon.feeshare.lang.EngineLang;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.sdk.mpscmm.mscommon.feeshare.extpoint.IDenominatorGetPlugin;
import kd.sdk.mpscmm.mscommon.feeshare.extpoint.IFeeShareStrategyPlugin;
import kd.sdk.mpscmm.mscommon.feeshare.params.FeeShareObjectBase;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWfEndWriteBackPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;

/**
 * 调用扩展插件的工厂类
 */
public class FsPluginExtFactory {

    private static final Log logger = LogFactory.getLog(FsPluginExtFactory.class);

    public static List<IFeeShareStrategyPlugin> execute(FeeShareTypeConfig typeConfig) {
        return null;
    }

    /**
     * 返回参数参考 key:BID_XM_XMCBFPDJ 得到当前分摊配置业务单据类型 value:字段编码List
     */
    public static Map<String, Set<String>> getPrePareFieldMap(List<FeeShareTypeConfig> typeConfigs) {
        //所有核销扩展点插件（包含动态字段）
        List<IWriteOffBasePlugin> plugins = new ArrayList<>(16);
        //存储所有核销预处理扩展点（预处理）
        plugins.addAll(DefaultStandardPluginFactory.getPrepareKeyPlugins(null));
        //存储核销校验扩展点
        plugins.addAll(DefaultStandardPluginFactory.getWriteOffCheckPluginProxy(null).getPlugins());
        //存储过滤扩展点
        plugins.addAll(DefaultStandardPluginFactory.getFilterPluginProxy(null).getPlugins());
        //存储配比扩展点
        plugins.addAll(DefaultStandardPluginFactory.getMatchPluginProxy(null).getPlugins());
        //存储核销扩展点
        plugins.addAll(DefaultStandardPluginFactory.getWriteOffPluginProxy(null).getPlugins());
        //存储KDTX动态
        PluginProxy<IKdtxWfPlugin> wfKdtxWfPluginProxy = DefaultStandardPluginFactory.getKDTXWfPluginProxy();
        // The KDTX plugins come from their own proxy, so they are added separately from the
        // standard factory lists above.
        plugins.addAll(wfKdtxWfPluginProxy.getPlugins());
        //所有分摊类型id
        Set<Long> typeIds = new HashSet<>(16);
        // Duplicate config ids collapse in the set, so each type id is tested only once.
        for (FeeShareTypeConfig config : typeConfigs) {
            typeIds.add(config.getId());
        }
        //单据类型 -> 引用字段集合
        Map<String, Set<String>> prepareFieldMap = new HashMap<>(16);
        for (IWriteOffBasePlugin plugin : plugins) {
            // CommonUtils.isContain checks each plugin's own write-off type ids against the
            // collected ids, and only plugins that pass contribute fields.
            if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeIds)) {
                Map<String, Set<String>> preparePropMap = plugin.preparePropKey();
                // MapUtils.addSet merges this plugin's map into the result, keyed by bill type, so
                // several plugins can add fields under the same bill.
                MapUtils.addSet(prepareFieldMap, preparePropMap);
            }
        }
        //费用结转配置的预处理字段
        Map<String, Set<String>> map = getStandardFeeShareMap();
        // The fixed fee-share fields are merged in after all plugin fields, under the same
        // bill-type keys.
        MapUtils.addSet(prepareFieldMap, map);
        return prepareFieldMap;
    }

    //costrecord	结转记录表
    //ap_busbill	应付单
    //ap_finapbill 财务应付单
    private static Map<String, Set<String>> getStandardFeeShareMap() {
        //构建好需要字段 key:单据编码 value:字段编码集合
        Map<String, Set<String>> map = new HashMap<>(8);
        // The three sets are keyed below by entity code. The ap_busbill entry fields are prefixed
        // "entry.", and the ap_finapbill entry fields are prefixed "detailentry.".
        Set<String> costrecordFields = new HashSet<>(16);
        costrecordFields.add("bizbillid");
        costrecordFields.add("costaccount");
        costrecordFields.add("period");
        costrecordFields.add("billstatus");
        Set<String> busApFields = new HashSet<>(16);
        busApFields.add("entry.intercostamt");
        busApFields.add("entry.isallocate");
        busApFields.add("exratedate");
        busApFields.add("isadjust");
        busApFields.add("basecurrency");
        Set<String> finapFields = new HashSet<>(16);
        finapFields.add("detailentry.intercostamt");
        finapFields.add("detailentry.isallocate");
        finapFields.add("exratedate");
        finapFields.add("istaxdeduction");
        finapFields.add("basecurrency");
        finapFields.add("iswrittenoff");
        finapFields.add("detailentry.e_sourcebillid");
        finapFields.add("detailentry.e_sourcebillentryid");
        map.put("cal_costrecord_subentity", costrecordFields);
        map.put("ap_busbill", busApFields);
        map.put("ap_finapbill", finapFields);
        return map;
    }

    /**
     * Wraps the single config in a one-element list, so the plugin collection and filtering are
     * the same as in the list version.
     */
    public static Map<String, Set<String>> getPrePareFieldMap(FeeShareTypeConfig typeConfig) {
        return getPrePareFieldMap(Collections.singletonList(typeConfig));
    }

    /**
     * Builds a new PluginFactory with a null argument on each call. Callers that check many
     * records can pass their own factory to the overload below.
     */
    public static boolean check(DynamicObject record, FeeShareTypeConfig typeConfig) {
        return check(new PluginFactory(null), record, typeConfig);
    }

    public static boolean check(PluginFactory factory, DynamicObject record, FeeShareTypeConfig typeConfig) {
        CheckPluginProxy proxy = factory.createCheckPluignProxy(typeConfig);
        return proxy.check(record);
    }

    /**
     * Creates the check proxy in the same way as check, then calls checkWithoutException on it
     * instead of check.
     */
    public static boolean checkWithoutException(PluginFactory factory, DynamicObject record, FeeShareTypeConfig typeConfig) {
        return factory.createCheckPluignProxy(typeConfig).checkWithoutException(record);
    }

    /**
     * 执行与分摊类型匹配的核销结束回写扩展插件
     *
     * @param dbRouteKey   路由键
     * @param records      记录单
     * @param typeId       分摊类型id
     * @param wfExtParams  扩展参数
     */
    public static void endWriteBack(String dbRouteKey, List<DynamicObject> records, Long typeId, Map<String, Object> wfExtParams) {
        PluginProxy<IWfEndWriteBackPlugin> pluginProxy = DefaultStandardPluginFactory.getWfEndWriteBackPluginProxy();
        // Plugins whose write-off type ids do not include typeId are skipped. The lambda returns
        // null because this method discards whatever callAfter produces.
        pluginProxy.callAfter(plugin -> {
            if (!CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeId)) {
                return null;
            }
            logger.info("执行分摊扩展点endWriteBack插件：" + plugin.getClass().getSimpleName());
            plugin.endWriteBack(dbRouteKey, records);
            return null;
        });
    }

    /**
     * 获取分拉单据动态主字段插件
     *
     * @param pluginField      插件标识
     * @param wfTypeBillEntryId 分拉单据分录id
     * @return 主字段插件
     */
    public static IWriteOffMainFieldCalPlugin getWfMainFiledPlugin(String pluginField, Long wfTypeBillEntryId) {
        // Merges the standard main-field plugins with those from the proxy. It keeps a plugin only
        // when its entry-id list contains wfTypeBillEntryId and its plugin field equals
        // pluginField; for example, one plugin with field "x" listing entry 10 matches the call
        // ("x", 10).
        logger.info("getWfMainFiledPlugin获取主字段插件，类别单据:" + wfTypeBillEntryId);
        //获取标准插件
        List<IWriteOffMainFieldCalPlugin> plugins = DefaultStandardPluginFactory.getWfMainFiledPlugin();
        PluginProxy<IWriteOffMainFieldCalPlugin> pluginProxy = DefaultStandardPluginFactory.getWfMainFieldPluginProxy();
        plugins.addAll(pluginProxy.getPlugins());
        List<IWriteOffMainFieldCalPlugin> mainPluginList = new ArrayList<>(16);
        for (IWriteOffMainFieldCalPlugin plugin : plugins) {
            // A plugin whose entry-id list is null never matches, and the null check comes first
            // so that contains is never called on null.
            boolean isWfBill = plugin.getWfTypeBillEntryId() != null && plugin.getWfTypeBillEntryId().contains(wfTypeBillEntryId);
            if (isWfBill && pluginField.equals(plugin.getPluginField())) {
                mainPluginList.add(plugin);
            }
        }
        // Zero matches and two or more matches both throw, so a duplicate registration fails just
        // as a missing one does.
        if (mainPluginList.size() != 1) {
            logger.info("动态字段已加载的插件信息:" + plugins);
            logger.info("分摊单据分录id为:" + wfTypeBillEntryId);
            String errorInfo = ResManager.loadKDString("分摊单据取值方式为动态字段时，需要配置一个主字段插件。动态字段标识[%1$s]，使用分录id[%2$s]",
                    "WriteOffColumnConfig_1", "mpscmm-mscommon-feeshare");
            // Formats the loaded message with the plugin field in %1$s and the entry id in %2$s.
            throw new KDBizException(String.format(errorInfo, pluginField, wfTypeBillEntryId));
        }
        return mainPluginList.get(0);
    }

    /**
     * 获取分拉单据动态主字段插件
     *
     * @param pluginName 插件名称
     * @return 主字段插件
     */
    public static IWriteOffMainFieldCalPlugin getWfMainFiledPlugin(String pluginName) {
        //获取标准插件
        List<IWriteOffMainFieldCalPlugin> plugins = DefaultStandardPluginFactory.getWfMainFiledPlugin();
        PluginProxy<IWriteOffMainFieldCalPlugin> pluginProxy = DefaultStandardPluginFactory.getWfMainFieldPluginProxy();
        plugins.addAll(pluginProxy.getPlugins());
        List<IWriteOffMainFieldCalPlugin> mainPluginList = new ArrayList<>(16);
        for (IWriteOffMainFieldCalPlugin plugin : plugins) {
            // The match is on the fully qualified class name, so a simple class name finds nothing
            // and the exception below is thrown.
            if (pluginName.equals(plugin.getClass().getName())) {
                mainPluginList.add(plugin);
            }
        }
        // Exactly one plugin may carry the given class name.
        if (mainPluginList.size() != 1) {
            logger.info("分摊单据插件名称为:" + pluginName);
            throw new KDBizException(ResManager.loadKDString("分摊单据取值方式为插件时，需要配置一个主字段插件。",
                    "WriteOffColumnConfig_0", "mpscmm-mscommon-feeshare"));
        }
        return mainPluginList.get(0);
    }

    /**
     * 获取KDTX动态字段值插件
     * @param typeId 分摊类型id
     * @return KDTX插件
     */
    public static List<IKdtxWfPlugin> kdtxWfPlugin(Long typeId, Map<String, Object> wfExtParams) {
        //获取标准插件
        List<IKdtxWfPlugin> plugins = DefaultStandardPluginFactory.getKDTXWfPlugin();
        PluginProxy<IKdtxWfPlugin> pluginProxy = DefaultStandardPluginFactory.getKDTXWfPluginProxy();
        plugins.addAll(pluginProxy.getPlugins());
        List<IKdtxWfPlugin> pluginList = new ArrayList<>(16);
        // The result keeps the order in which plugins were merged, standard plugins first and then
        // proxy ones, and it may be empty.
        for (IKdtxWfPlugin plugin : plugins) {
            if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeId) ) {
                pluginList.add(plugin);
            }
        }
        return pluginList;
    }

    /**
     * Asks the proxy plugins registered for FEESHARE_DEMONBILL_MATCH in order and returns the
     * first non-null denominator from a plugin whose share demon entry ids include this entry's
     * id. If no plugin applies, or every applicable one returns null, it throws with a message
     * built from the entry's parent object.
     */
    public static BigDecimal getShareDenominator(DynamicObject demonEntry,List<FeeShareObjectBase> feeShareObjs,FeeShareTypeConfig typeConfig){
        PluginProxy<IDenominatorGetPlugin> pluginProxy = PluginProxy.create(IDenominatorGetPlugin.class, "FEESHARE_DEMONBILL_MATCH");
        List<IDenominatorGetPlugin> plugins = pluginProxy.getPlugins();
        for(IDenominatorGetPlugin matchPlugin : plugins){
            // The entry id is boxed to Long so it can be compared with the plugin's id collection.
            if(!CommonUtils.isContain(matchPlugin.getShareDemonEntryIds(), Long.valueOf(demonEntry.getLong("id")))){
                continue;
            }
            BigDecimal plugDenom = matchPlugin.getDenominator(demonEntry, feeShareObjs);
            if(plugDenom != null){
                return plugDenom;
            }
        }
        throw new KDBizException(EngineLang.plsConfigMatchPlugin((DynamicObject)demonEntry.getParent()));
    }

    /**
     * Rebuilds the type config from its id, creates the write-off plugin proxy for the given mode,
     * and passes the records to its afterWfRecordStrategy.
     */
    public static void afterWfRecordStrategy(List<DynamicObject> records, Long typeId, String wfMode){
        PluginFactory factory = new PluginFactory(null);
        factory.createWriteOffPluginProxy(FeeShareTypeConfig.buildById(typeId), wfMode)
                .afterWfRecordStrategy(records);
    }

    /**
     * Wraps each object's FeeShareObjectBase in a new WriteOffObjectArgs in input order; an empty
     * input gives an empty list.
     */
    public static List<WriteOffObjectArgs> batchWriteObjectChangeArgs(List<FeeShareObject> feeShareObjects){
        List<WriteOffObjectArgs> list = new ArrayList<>(16);
        for (FeeShareObject base : feeShareObjects) {
            list.add(new WriteOffObjectArgs(base.getFeeShareObjectBase()));
        }
        return list;
    }

}
