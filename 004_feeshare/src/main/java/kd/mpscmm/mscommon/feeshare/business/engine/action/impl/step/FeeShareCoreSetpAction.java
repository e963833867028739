/*
 * Runs the match-and-share step for one fee-share type. Each match group in the type context
 * becomes a primary-key query on the opposite bill type. The loaded bills are split into share
 * objects and filtered by the relation's match rules, and the survivors form one
 * FeeShareHandleGroup. Handle groups are bucketed by scheme id in first-seen order, and each
 * bucket goes to its own StandardFeeShareStrategy initialised with that scheme's share rule. The
 * type context is shared state: it is flagged as write-off up front and as matched once any group
 * finds targets, and in the reverse direction its snapshot context is loaded before targets deduct
 * amounts already shared.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.action.impl.step;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareBillConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsFieldInfo;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsMatchConditionConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsMatchRelationConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsSchemeConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.FeeShareTypeContext;
import kd.mpscmm.mscommon.feeshare.business.engine.action.AbstractFeeShareStepAction;
import kd.mpscmm.mscommon.feeshare.business.engine.core.FeeShareHandleGroup;
import kd.mpscmm.mscommon.feeshare.business.engine.core.feeshare.impl.StandardFeeShareStrategy;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareMatchGroup;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareObject;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FsDataTable;
import kd.mpscmm.mscommon.feeshare.common.util.MatcherUtil;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.IWFFilter;

/**
 * 匹配并分摊：每个匹配组按方案的匹配关系到数据库中查出对方单据的行，组成待分摊组
 * （费用单触发时对方为被分摊单据，按组的分摊标准取分子；被分摊单据触发时对方为费用单，扣减已分摊金额），
 * 再按方案分批交给标准分摊策略分摊并登记分摊记录
 */
public class FeeShareCoreSetpAction extends AbstractFeeShareStepAction {

    @Override
    protected boolean isSkipAction() {
        // With no match groups the whole step is skipped, so doAction always sees at least one
        // group.
        return getExecuteContext().getMatchGroups().isEmpty();
    }

    @Override
    protected void doAction() {
        FeeShareTypeContext typeContext = getExecuteContext();
        // Set unconditionally, even if no group later matches; setMatch is only raised for a group
        // that found targets.
        typeContext.setWriteOff(true);
        // LinkedHashMap keeps schemes in the order their first matching group appears, so
        // strategies run in match-group order.
        Map<Long, List<FeeShareHandleGroup>> schemeGroups = new LinkedHashMap<>(4);
        Map<Long, FsSchemeConfig> schemes = new LinkedHashMap<>(4);
        for (FeeShareMatchGroup matchGroup : typeContext.getMatchGroups()) {
            // True when the group's own bill config is not the assist side; the targets are then
            // built as share assists with the group's numerator field, otherwise as share objects
            // of the main config.
            boolean mainMatch = !matchGroup.getBillConfig().isShareAssist();
            List<FeeShareObject> matched = findTargets(matchGroup, mainMatch);
            // A group with no targets is only logged; it reaches no strategy and does not mark the
            // context as matched.
            if (matched.isEmpty()) {
                log.info("费用分摊：分摊方案" + matchGroup.getSchemeConfig().getName() + "未匹配到数据，匹配值" + matchGroup.getMatchKeys());
                continue;
            }
            typeContext.setMatch(true);
            Long schemeId = matchGroup.getSchemeConfig().getId();
            // Kept so the second loop can read the share rule id per scheme; a later group with
            // the same id replaces the stored config.
            schemes.put(schemeId, matchGroup.getSchemeConfig());
            schemeGroups.computeIfAbsent(schemeId, k -> new ArrayList<>(8)).add(new FeeShareHandleGroup(matchGroup, mainMatch, matched));
        }
        for (Map.Entry<Long, List<FeeShareHandleGroup>> schemeGroup : schemeGroups.entrySet()) {
            // A fresh strategy per scheme, because init binds exactly one share rule to the
            // instance.
            StandardFeeShareStrategy strategy = new StandardFeeShareStrategy();
            strategy.init(typeContext, getWFExecuteContext().getConfigManager().getShareRuleConfig(schemes.get(schemeGroup.getKey()).getShareRuleId()));
            strategy.batchExecute(schemeGroup.getValue());
        }
    }

    /**
     * 匹配组的对方对象：按匹配条件查询对方单据，再逐行按匹配条件筛选
     */
    private List<FeeShareObject> findTargets(FeeShareMatchGroup matchGroup, boolean mainMatch) {
        FeeShareTypeContext typeContext = getExecuteContext();
        FeeShareTypeConfig typeConfig = typeContext.getTypeConfig();
        // The opposite side of the group: the assist config when the main side triggered, the main
        // config otherwise.
        FeeShareBillConfig targetConfig = mainMatch ? typeConfig.getAssistShareConfig() : typeConfig.getMainShareConfig();
        // Its id column name becomes the field the query filters are built against: the share
        // rule's numerator field when main, the main config's write-off column field otherwise.
        FsFieldInfo targetField = mainMatch ? matchGroup.getShareRuleBillConfig().getNumerator().getWfFieldInfo()
                : targetConfig.getWriteOffColumnConfig().getWfFieldInfo();
        String targetType = targetConfig.getBillType();
        String targetIdField = targetField.getWfCalcFieldIdName();
        FsMatchRelationConfig relation = matchGroup.getRelationConfig();
        List<FsMatchConditionConfig> conditions = relation.getMatchConditionConfigs();
        // One-row table (row key 0L) holding the group's match values; condition i is paired with
        // match key i, so getMatchKeys needs at least as many entries as there are conditions.
        FsDataTable keyTable = FsDataTable.create(relation.getMatchCondtionFields().toArray(new String[0]));
        for (int i = 0; i < conditions.size(); i++) {
            keyTable.addData(0L, conditions.get(i).getSrcBillFieldKey(), matchGroup.getMatchKeys().get(i));
        }
        List<QFilter> filters = MatcherUtil.buildQueryFilter(conditions, keyTable, targetIdField);
        List<Object> billIds = QueryServiceHelper.queryPrimaryKeys(targetType, filters.toArray(new QFilter[0]), "id", -1);
        if (billIds.isEmpty()) {
            // The caller only checks isEmpty, so the immutable empty list is enough.
            return Collections.emptyList();
        }
        if (!mainMatch) {
            // Only the reverse direction loads snapshots, and it must happen before the objects
            // are built, because deductShared below reads the snapshot context for these bills.
            typeContext.getSnapshotContext().loadSnapShootMap(billIds, targetType);
        }
        List<IWFFilter> matchFilters = relation.buildMatchRuleFilter(matchGroup, targetIdField, false);
        List<FeeShareObject> targets = new ArrayList<>(16);
        // Bills are loaded in full by the queried ids; one bill can yield several share objects.
        for (DynamicObject bill : BusinessDataServiceHelper.load(billIds.toArray(), EntityMetadataCache.getDataEntityType(targetType))) {
            List<FeeShareObject> billObjects = mainMatch
                    ? FeeShareObject.createShareAssists(typeConfig, targetConfig, bill, matchGroup.getShareRuleBillConfig())
                    : FeeShareObject.createShareObjects(typeConfig, targetConfig, bill);
            for (FeeShareObject target : billObjects) {
                // The && short-circuits: deductShared runs only for objects that passed every
                // match filter, and in the reverse direction an object is kept only if
                // deductShared returns true.
                if (isMatch(matchFilters, target) && (mainMatch || target.deductShared(typeContext.getSnapshotContext()))) {
                    targets.add(target);
                }
            }
        }
        return targets;
    }

    /**
     * Logical AND over all filters; an empty filter list matches every object.
     */
    private static boolean isMatch(List<IWFFilter> filters, FeeShareObject target) {
        for (IWFFilter filter : filters) {
            if (!filter.isMatch(target.getFeeShareObjectBase())) {
                return false;
            }
        }
        return true;
    }
}
