/*
 * Chooses and runs write-off strategies for a list of queue groups under one scheme. dispatch
 * first calls beforeWriteOff on the write-off type's plugin proxy, then asks for the type's
 * strategy plugins. If any exist they replace the scheme-based choice, and their names are
 * recorded in the type context's custom parameters; otherwise the scheme flags pick the single,
 * equal-amount or sequence strategies. Every chosen strategy then runs in list order over the same
 * queue groups, so a later strategy works on what an earlier one left.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl.AbstractTemplateWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl.SequenceWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl.SingleWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl.ValueEqualsWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.common.consts.CommonConst;
import kd.mpscmm.mscommon.writeoff.common.util.WfPluginFactory;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffStrategyPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

/**
 * 核销单据分派器：为一批核销队列组选出核销策略并执行。
 * 核销类型有策略插件（内置或扩展的策略插件、核销类型上配置的核销插件）时只执行这些插件；
 * 否则按方案设置：单边核销用单项策略，只核相等金额用相等策略，相等优先时先相等策略再标准策略，其余用标准策略
 */
public class WriteOffBillDispatcher {

    private static final Log logger = LogFactory.getLog(WriteOffBillDispatcher.class);

    /**
     * Supplies the type config, plugin factory and shared custom parameters, and is handed to
     * template strategies before they run.
     */
    private final WriteOffTypeContext typeContext;

    public WriteOffBillDispatcher(WriteOffTypeContext typeContext) {
        this.typeContext = typeContext;
    }

    public void dispatch(SchemeContextConfig schemeContextConfig, List<WriteOffQueueGroup> queueGroups) {
        WriteOffTypeConfig typeConfig = typeContext.getTypeConfig();
        // The hook runs before any strategy and receives the same list that the strategies later
        // work on.
        typeContext.getPluginFactory().createWriteOffPluginProxy(typeConfig, schemeContextConfig.getWfMode()).beforeWriteOff(queueGroups);
        List<IWriteOffStrategyPlugin> strategies = getStrategyPlugins(typeConfig);
        if (!strategies.isEmpty()) {
            // Marks in the shared custom parameters that plugin strategies, not scheme strategies,
            // were run.
            typeContext.getCustParams().put(CommonConst.EXECUTE_STRATEGY, Boolean.TRUE);
            // Names accumulate across dispatch calls on the same type context; the set keeps
            // first-seen order and drops repeats.
            Set<String> strategyNames = getStrategyNames();
            for (IWriteOffStrategyPlugin strategy : strategies) {
                strategyNames.add(strategy.getStrategyName());
            }
        } else {
            strategies = getSchemeStrategies(schemeContextConfig);
        }
        for (IWriteOffStrategyPlugin strategy : strategies) {
            logger.info("核销类别【" + typeConfig.getName() + "】执行核销策略：" + strategy.getClass().getName());
            // Template strategies get the type context injected before batchExecute; other plugin
            // types get nothing.
            if (strategy instanceof AbstractTemplateWriteOffStrategy) {
                ((AbstractTemplateWriteOffStrategy) strategy).setTypeContext(typeContext);
            }
            strategy.batchExecute(schemeContextConfig, queueGroups);
        }
    }

    @SuppressWarnings("unchecked")
    private Set<String> getStrategyNames() {
        // Creates the set on first use; the unchecked cast relies on this key holding only a Set
        // of names.
        return (Set<String>) typeContext.getCustParams().computeIfAbsent(CommonConst.EXECUTE_STRATEGY_NAME, k -> new LinkedHashSet<String>());
    }

    /**
     * 核销类型的策略插件：服务于该类型的内置和扩展策略插件，加上类型上按类名配置的核销插件
     */
    private List<IWriteOffStrategyPlugin> getStrategyPlugins(WriteOffTypeConfig typeConfig) {
        List<IWriteOffStrategyPlugin> plugins = WfPluginExtFactory.execute(typeConfig);
        String pluginName = typeConfig.getWriteOffPluginName();
        if (StringUtils.isNotBlank(pluginName)) {
            // The class-named plugin is appended after the ones from WfPluginExtFactory, so it
            // runs last.
            plugins.add(WfPluginFactory.newStrategy(pluginName));
        }
        return plugins;
    }

    private List<IWriteOffStrategyPlugin> getSchemeStrategies(SchemeContextConfig schemeContextConfig) {
        List<IWriteOffStrategyPlugin> strategies = new ArrayList<>(2);
        // The checks run in this order, so a one-sided scheme ignores both equals flags, and
        // only-equals wins over equals-first.
        if (schemeContextConfig.isSingle()) {
            strategies.add(new SingleWriteOffStrategy());
        } else if (schemeContextConfig.isOnlyEquals()) {
            strategies.add(new ValueEqualsWriteOffStrategy());
        } else if (schemeContextConfig.isEqualsFirst()) {
            // Equal-amount matching runs first; the sequence strategy added next then works on
            // whatever is left in the same queues.
            strategies.add(new ValueEqualsWriteOffStrategy());
            strategies.add(new SequenceWriteOffStrategy());
        } else {
            strategies.add(new SequenceWriteOffStrategy());
        }
        return strategies;
    }
}
