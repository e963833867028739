/*
 * Gathers write-off extension plugins and picks out the ones that apply to a given write-off type,
 * match rule or field. Most lookups merge the default plugins from DefaultStandardPluginFactory
 * with those loaded through a PluginProxy, then filter the merged list. The other entry points
 * hand their work to proxies built by PluginFactory, after turning write-off objects into
 * WriteOffObjectArgs. Every method is static and keeps no state between calls, apart from the
 * shared logger.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.factory;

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
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.DefaultStandardPluginFactory;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.DefaultWfPlugin;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.PluginFactory;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.WfEndWriteBackPluginProxy;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IMatchPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffStrategyPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * Static helpers only; no instance is ever created and nothing is cached, so every call rebuilds
 * its plugin lists from the factories.
 */
public class WfPluginExtFactory {

    private static final Log logger = LogFactory.getLog(WfPluginExtFactory.class);

    /**
     * Returns the strategy plugins that serve the given type, default ones first and then the
     * extension ones, in the order the factories supply them.
     */
    public static List<IWriteOffStrategyPlugin> execute(WriteOffTypeConfig typeConfig) {

        List<IWriteOffStrategyPlugin> plugins = DefaultStandardPluginFactory.getWriteOffStartegyPlugin();
        
        PluginProxy<IWriteOffStrategyPlugin> pluginProxy = DefaultStandardPluginFactory.getWriteOffStartegyPluginProxy();
        // Extension plugins are appended to the default list, so both sources go through the same
        // type filter below.
        plugins.addAll(pluginProxy.getPlugins());

        List<IWriteOffStrategyPlugin> strategyPluginList = new ArrayList<>(16);
        for (IWriteOffStrategyPlugin plugin : plugins) {
            // Keeps a plugin only when CommonUtils.isContain matches the plugin's write-off type
            // ids against this config's id; a plugin with no match is dropped.
            if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeConfig.getId())) {
                strategyPluginList.add(plugin);
            }
        }
        return strategyPluginList;
    }

    /**
     * 核销匹配插件：服务于该核销类型，且未限定匹配规则（getMachRuleIds 为null）或限定的匹配规则包含该规则的插件
     *
     * @param matchRuleId 方案的匹配规则ID，无条件匹配的方案为null
     */
    public static List<IMatchPlugin> getMatchPlugins(WriteOffTypeConfig typeConfig, Long matchRuleId) {
        List<IMatchPlugin> plugins = DefaultStandardPluginFactory.getMatchPlugin();
        plugins.addAll(DefaultStandardPluginFactory.getMatchPluginProxy(null).getPlugins());
        List<IMatchPlugin> matchPlugins = new ArrayList<>(16);
        for (IMatchPlugin plugin : plugins) {
            if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeConfig.getId())
                    && (plugin.getMachRuleIds() == null || CommonUtils.isContain(plugin.getMachRuleIds(), matchRuleId))) {
                matchPlugins.add(plugin);
            }
        }
        return matchPlugins;
    }

    /**
     * Collects the field keys that plugins serving any of the given types want prepared, keyed as
     * each plugin's preparePropKey returns them.
     */
    public static Map<String, Set<String>> getPrePareFieldMap(List<WriteOffTypeConfig> typeConfigs){
        List<IWriteOffBasePlugin> plugins = new ArrayList<>(16);
        // Pools the prepare-key defaults with the extension plugins of every extension point that
        // uses IWriteOffBasePlugin, so one pass covers check, filter, match, write-off, strategy
        // and KDTX plugins alike.
        plugins.addAll(DefaultStandardPluginFactory.getPrepareKeyPlugins(null));
        plugins.addAll(DefaultStandardPluginFactory.getWriteOffCheckPluginProxy(null).getPlugins());
        plugins.addAll(DefaultStandardPluginFactory.getFilterPluginProxy(null).getPlugins());
        plugins.addAll(DefaultStandardPluginFactory.getMatchPluginProxy(null).getPlugins());
        plugins.addAll(DefaultStandardPluginFactory.getWriteOffPluginProxy(null).getPlugins());
        plugins.addAll(DefaultStandardPluginFactory.getWriteOffStartegyPluginProxy().getPlugins());
        plugins.addAll(DefaultStandardPluginFactory.getKDTXWfPluginProxy().getPlugins());
        // Duplicate type ids across configs collapse in the set; an empty config list yields an
        // empty set.
        Set<Long> typeIds=new HashSet<>(16);
        for(WriteOffTypeConfig config:typeConfigs) {
            typeIds.add(config.getId());
        }
        Map<String, Set<String>> propareFieldMap=new HashMap<>(16);
        for (IWriteOffBasePlugin plugin : plugins) {
            // This uses the set overload of isContain, so a plugin is tested against the whole
            // type set at once rather than against each config.
            if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeIds)) {
                Map<String, Set<String>> preparePropKey = plugin.preparePropKey();
                // Each selected plugin's map is merged into the accumulated map through
                // MapUtils.addSet, so keys from different plugins are combined into one result.
                MapUtils.addSet(propareFieldMap,preparePropKey);
            }
        }
        return propareFieldMap;
    }
    /**
     * Single-type form; it wraps the config in a one-element list so that both overloads share the
     * same selection logic.
     */
    public static Map<String, Set<String>> getPrePareFieldMap(WriteOffTypeConfig typeConfig){
        return getPrePareFieldMap(Collections.singletonList(typeConfig));
    }


    /**
     * @param record     　需要检测的对象
     * @param typeConfig 对象的类型
     * @return 是否通过检测
     */
    @Deprecated
    public static boolean check(DynamicObject record, WriteOffTypeConfig typeConfig) {
        // Builds a fresh PluginFactory with a null argument on each call and passes it to the
        // factory-based overload.
        return check(new PluginFactory(null),record,typeConfig);
    }

    @Deprecated
    public static boolean check(PluginFactory factory,DynamicObject record, WriteOffTypeConfig typeConfig) {
        return factory.createCheckPluignProxy(typeConfig).check(record);
    }


    @Deprecated
    public static boolean checkWithoutException(DynamicObject record, WriteOffTypeConfig typeConfig) {
        // This default plugin carries the type id and the config's extension parameters into the
        // check proxy.
        DefaultWfPlugin wfPlugin = new DefaultWfPlugin(typeConfig.getId());
        wfPlugin.setWfExtParams(typeConfig.getWfExtParams());
        PluginProxy<IWriteOffCheckPlugin> pluginProxy = DefaultStandardPluginFactory.getWriteOffCheckPluginProxy(wfPlugin);
        // Plugins that do not serve this type return true, so they cannot veto the record.
        List<Boolean> booleans = pluginProxy.callAfter((checkPlugin -> {
            if (!CommonUtils.isContain(checkPlugin.getWriteOffTypeIds(), typeConfig.getId())) {
                return true;
            }
            logger.info("执行核销扩展点checkWithoutException插件：" + checkPlugin.getClass().getSimpleName());
            if (!checkPlugin.checkWithoutException(record)) {
                return false;
            }
            return true;
        }));
        // Returns false as soon as any collected result is false. When no results are collected,
        // the stream is empty and the method returns true.
        return !booleans.stream().filter(value -> value == false).findAny().isPresent();
    }

    @Deprecated
    public static boolean checkWithoutException(PluginFactory factory,DynamicObject record, WriteOffTypeConfig typeConfig) {
        return factory.createCheckPluignProxy(typeConfig).checkWithoutException(record);
    }


    @Deprecated
    public static boolean isEndWriteBack(Long typeId, String dbRouteKey) {
        // Calls with an empty extension-parameter map, so the proxy decides without any configured
        // parameters.
        return createEndWriteBackProxy(typeId,new HashMap<>()).isEndWriteBack(dbRouteKey);
    }

    @Deprecated
    public static WfEndWriteBackPluginProxy createEndWriteBackProxy(Long typeId, Map<String, Object> wfExtParams) {
         return new PluginFactory(null).createWfEndWriteBackPluginProxy(typeId,wfExtParams);
    }

    /**
     * Same default-plus-extension merge and type filter as execute, here applied to KDTX write-off
     * plugins.
     */
    public static List<IKdtxWfPlugin>  kdtxWfPlugin(Long typeId, Map<String, Object> wfExtParams){
        List<IKdtxWfPlugin> plugins = DefaultStandardPluginFactory.getKDTXWfPlugin();
        PluginProxy<IKdtxWfPlugin> pluginProxy = DefaultStandardPluginFactory.getKDTXWfPluginProxy();
        plugins.addAll(pluginProxy.getPlugins());
        List<IKdtxWfPlugin> pluginList = new ArrayList<>(16);
        for (IKdtxWfPlugin plugin : plugins) {
            if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeId)) {
               pluginList.add(plugin);
            }
        }
        return pluginList;
    }

    /**
     * 核销单据取值方式为动态字段时，需要配置一个主字段插件。
     */
    @SdkDeprecated
    public static IWriteOffMainFieldCalPlugin getWfMainFiledPlugin(String pluginField, Long wfTypeBillEntryId) {
        logger.info("getWfMainFiledPlugin获取主字段插件，类别单据:" + wfTypeBillEntryId);
        List<IWriteOffMainFieldCalPlugin> plugins = DefaultStandardPluginFactory.getWfMainFiledPlugin();
        PluginProxy<IWriteOffMainFieldCalPlugin> pluginProxy = DefaultStandardPluginFactory.getWfMainFieldPluginProxy();
        plugins.addAll(pluginProxy.getPlugins());
        List<IWriteOffMainFieldCalPlugin> mainPluginList = new ArrayList<>(16);
        for (IWriteOffMainFieldCalPlugin plugin : plugins) {
            // Skips a plugin that declares no bill-entry ids, or whose ids do not include this
            // entry, before its field is compared.
            boolean isWfBill = plugin.getWfTypeBillEntryId() != null && plugin.getWfTypeBillEntryId().contains(wfTypeBillEntryId);
            if (!isWfBill) {
                continue;
            }
            // pluginField must not be null, because equals is called on it.
            if (pluginField.equals(plugin.getPluginField())) {
                mainPluginList.add(plugin);
            }
        }
        // Exactly one plugin must match; zero or several both fail. For example, two plugins that
        // both declare field X for entry 5 give a size of 2 and raise KDBizException.
        if (mainPluginList.size() != 1) {
            logger.info("动态字段已加载的插件信息:"+plugins);
            logger.info("核销单据分录id为:" + wfTypeBillEntryId);
            String erroInfo = ResManager.loadKDString("核销单据取值方式为动态字段时，需要配置一个主字段插件。动态字段标识[%1$s]，使用分录id[%2$s]",
                "WriteOffColumnConfig_1", "mpscmm-mscommon-writeoff", new Object[0]);
            // The localized template contains %1$s and %2$s placeholders, which String.format
            // fills with the field key and the entry id.
            throw new KDBizException(String.format(erroInfo, pluginField, wfTypeBillEntryId));
        }
        return mainPluginList.get(0);
    }

    /**
     * 核销单据取值方式为插件时，需要配置一个主字段插件。
     */
    @SdkDeprecated
    public static IWriteOffMainFieldCalPlugin getWfMainFiledPlugin(String pluginName) {
        List<IWriteOffMainFieldCalPlugin> plugins = DefaultStandardPluginFactory.getWfMainFiledPlugin();
        PluginProxy<IWriteOffMainFieldCalPlugin> pluginProxy = DefaultStandardPluginFactory.getWfMainFieldPluginProxy();
        plugins.addAll(pluginProxy.getPlugins());
        List<IWriteOffMainFieldCalPlugin> mainPluginList = new ArrayList<>(16);
        for (IWriteOffMainFieldCalPlugin plugin : plugins) {
            // Matches on the plugin's fully qualified class name, so pluginName must be given in
            // that form and must not be null.
            if (pluginName.equals(plugin.getClass().getName())) {
                mainPluginList.add(plugin);
            }
        }
        // As in the field-based lookup, anything other than exactly one match raises
        // KDBizException.
        if (mainPluginList.size() != 1) {
            logger.info("核销单据插件名称为:" + pluginName);
            throw new KDBizException(ResManager.loadKDString("核销单据取值方式为插件时，需要配置一个主字段插件。", "WriteOffColumnConfig_0", "mpscmm-mscommon-writeoff", new Object[0]));
        }
        return mainPluginList.get(0);
    }

    public static Map<String, String> botpParams(List<WriteOffObjectBase> writeOffObjects, WriteOffTypeConfig typeConfig) {
        // Converts each base object into WriteOffObjectArgs, then asks the write-off plugin proxy
        // for the BOTP parameters.
        return new PluginFactory(null).createWriteOffPluginProxy(typeConfig).botpParams(batchWriteBaseChangeArgs(writeOffObjects));
    }

    public static void afterWfRecordStrategy(List<DynamicObject> records, Long typeId, String wfMode, Map<String, Object> wfExtParams) {
        WriteOffTypeConfig typeConfig = WriteOffTypeConfig.buildById(typeId);
        // The extension parameters are set on the rebuilt config before the proxy is created, so
        // the proxy is built from a config that already carries them.
        typeConfig.setWfExtParams(wfExtParams);
        new PluginFactory(null).createWriteOffPluginProxy(typeConfig, wfMode).afterWfRecordStrategy(records);
    }

    /**
     * Wraps only the object's WriteOffObjectBase; nothing else in WriteOffObject reaches the
     * plugin arguments.
     */
    public static WriteOffObjectArgs writeObjectChangeArgs(WriteOffObject writeOffObject){
        return new WriteOffObjectArgs(writeOffObject.getWriteOffObjectBase());
    }
    public static List<WriteOffObjectArgs>   batchWriteObjectChangeArgs(List<WriteOffObject> writeOffObjects){
        List<WriteOffObjectArgs> list=new ArrayList<>(16);
        // Keeps the input order, one argument per object; an empty input yields an empty list.
        for(WriteOffObject writeOffObject:writeOffObjects){
            list.add(writeObjectChangeArgs(writeOffObject));
        }
        return list;
    }

    public static List<WriteOffObjectArgs>   batchWriteBaseChangeArgs(List<WriteOffObjectBase> writeOffObjects){
        List<WriteOffObjectArgs> list=new ArrayList<>(16);
        // Same one-to-one wrapping as batchWriteObjectChangeArgs, but it starts from base objects
        // directly.
        for(WriteOffObjectBase base:writeOffObjects){
            list.add(new WriteOffObjectArgs(base));
        }
        return list;
    }
}
