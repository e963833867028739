package kd.mpscmm.mscommon.writeoff.business.engine.core;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.BillSortConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.WfMatchRelation;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.IWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.sort.CommonComparator;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.queue.WriteOffObjectQueue;
import kd.mpscmm.mscommon.writeoff.common.helper.ConditionHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffGroupHelper;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 流程核销的匹配组执行器：每个匹配组按方案的匹配规则到数据库中查出对方单据的未核销行，
 * 组成源单队列和对方队列（按方案的单据顺序排列，第一个为主方队列），交给核销单据分派器核销。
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
        for (WriteOffMatchGroup matchGroup : matchGroups) {
            List<IWriteOffQueue> queues = buildQueues(matchGroup);
            if (queues == null) {
                log.info("核销平台：核销方案" + matchGroup.getSchemeConfig().getName() + "未匹配到数据，匹配值" + matchGroup.getMatchKeys());
                continue;
            }
            setMatchObj(true);
            new WriteOffBillDispatcher(getTypeContext()).dispatch(matchGroup.getSchemeContextConfig(),
                    Collections.singletonList(new WriteOffQueueGroup(queues)));
        }
    }

    /**
     * 匹配组的核销队列；非单边核销且对方单据一行也没匹配到时为null
     */
    private List<IWriteOffQueue> buildQueues(WriteOffMatchGroup matchGroup) {
        SchemeContextConfig schemeContextConfig = matchGroup.getSchemeContextConfig();
        String srcAlias = matchGroup.getBillTypeConfig().getBillAlias();
        List<WriteOffObjectBase> srcObjects = new ArrayList<>(matchGroup.getWriteOffObjects().size());
        for (WriteOffObject writeOffObject : matchGroup.getWriteOffObjects()) {
            srcObjects.add(writeOffObject.getWriteOffObjectBase());
        }
        Map<String, IWriteOffQueue> queues = new LinkedHashMap<>(4);
        queues.put(srcAlias, new WriteOffObjectQueue(new ArrayList<>(srcObjects), schemeContextConfig, null));
        if (!schemeContextConfig.isSingle()) {
            boolean matched = false;
            for (Map.Entry<WriteOffBillConfig, WfMatchRelation> target : getTargets(matchGroup).entrySet()) {
                List<WriteOffObjectBase> candidates = findTargets(target.getKey(), target.getValue(), srcObjects);
                matched = matched || !candidates.isEmpty();
                queues.computeIfAbsent(target.getKey().getBillAlias(), k -> new WriteOffObjectQueue(new ArrayList<>(16), schemeContextConfig, TARGET_ORDER))
                        .addAll(candidates);
            }
            if (!matched) {
                return null;
            }
        }
        return sortQueues(queues, matchGroup.getSchemeConfig());
    }

    /**
     * 对方单据及其匹配关系：无条件匹配的方案为类型中其他参与核销的非自动生成单据（关系为null），
     * 否则为匹配规则中以源单为源单据的各关系的目标单据
     */
    private Map<WriteOffBillConfig, WfMatchRelation> getTargets(WriteOffMatchGroup matchGroup) {
        WriteOffTypeContext typeContext = getTypeContext();
        WriteOffTypeConfig typeConfig = typeContext.getTypeConfig();
        String srcAlias = matchGroup.getBillTypeConfig().getBillAlias();
        Map<WriteOffBillConfig, WfMatchRelation> targets = new LinkedHashMap<>(4);
        MatchRuleConfig matchRule = typeContext.getExecuteContext().getConfigManager()
                .getMatchRuleConfigBySchemeId(matchGroup.getSchemeConfig().getId(), typeConfig.getId());
        if (matchRule == null) {
            for (WriteOffBillConfig billConfig : typeConfig.getNoAutoBillConfigs()) {
                if (billConfig.isNeedWriteOff() && !srcAlias.equals(billConfig.getBillAlias())) {
                    targets.put(billConfig, null);
                }
            }
            return targets;
        }
        for (WfMatchRelation relation : WfMatchRelation.build(matchRule)) {
            WriteOffBillConfig targetConfig = typeConfig.getBillConf(relation.getTargetBillTypeKey());
            if (srcAlias.equals(relation.getSrcBillTypeKey()) && targetConfig != null) {
                targets.put(targetConfig, relation);
            }
        }
        return targets;
    }

    /**
     * 对方单据中与源单对象匹配、还有可核销数量的对象：按匹配条件和对方单据的过滤条件查询单据，
     * 再逐行按匹配条件、过滤条件筛选
     */
    private List<WriteOffObjectBase> findTargets(WriteOffBillConfig targetConfig, WfMatchRelation relation, List<WriteOffObjectBase> srcObjects) {
        String targetType = targetConfig.getBillType();
        List<QFilter> filters = relation == null ? new ArrayList<>(2) : relation.buildQueryFilter(srcObjects, targetConfig.getWfCalcFieldIdName());
        if (StringUtils.isNotBlank(targetConfig.getCondition())) {
            QFilter conditionFilter = ConditionHelper.getQFiltersFromConditon(targetType, ConditionHelper.parseCondtion(targetConfig.getCondition()));
            if (conditionFilter != null) {
                filters.add(conditionFilter);
            }
        }
        List<Object> billIds = QueryServiceHelper.queryPrimaryKeys(targetType, filters.toArray(new QFilter[0]), "id", -1);
        if (billIds.isEmpty()) {
            return Collections.emptyList();
        }
        List<IWFFilter> matchFilters = relation == null ? Collections.emptyList() : relation.buildMatchRuleFilter(relation.getMatchKeys(srcObjects.get(0)));
        getTypeContext().getSnapshotContext().loadSnapShootMap(billIds, targetType);
        List<WriteOffObjectBase> candidates = new ArrayList<>(16);
        for (DynamicObject bill : BusinessDataServiceHelper.load(billIds.toArray(), EntityMetadataCache.getDataEntityType(targetType))) {
            for (WriteOffObject writeOffObject : getTargetObjects(targetConfig, bill)) {
                WriteOffObjectBase candidate = writeOffObject.getWriteOffObjectBase();
                if (candidate.isWfComplete() || candidate.getWriteOffNumber().signum() == 0 || srcObjects.contains(candidate)
                        || !WriteOffGroupHelper.isPassCondition(targetConfig, candidate) || !isMatch(matchFilters, candidate)) {
                    continue;
                }
                candidates.add(candidate);
            }
        }
        return candidates;
    }

    private static boolean isMatch(List<IWFFilter> filters, WriteOffObjectBase candidate) {
        for (IWFFilter filter : filters) {
            if (!filter.isMatch(candidate)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 对方单据的对象：已建立的对象（含一起触发核销的源单对象）直接复用；新建的对象按快照扣减已核销数量，
     * 已核销完或已超额核销的对象可核销数量为0
     */
    private List<WriteOffObject> getTargetObjects(WriteOffBillConfig targetConfig, DynamicObject bill) {
        WriteOffTypeContext typeContext = getTypeContext();
        Map<Object, WriteOffObject> objects = targetObjects.computeIfAbsent(targetConfig.getBillAlias(), k -> new HashMap<>(16));
        List<WriteOffObject> result = new ArrayList<>(16);
        for (WriteOffObject built : WriteOffGroupHelper.buildAutoWriteOffObjects(typeContext.getTypeConfig(), targetConfig, bill)) {
            Object pk = built.getWriteOffObjectPk();
            WriteOffObject writeOffObject = objects.get(pk);
            if (writeOffObject == null) {
                writeOffObject = typeContext.getRedBlueSrcObject(targetConfig.getBillAlias(), pk);
            }
            if (writeOffObject == null) {
                writeOffObject = built;
                BigDecimal curNumber = built.getWriteOffObjectBase().getCurWriteOffNumber();
                BigDecimal wfNumber = curNumber.subtract(typeContext.getWriteOffQty(built));
                built.setWriteOffNumber(wfNumber);
                if (wfNumber.signum() == 0 || !built.checkWfNumber()) {
                    built.setWriteOffNumber(BigDecimal.ZERO);
                } else {
                    built.getWriteOffObjectBase().setAssistWriteOffNumber(wfNumber, curNumber);
                }
            }
            objects.put(pk, writeOffObject);
            result.add(writeOffObject);
        }
        return result;
    }

    /**
     * 按方案的单据顺序排列队列，方案未列出的单据按核销类型中的单据顺序排在后面
     */
    private List<IWriteOffQueue> sortQueues(Map<String, IWriteOffQueue> queues, SchemeConfig schemeConfig) {
        List<String> order = new ArrayList<>(queues.size());
        for (BillSortConfig sortConfig : schemeConfig.getBillSortConfigs()) {
            order.add(sortConfig.getSortBillTypeKey());
        }
        for (WriteOffBillConfig billConfig : getTypeContext().getTypeConfig().getBillConfigs()) {
            order.add(billConfig.getBillAlias());
        }
        List<IWriteOffQueue> sorted = new ArrayList<>(queues.size());
        for (String alias : order) {
            IWriteOffQueue queue = queues.remove(alias);
            if (queue != null) {
                sorted.add(queue);
            }
        }
        sorted.addAll(queues.values());
        return sorted;
    }
}
