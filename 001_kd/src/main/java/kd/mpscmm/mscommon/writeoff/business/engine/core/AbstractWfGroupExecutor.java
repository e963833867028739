/*
 * Base for group executors. The caller calls init with the type context before each batch, then
 * calls doExecute. Subclasses use getTargets to find the counter-bills, isMatch to filter
 * candidates and sortQueues to order the resulting queues. matchObj reports whether the batch
 * matched anything.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.config.vo.BillSortConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.WfMatchRelation;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.IWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 匹配组执行器：为一批同方案的匹配组组装核销队列，交给核销单据分派器按方案选出的策略核销。
 * 流程核销和手工核销共用对方单据的确定、匹配过滤和队列排序
 */
public abstract class AbstractWfGroupExecutor {

    protected static final Log log = LogFactory.getLog(AbstractWfGroupExecutor.class);

    private WriteOffTypeContext typeContext;

    private boolean matchObj;

    /**
     * 每批匹配组执行前调用：绑定核销类型上下文，清除上一批的匹配结果
     */
    public void init(WriteOffTypeContext typeContext) {
        this.typeContext = typeContext;
        // Reset per batch, so a match in an earlier batch does not show in getMatchObj for this
        // one.
        this.matchObj = false;
    }

    /**
     * 核销一批匹配组
     */
    public abstract void doExecute(List<WriteOffMatchGroup> matchGroups);

    /**
     * 本批是否有匹配组匹配到了对方数据
     */
    public boolean getMatchObj() {
        return matchObj;
    }

    protected void setMatchObj(boolean matchObj) {
        this.matchObj = matchObj;
    }

    protected WriteOffTypeContext getTypeContext() {
        return typeContext;
    }

    /**
     * 对方单据及其匹配关系：无条件匹配的方案为类型中其他参与核销的非自动生成单据（关系为null），
     * 否则为匹配规则中以源单为源单据的各关系的目标单据
     */
    protected Map<WriteOffBillConfig, WfMatchRelation> getTargets(WriteOffMatchGroup matchGroup) {
        WriteOffTypeContext typeContext = getTypeContext();
        WriteOffTypeConfig typeConfig = typeContext.getTypeConfig();
        String srcAlias = matchGroup.getBillTypeConfig().getBillAlias();
        Map<WriteOffBillConfig, WfMatchRelation> targets = new LinkedHashMap<>(4);
        MatchRuleConfig matchRule = typeContext.getExecuteContext().getConfigManager()
                .getMatchRuleConfigBySchemeId(matchGroup.getSchemeConfig().getId(), typeConfig.getId());
        // With no match rule, every other participating non-auto bill becomes a target with a null
        // relation, meaning no key restriction.
        if (matchRule == null) {
            for (WriteOffBillConfig billConfig : typeConfig.getNoAutoBillConfigs()) {
                // The source bill itself is excluded, so a type with only one participating bill
                // yields no targets.
                if (billConfig.isNeedWriteOff() && !srcAlias.equals(billConfig.getBillAlias())) {
                    targets.put(billConfig, null);
                }
            }
            return targets;
        }
        for (WfMatchRelation relation : WfMatchRelation.build(matchRule)) {
            WriteOffBillConfig targetConfig = typeConfig.getBillConf(relation.getTargetBillTypeKey());
            // Relations from another source, or whose target alias the type does not know, are
            // dropped; a second relation to the same target overwrites the first in the map.
            if (srcAlias.equals(relation.getSrcBillTypeKey()) && targetConfig != null) {
                targets.put(targetConfig, relation);
            }
        }
        return targets;
    }

    /**
     * 对象是否满足全部匹配过滤
     */
    protected static boolean isMatch(List<IWFFilter> filters, WriteOffObjectBase candidate) {
        // An empty filter list accepts every candidate.
        for (IWFFilter filter : filters) {
            if (!filter.isMatch(candidate)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 按方案的单据顺序排列队列，方案未列出的单据按核销类型中的单据顺序排在后面
     */
    protected List<IWriteOffQueue> sortQueues(Map<String, IWriteOffQueue> queues, SchemeConfig schemeConfig) {
        List<String> order = new ArrayList<>(queues.size());
        for (BillSortConfig sortConfig : schemeConfig.getBillSortConfigs()) {
            order.add(sortConfig.getSortBillTypeKey());
        }
        // The type's bill order is appended as a fallback. Example: scheme order [B], type order
        // [A, B, C] and queues {A, B} give [B, A]; the second B finds nothing to remove.
        for (WriteOffBillConfig billConfig : getTypeContext().getTypeConfig().getBillConfigs()) {
            order.add(billConfig.getBillAlias());
        }
        List<IWriteOffQueue> sorted = new ArrayList<>(queues.size());
        for (String alias : order) {
            // remove consumes the caller's map, so any queue left afterwards has an alias in
            // neither list and is appended last.
            IWriteOffQueue queue = queues.remove(alias);
            if (queue != null) {
                sorted.add(queue);
            }
        }
        sorted.addAll(queues.values());
        return sorted;
    }
}
