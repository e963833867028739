/*
 * Runs manual write-off for each match group using only the rows the caller passed in, grouped by
 * bill alias, instead of loading counterpart bills. Each group's own objects go into a queue under
 * the group's bill alias. Unless the scheme is one-sided, each target bill then adds the passed
 * rows that are not complete, have a non-zero write-off number and pass that target's match-rule
 * filters. Groups where no target yielded a row are logged and skipped; the others are sorted and
 * handed one at a time to WriteOffBillDispatcher as a single queue group.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.WfMatchRelation;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.IWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.queue.WriteOffObjectQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 手工核销、手工自动核销的匹配组执行器：对方单据不查数据库，只取手工核销页面给出的行，
 * 按方案的匹配规则筛出与匹配组相符的行组成对方队列（按方案的单据顺序排列），交给核销单据分派器核销。
 * 非单边核销且对方单据一行也没匹配到的匹配组不核销；全部不匹配时由回写步骤报“无匹配的数据”
 */
public class ManualWfGroupExecutor extends AbstractWfGroupExecutor {

    /**
     * 页面给出的核销对象：单据别名 -> 对象
     */
    private final Map<String, List<WriteOffObject>> selectedObjects;

    /**
     * Keeps the caller's map by reference; doExecute only reads it, looking up one target alias at
     * a time.
     */
    public ManualWfGroupExecutor(Map<String, List<WriteOffObject>> selectedObjects) {
        this.selectedObjects = selectedObjects;
    }

    @Override
    public void doExecute(List<WriteOffMatchGroup> matchGroups) {
        for (WriteOffMatchGroup matchGroup : matchGroups) {
            SchemeContextConfig schemeContextConfig = matchGroup.getSchemeContextConfig();
            List<WriteOffObjectBase> srcObjects = new ArrayList<>(matchGroup.getWriteOffObjects().size());
            for (WriteOffObject writeOffObject : matchGroup.getWriteOffObjects()) {
                srcObjects.add(writeOffObject.getWriteOffObjectBase());
            }
            // Insertion order puts the source queue first, then targets in the order getTargets
            // returns them; this is the order sortQueues receives.
            Map<String, IWriteOffQueue> queues = new LinkedHashMap<>(4);
            // The source queue gets its own copy of the list, so srcObjects is untouched by the
            // queue and can still supply the match keys below.
            queues.put(matchGroup.getBillTypeConfig().getBillAlias(), new WriteOffObjectQueue(new ArrayList<>(srcObjects), schemeContextConfig, null));
            // A one-sided scheme skips the target search and dispatches the source queue alone.
            if (!schemeContextConfig.isSingle()) {
                boolean matched = false;
                for (Map.Entry<WriteOffBillConfig, WfMatchRelation> target : getTargets(matchGroup).entrySet()) {
                    WfMatchRelation relation = target.getValue();
                    // Filter values come from the match keys of the first source object only; a
                    // target with no relation gets an empty filter list.
                    List<IWFFilter> filters = relation == null ? Collections.emptyList() : relation.buildMatchRuleFilter(relation.getMatchKeys(srcObjects.get(0)));
                    List<WriteOffObjectBase> candidates = new ArrayList<>(16);
                    for (WriteOffObject selected : selectedObjects.getOrDefault(target.getKey().getBillAlias(), Collections.emptyList())) {
                        WriteOffObjectBase candidate = selected.getWriteOffObjectBase();
                        // Rows that are already fully written off, or whose write-off number is
                        // zero, are never queued.
                        if (!candidate.isWfComplete() && candidate.getWriteOffNumber().signum() != 0 && isMatch(filters, candidate)) {
                            candidates.add(candidate);
                        }
                    }
                    // Becomes true once any target has at least one candidate; other targets may
                    // still contribute nothing.
                    matched = matched || !candidates.isEmpty();
                    // When a target's alias equals the source alias or an earlier target's alias,
                    // its candidates are appended to that existing queue instead of a new one.
                    queues.computeIfAbsent(target.getKey().getBillAlias(), k -> new WriteOffObjectQueue(new ArrayList<>(16), schemeContextConfig, null))
                            .addAll(candidates);
                }
                // Only groups where every target came up empty end here; nothing is dispatched for
                // them.
                if (!matched) {
                    log.info("核销平台：手工核销方案" + matchGroup.getSchemeConfig().getName() + "未匹配到选中的数据，匹配值" + matchGroup.getMatchKeys());
                    continue;
                }
            }
            // Reached only by groups that are actually dispatched.
            setMatchObj(true);
            // Each group is dispatched on its own, with its own scheme config and exactly one
            // queue group.
            new WriteOffBillDispatcher(getTypeContext()).dispatch(schemeContextConfig,
                    Collections.singletonList(new WriteOffQueueGroup(sortQueues(queues, matchGroup.getSchemeConfig()))));
        }
    }
}
