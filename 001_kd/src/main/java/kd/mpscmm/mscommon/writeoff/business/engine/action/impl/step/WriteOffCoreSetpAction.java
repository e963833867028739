/*
 * Runs the core matching step by passing match groups to the injected group executor. For flow
 * write-offs, it orders the groups by their flow configuration and buckets them by scheme id and
 * flow row id, then executes each bucket separately in that order. Otherwise all groups run as one
 * batch. For red-blue write-off under a flow, objects are also indexed by bill alias and handed to
 * the context when exactly two aliases appear. Before each batch the groups are filtered and
 * emptied ones dropped, and a positive match from the executor sets the match flag on the context.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl.step;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeContextFlowConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WorkflowBillOperateConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.action.AbstractWriteOffStepAction;
import kd.mpscmm.mscommon.writeoff.business.engine.core.AbstractWfGroupExecutor;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.common.consts.CommonConst;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;

public class WriteOffCoreSetpAction extends AbstractWriteOffStepAction {

    /**
     * One executor instance is reinitialised with the type context before every batch.
     */
    private AbstractWfGroupExecutor wfGroupExecutor;

    public WriteOffCoreSetpAction(AbstractWfGroupExecutor wfGroupExecutor) {
        this.wfGroupExecutor = wfGroupExecutor;
    }

    @Override
    protected void doAction() {
        WriteOffTypeContext executeContext = getExecuteContext();
        List<WriteOffMatchGroup> allWriteOffGroups = executeContext.getMatchGroup();
        if (getWFExecuteContext().isFlowWriteOff()) {
            LinkedHashMap<String, List<WriteOffMatchGroup>> sortByFlows = sortByFlows(allWriteOffGroups);
            if (getExecuteContext().getTypeConfig().isRBWriteOff()) {
                Map<String, Map<Object, WriteOffObject>> billToObjs = sortByBillConfig(allWriteOffGroups);
                // The index is registered only when the groups span exactly two bill aliases; with
                // one alias nothing is added.
                if (billToObjs != null && billToObjs.size() == 2) {
                    log.info("核销平台：红蓝核销——红单和蓝单一起触发核销且可能相互核销");
                    executeContext.addRedBuleSrcObject(billToObjs);
                }
            }
            for (List<WriteOffMatchGroup> writeOffMatchGroup : sortByFlows.values()) {
                doWriteOff(writeOffMatchGroup);
            }
        } else {
            doWriteOff(allWriteOffGroups);
        }
    }

    /**
     * Builds a map from bill alias to a map of object pk to object. A pk repeated under one alias
     * keeps the last object seen.
     */
    private Map<String, Map<Object, WriteOffObject>> sortByBillConfig(List<WriteOffMatchGroup> allWriteOffGroups) {
        Map<String, Map<Object, WriteOffObject>> result = new HashMap<>(16);
        for (WriteOffMatchGroup group : allWriteOffGroups) {
            String billAlias = group.getBillTypeConfig().getBillAlias();
            Map<Object, WriteOffObject> idToObj = MapUtils.mapGetMapValue(result, billAlias);
            List<WriteOffObject> writeOffObjects = group.getWriteOffObjects();
            for (WriteOffObject writeOffObject : writeOffObjects) {
                idToObj.put(writeOffObject.getWriteOffObjectPk(), writeOffObject);
            }
        }
        return result;
    }

    private LinkedHashMap<String, List<WriteOffMatchGroup>> sortByFlows(List<WriteOffMatchGroup> allWriteOffGroups) {
        // Groups without a flow config go first, then ascending flow seq, then ascending flow row id.
        // In one flow row, groups of one scheme keep their order; otherwise the scheme listed first
        // in the row goes first.
        allWriteOffGroups.sort((o1, o2) -> {
            WorkflowBillOperateConfig wfFlowConfig1 = o1.getWfFlowConfig();
            WorkflowBillOperateConfig wfFlowConfig2 = o2.getWfFlowConfig();
            if (wfFlowConfig1 == null) {
                return wfFlowConfig2 == null ? 0 : -1;
            }
            if (wfFlowConfig2 == null) {
                return 1;
            }
            // The seq value is read from the flow row's data object; when both are equal, the
            // comparison falls through to the row id.
            Integer seq1 = wfFlowConfig1.getObj().getInt("seq");
            Integer seq2 = wfFlowConfig2.getObj().getInt("seq");
            if (Integer.compare(seq1, seq2) != 0) {
                return seq1 - seq2;
            }
            if (!wfFlowConfig1.getObjId().equals(wfFlowConfig2.getObjId())) {
                return Long.compare((Long) wfFlowConfig1.getObjId(), (Long) wfFlowConfig2.getObjId());
            }
            SchemeConfig schemeConfig1 = o1.getSchemeConfig();
            SchemeConfig schemeConfig2 = o2.getSchemeConfig();
            if (schemeConfig1.getId().equals(schemeConfig2.getId())) {
                return 0;
            }
            // Walks the scheme list of the first group's flow row, and whichever of the two
            // schemes appears first wins. If neither appears, the groups tie.
            for (SchemeContextFlowConfig configs : wfFlowConfig1.getSchemeContextConfigs()) {
                if (schemeConfig1.getId().equals(configs.getSchemeId())) {
                    return -1;
                }
                if (schemeConfig2.getId().equals(configs.getSchemeId())) {
                    return 1;
                }
            }
            return 0;
        });
        // Keys take the form schemeId-flowRowId, with a part left empty when it is missing. For
        // example, scheme 5 on row 9 gives "5-9" and a group without a flow config gives "5-".
        // Insertion order keeps the buckets in sorted order.
        LinkedHashMap<String, List<WriteOffMatchGroup>> sortedMap = new LinkedHashMap<>();
        for (WriteOffMatchGroup writeOffMatchGroup : allWriteOffGroups) {
            StringBuilder key = new StringBuilder();
            SchemeConfig schemeConfig = writeOffMatchGroup.getSchemeConfig();
            if (schemeConfig != null) {
                key.append(schemeConfig.getId());
            }
            key.append("-");
            WorkflowBillOperateConfig wfFlowConfig = writeOffMatchGroup.getWfFlowConfig();
            if (wfFlowConfig != null) {
                key.append(wfFlowConfig.getObjId());
            }
            MapUtils.mapGetListValue(sortedMap, key.toString()).add(writeOffMatchGroup);
        }
        return sortedMap;
    }

    private void doWriteOff(List<WriteOffMatchGroup> matchGroups) {
        // The first group is read before filtering, so the list must be non-empty on entry.
        log.info("核销平台执行核销方案" + matchGroups.get(0).getSchemeConfig().getName());
        //从新增匹配数据剔除不需要处理的
        filterMatchGroups(matchGroups);
        //过滤后无匹配数据，且非isSingle模式时直接返回
        if (matchGroups.isEmpty() && !getWFExecuteContext().isSingle()) {
            return;
        }
        //添加核销标志
        getExecuteContext().addMatchParams(CommonConst.CAN_WRITEOFF, true);
        wfGroupExecutor.init(getExecuteContext());
        wfGroupExecutor.doExecute(matchGroups);
        // IS_MATCH is only ever set to true here, so a single batch that matched marks the whole
        // type.
        if (wfGroupExecutor.getMatchObj()) {
            getExecuteContext().addMatchParams(CommonConst.IS_MATCH, true);
        }
    }

    //只组装可核销的数据
    private void filterMatchGroups(List<WriteOffMatchGroup> matchGroups) {
        Iterator<WriteOffMatchGroup> iterator = matchGroups.iterator();
        while (iterator.hasNext()) {
            WriteOffMatchGroup matchGroup = iterator.next();
            // filter() trims each group's objects in place, and a group left empty is removed from
            // the batch about to run.
            matchGroup.filter();
            if (matchGroup.getWriteOffObjects().isEmpty()) {
                iterator.remove();
            }
        }
    }

}
