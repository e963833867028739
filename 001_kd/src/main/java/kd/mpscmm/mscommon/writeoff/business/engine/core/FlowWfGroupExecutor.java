/*
 * For each match group in a batch, gathers plugin match conditions once, then builds a source
 * queue plus one queue per target bill. The queues are dispatched together as a single queue
 * group. Target objects are cached per alias and primary key for the executor's lifetime, and
 * objects registered by red-blue triggering are reused. As a result, quantity consumed by an
 * earlier group reduces what later groups see. Candidates are found with a primary-key query,
 * rebuilt as plain objects and filtered in memory. Groups whose targets all come back empty are
 * logged and skipped.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.WfMatchRelation;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.IWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.sort.CommonComparator;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.queue.WriteOffObjectQueue;
import kd.mpscmm.mscommon.writeoff.common.helper.ConditionHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffGroupHelper;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IMatchPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.ExtMatchInfo;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffGroupArgs;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 流程核销的匹配组执行器：每个匹配组按方案的匹配规则到数据库中查出对方单据的未核销行，
 * 组成源单队列和对方队列（按方案的单据顺序排列，第一个为主方队列），交给核销单据分派器核销。
 * 匹配前匹配插件（IMatchPlugin）可为每组按对方单据设置强制不匹配、按ID匹配或追加匹配条件。
 * 单边核销的方案不匹配对方单据，只有源单队列
 */
public class FlowWfGroupExecutor extends AbstractWfGroupExecutor {

    /**
     * 对方单据对象的顺序：按单据主键、行主键
     */
    private static final Comparator<WriteOffObjectBase> TARGET_ORDER = Comparator
            .comparing((WriteOffObjectBase o) -> o.getWriteOffBillPk(), CommonComparator.getInstance())
            .thenComparing(WriteOffObjectBase::getPkValue, CommonComparator.getInstance());

    /**
     * 本次核销已建立的对方单据对象：单据别名 -> 对象主键 -> 对象。同一行在各匹配组中是同一对象，
     * 前面的组核销掉的数量后面的组不会再核销
     */
    private final Map<String, Map<Object, WriteOffObject>> targetObjects = new HashMap<>(4);

    @Override
    public void doExecute(List<WriteOffMatchGroup> matchGroups) {
        // Plugin conditions for the whole batch are computed before any group is dispatched.
        Map<WriteOffMatchGroup, WriteOffGroupArgs> groupArgs = setMatchFilter(matchGroups);
        for (WriteOffMatchGroup matchGroup : matchGroups) {
            List<IWriteOffQueue> queues = buildQueues(matchGroup, groupArgs.get(matchGroup));
            // Null only for a non-single group where no target produced a candidate.
            if (queues == null) {
                log.info("核销平台：核销方案" + matchGroup.getSchemeConfig().getName() + "未匹配到数据，匹配值" + matchGroup.getMatchKeys());
                continue;
            }
            // Any dispatched group marks the batch as matched.
            setMatchObj(true);
            // Each group is dispatched on its own, as one queue group under the group's scheme
            // context.
            new WriteOffBillDispatcher(getTypeContext()).dispatch(matchGroup.getSchemeContextConfig(),
                    Collections.singletonList(new WriteOffQueueGroup(queues)));
        }
    }

    /**
     * 匹配插件的匹配条件：非单边核销的匹配组按源单分批交给服务于本核销类型、本方案匹配规则的匹配插件（batchSetMatchFilter），
     * 插件以对方单据的别名名称或单据标识为每组设置条件（见 {@link #getMatchTarget}）。一批匹配组同属一个方案
     *
     * @return 匹配组 -> 组参数（含插件设置的条件），单边核销的匹配组没有
     */
    private Map<WriteOffMatchGroup, WriteOffGroupArgs> setMatchFilter(List<WriteOffMatchGroup> matchGroups) {
        // IdentityHashMap keys groups by reference, so two groups that compare equal still get
        // separate args.
        Map<WriteOffMatchGroup, WriteOffGroupArgs> groupArgs = new IdentityHashMap<>(16);
        Map<String, List<WriteOffGroupArgs>> srcGroupArgs = new LinkedHashMap<>(4);
        for (WriteOffMatchGroup matchGroup : matchGroups) {
            // Single groups get no args and are never shown to plugins, so buildQueues receives
            // null for them.
            if (matchGroup.getSchemeContextConfig().isSingle()) {
                continue;
            }
            List<WriteOffObjectBase> objects = new ArrayList<>(matchGroup.getWriteOffObjects().size());
            for (WriteOffObject writeOffObject : matchGroup.getWriteOffObjects()) {
                objects.add(writeOffObject.getWriteOffObjectBase());
            }
            // The index is the number of args already created, so non-single groups are numbered
            // in order. Example: groups [single, g1, g2] give g1 index 0 and g2 index 1.
            WriteOffGroupArgs args = new WriteOffGroupArgs(groupArgs.size(), objects, matchGroup.getMatchKeys());
            groupArgs.put(matchGroup, args);
            // Args are batched under the source bill's alias name, or under its bill type when the
            // name is blank.
            srcGroupArgs.computeIfAbsent(getMatchTarget(matchGroup.getBillTypeConfig()), k -> new ArrayList<>(8)).add(args);
        }
        if (groupArgs.isEmpty()) {
            return groupArgs;
        }
        WriteOffTypeConfig typeConfig = getTypeContext().getTypeConfig();
        // The first group's scheme decides the match rule for the whole batch.
        MatchRuleConfig matchRule = getTypeContext().getExecuteContext().getConfigManager()
                .getMatchRuleConfigBySchemeId(matchGroups.get(0).getSchemeConfig().getId(), typeConfig.getId());
        // With no match rule, null is passed as the rule ID to the plugin lookup.
        for (IMatchPlugin plugin : WfPluginExtFactory.getMatchPlugins(typeConfig, matchRule == null ? null : (Long) matchRule.getObjId())) {
            log.info("执行核销扩展点batchSetMatchFilter插件：" + plugin.getClass().getSimpleName());
            for (Map.Entry<String, List<WriteOffGroupArgs>> srcArgs : srcGroupArgs.entrySet()) {
                // Every plugin is called once per source key with that key's list of args.
                plugin.batchSetMatchFilter(srcArgs.getKey(), srcArgs.getValue());
            }
        }
        return groupArgs;
    }

    /**
     * 匹配组的核销队列；非单边核销且对方单据一行也没匹配到时为null
     *
     * @param groupArgs 匹配插件为该组设置的条件，单边核销时为null
     */
    private List<IWriteOffQueue> buildQueues(WriteOffMatchGroup matchGroup, WriteOffGroupArgs groupArgs) {
        SchemeContextConfig schemeContextConfig = matchGroup.getSchemeContextConfig();
        String srcAlias = matchGroup.getBillTypeConfig().getBillAlias();
        List<WriteOffObjectBase> srcObjects = new ArrayList<>(matchGroup.getWriteOffObjects().size());
        for (WriteOffObject writeOffObject : matchGroup.getWriteOffObjects()) {
            srcObjects.add(writeOffObject.getWriteOffObjectBase());
        }
        Map<String, IWriteOffQueue> queues = new LinkedHashMap<>(4);
        // The source queue gets a copy of the list and no comparator; srcObjects itself is still
        // used below for matching and exclusion.
        queues.put(srcAlias, new WriteOffObjectQueue(new ArrayList<>(srcObjects), schemeContextConfig, null));
        if (!schemeContextConfig.isSingle()) {
            boolean matched = false;
            // matched turns true if any target returns a candidate; a target with none still gets
            // an empty queue.
            for (Map.Entry<WriteOffBillConfig, WfMatchRelation> target : getTargets(matchGroup).entrySet()) {
                List<WriteOffObjectBase> candidates = findTargets(target.getKey(), target.getValue(), srcObjects, getExtMatchInfo(groupArgs, target.getKey()));
                matched = matched || !candidates.isEmpty();
                // Target queues are created with TARGET_ORDER, which compares bill PK first and
                // then row PK through CommonComparator.
                queues.computeIfAbsent(target.getKey().getBillAlias(), k -> new WriteOffObjectQueue(new ArrayList<>(16), schemeContextConfig, TARGET_ORDER))
                        .addAll(candidates);
            }
            // If no target had a candidate, the group is not dispatched, even though a source
            // queue was built.
            if (!matched) {
                return null;
            }
        }
        // Queues are reordered by scheme order, so the first queue may be a target rather than the
        // source.
        return sortQueues(queues, matchGroup.getSchemeConfig());
    }

    /**
     * 匹配插件中单据的标识：单据别名的名称，没有名称时为单据标识
     */
    private static String getMatchTarget(WriteOffBillConfig billConfig) {
        String billName = billConfig.getBillName();
        // Example: a blank alias name gives the bill type string instead.
        return StringUtils.isNotBlank(billName) ? billName : billConfig.getBillType();
    }

    /**
     * 匹配插件为对方单据设置的条件：按匹配插件中单据的标识，其次按单据标识；没有时为null
     */
    private static ExtMatchInfo getExtMatchInfo(WriteOffGroupArgs groupArgs, WriteOffBillConfig targetConfig) {
        if (groupArgs == null) {
            return null;
        }
        ExtMatchInfo extMatchInfo = groupArgs.getExtMatchInfos().get(getMatchTarget(targetConfig));
        // A condition keyed by the alias name wins over one keyed by bill type.
        return extMatchInfo != null ? extMatchInfo : groupArgs.getExtMatchInfos().get(targetConfig.getBillType());
    }

    /**
     * 对方单据中与源单对象匹配、还有可核销数量的对象：按匹配条件、对方单据的过滤条件和匹配插件的条件查询单据，
     * 再查出单据的普通核销对象，逐个按匹配条件、过滤条件、匹配插件的条件（按对象所在行）筛选。匹配插件设置强制不匹配时没有对象
     *
     * @param extMatchInfo 匹配插件为该对方单据设置的条件，可为null
     */
    private List<WriteOffObjectBase> findTargets(WriteOffBillConfig targetConfig, WfMatchRelation relation, List<WriteOffObjectBase> srcObjects,
            ExtMatchInfo extMatchInfo) {
        // A forced no-match returns before any query runs.
        if (extMatchInfo != null && extMatchInfo.isNotMatch()) {
            return Collections.emptyList();
        }
        String targetType = targetConfig.getBillType();
        // Without a relation, only the condition and plugin filters apply, so any bill of the
        // target type passing them is queried.
        List<QFilter> filters = relation == null ? new ArrayList<>(2) : relation.buildQueryFilter(srcObjects, targetConfig.getWfCalcFieldIdName());
        if (StringUtils.isNotBlank(targetConfig.getCondition())) {
            QFilter conditionFilter = ConditionHelper.getQFiltersFromConditon(targetType, ConditionHelper.parseCondtion(targetConfig.getCondition()));
            // A condition that yields no filter is ignored.
            if (conditionFilter != null) {
                filters.add(conditionFilter);
            }
        }
        QFilter extFilter = getExtFilter(targetConfig, extMatchInfo);
        if (extFilter != null) {
            filters.add(extFilter);
        }
        // Only bill IDs are queried here; individual rows are filtered later in memory.
        List<Object> billIds = QueryServiceHelper.queryPrimaryKeys(targetType, filters.toArray(new QFilter[0]), "id", -1);
        if (billIds.isEmpty()) {
            return Collections.emptyList();
        }
        // The bill query only shows that a bill has at least one row meeting the plugin filter, so
        // the row IDs narrow candidates to those exact rows.
        Set<Object> extRowIds = extFilter == null ? null : queryRowIds(targetConfig, billIds, extFilter);
        // Filters use the match keys of the first source object, so srcObjects must be non-empty
        // whenever a relation exists.
        List<IWFFilter> matchFilters = relation == null ? Collections.emptyList() : relation.buildMatchRuleFilter(relation.getMatchKeys(srcObjects.get(0)));
        // Snapshots must be loaded before getTargetObjects subtracts already written-off
        // quantities.
        getTypeContext().getSnapshotContext().loadSnapShootMap(billIds, targetType);
        List<WriteOffObjectBase> candidates = new ArrayList<>(16);
        for (WriteOffObject writeOffObject : getTargetObjects(targetConfig, billIds)) {
            WriteOffObjectBase candidate = writeOffObject.getWriteOffObjectBase();
            // Skips objects completed by a record, objects with nothing left, this group's own
            // source objects, objects failing the target condition or match filters, and rows
            // outside the plugin's row IDs.
            if (candidate.isWfComplete() || candidate.getWriteOffNumber().signum() == 0 || srcObjects.contains(candidate)
                    || !WriteOffGroupHelper.isPassCondition(targetConfig, candidate) || !isMatch(matchFilters, candidate)
                    || extRowIds != null && !extRowIds.contains(candidate.getPkValue())) {
                continue;
            }
            candidates.add(candidate);
        }
        return candidates;
    }

    /**
     * 匹配插件的条件：按ID匹配（对象所在行的ID）与追加的匹配条件同时满足；都没有时为null
     */
    private static QFilter getExtFilter(WriteOffBillConfig targetConfig, ExtMatchInfo extMatchInfo) {
        if (extMatchInfo == null) {
            return null;
        }
        // An empty ID list adds no ID filter rather than matching nothing.
        QFilter filter = extMatchInfo.getIds().isEmpty() ? null : new QFilter(targetConfig.getWfCalcFieldIdName(), "in", extMatchInfo.getIds());
        if (extMatchInfo.getFilter() != null) {
            // IDs and the extra filter are joined with and. Example: IDs {1, 2} plus filter F give
            // rowfield in (1, 2) and F.
            filter = filter == null ? extMatchInfo.getFilter() : filter.and(extMatchInfo.getFilter());
        }
        return filter;
    }

    /**
     * 单据中满足条件的对象所在行（核销主字段所在行）的ID
     */
    private static Set<Object> queryRowIds(WriteOffBillConfig billConfig, List<Object> billIds, QFilter filter) {
        Set<Object> rowIds = new HashSet<>(16);
        QFilter[] filters = new QFilter[] {new QFilter("id", "in", billIds), filter};
        // The row field is aliased rowid so the result column has a fixed name.
        for (DynamicObject row : QueryServiceHelper.query(billConfig.getBillType(), billConfig.getWfCalcFieldIdName() + " as rowid", filters)) {
            rowIds.add(row.get("rowid"));
        }
        return rowIds;
    }

    /**
     * 对方单据的对象（普通对象）：已建立的对象（含一起触发核销的源单对象）直接复用；新建的对象按快照扣减已核销数量，
     * 已核销完或已超额核销的对象可核销数量为0
     */
    private List<WriteOffObject> getTargetObjects(WriteOffBillConfig targetConfig, List<Object> billIds) {
        WriteOffTypeContext typeContext = getTypeContext();
        // The per-alias cache lives as long as the executor and is shared by all of its groups.
        Map<Object, WriteOffObject> objects = targetObjects.computeIfAbsent(targetConfig.getBillAlias(), k -> new HashMap<>(16));
        List<WriteOffObject> result = new ArrayList<>(16);
        String selectFields = typeContext.getBillSelectFields(targetConfig);
        // Objects are rebuilt from the database on every call, but a built copy is used only when
        // no cached or red-blue object exists.
        for (WriteOffObject built : WriteOffGroupHelper.buildPlainWriteOffObjects(typeContext.getTypeConfig(), targetConfig, selectFields, billIds)) {
            Object pk = built.getWriteOffObjectPk();
            WriteOffObject writeOffObject = objects.get(pk);
            if (writeOffObject == null) {
                writeOffObject = typeContext.getRedBlueSrcObject(targetConfig.getBillAlias(), pk);
            }
            if (writeOffObject == null) {
                writeOffObject = built;
                BigDecimal curNumber = built.getWriteOffObjectBase().getCurWriteOffNumber();
                // Example: current 100 with 40 already written off in the snapshot gives 60;
                // current 100 with 100 gives 0, which is forced to zero.
                BigDecimal wfNumber = curNumber.subtract(typeContext.getWriteOffQty(built));
                built.setWriteOffNumber(wfNumber);
                if (wfNumber.signum() == 0 || !built.checkWfNumber()) {
                    built.setWriteOffNumber(BigDecimal.ZERO);
                } else {
                    built.getWriteOffObjectBase().setAssistWriteOffNumber(wfNumber, curNumber);
                }
            }
            // Caching happens after the choice is made, so a red-blue object also becomes the
            // cached object for later groups.
            objects.put(pk, writeOffObject);
            result.add(writeOffObject);
        }
        return result;
    }

}
