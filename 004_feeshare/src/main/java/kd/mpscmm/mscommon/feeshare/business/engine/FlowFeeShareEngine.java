/*
 * Runs flow fee sharing for the entities of one operation. execute finds the share types whose
 * scheme sets register this entity and operation, then reloads the bills. For each type it opens a
 * new transaction, builds match groups, and runs the core share step and then the write-back step.
 * All type logs share one sequence and record the mode, the operation and the source bills; a
 * failure rolls back only that type's transaction, and the log is saved with the exception.
 * buildMatchGroups groups source objects by scheme, match values and share standard, with help
 * from getRelation and getMatchKeys.
 */
package kd.mpscmm.mscommon.feeshare.business.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.mpscmm.mscommon.feeshare.business.config.manager.FeeShareConfigManager;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareBillConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsMatchConditionConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsMatchRelationConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsSchemeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.ShareRuleBillConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.ShareRuleConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.action.impl.step.FeeShareCoreSetpAction;
import kd.mpscmm.mscommon.feeshare.business.engine.action.impl.step.WriteBackBillSetpAction;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareLogInfo;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareMatchGroup;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareObject;
import kd.mpscmm.mscommon.feeshare.business.engine.param.impl.FlowFeeShareReqParam;
import kd.mpscmm.mscommon.feeshare.common.util.MatcherUtil;
import kd.mpscmm.mscommon.feeshare.lang.EngineLang;
import kd.mpscmm.mscommon.writeoff.business.engine.FlowWriteOffEngine;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffNLogInfo;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffNLogConsts;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffLogHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteSeqHelper;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;
import kd.sdk.mpscmm.mscommon.feeshare.params.FeeShareObjectBase;

/**
 * 流程分摊：单据执行分摊方案集（分摊类型 B）上登记的分摊操作后，对每个分摊类型，
 * 按各分摊方案的匹配规则匹配对方单据、按分摊规则计算分摊额，生成分摊记录、快照并反写单据。
 * 每个分摊类型在自己的事务中执行，失败时该类型的记录、快照、反写全部回滚，只留下带异常类型的执行日志
 */
public class FlowFeeShareEngine {

    private static final Log logger = LogFactory.getLog(FlowFeeShareEngine.class);

    public static void execute(DynamicObject[] dataEntities, String operationKey) {
        // Null or empty input returns before any metadata or configuration lookup.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // The first entity's type name is used for all entities, so one call must carry entities
        // of a single type.
        String entity = dataEntities[0].getDataEntityType().getName();
        // The result maps each share type id to the bill aliases registered for this entity and
        // operation; an empty map means no sharing is set up here.
        Map<Long, Set<String>> typeAliases = FlowWriteOffEngine.getSchemeSetTypes(entity, operationKey, "B");
        if (typeAliases.isEmpty()) {
            return;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        Object[] pks = Arrays.stream(dataEntities).map(DynamicObject::getPkValue).toArray();
        // Bills are reloaded by primary key with the full entity type, and these loaded bills, not
        // the operation's entities, feed the bill numbers and the match groups.
        DynamicObject[] bills = BusinessDataServiceHelper.load(pks, entityType);
        List<String> billNos = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            // Casts to BillEntityType to read the bill number field, so an entity type that is not
            // a bill type throws ClassCastException.
            billNos.add(bill.getString(((BillEntityType) entityType).getBillNo()));
        }
        FeeShareExecuteContext executeContext = new FeeShareExecuteContext(new FlowFeeShareReqParam());
        // One sequence is taken for the whole call, so the logs of every share type from this
        // operation carry the same sequence.
        String seq = WriteSeqHelper.getSeq();
        for (Map.Entry<Long, Set<String>> typeAlias : typeAliases.entrySet()) {
            // This is the same log object the type context later gives to the steps, so messages
            // set during matching end up here.
            FeeShareLogInfo logInfo = executeContext.getWriteOffLogByTypeId(typeAlias.getKey());
            logInfo.setWfSeq(seq);
            logInfo.setWfTypeId(typeAlias.getKey());
            logInfo.setWfMode(WriteOffNLogConsts.WF_MODE_FLOW);
            logInfo.setOperate(operationKey);
            logInfo.setSrcBillInfo(entity, Arrays.asList(pks), billNos);
            Exception error = null;
            // requiresNew gives each share type its own transaction, so one type's failure does
            // not undo another type's results.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    // The type context is built inside the try, so a failure to load the type
                    // config is also caught, rolled back and logged.
                    FeeShareTypeContext typeContext = new FeeShareTypeContext(executeContext, FeeShareTypeConfig.buildById(typeAlias.getKey()));
                    typeContext.getMatchGroups().addAll(buildMatchGroups(typeContext, bills, typeAlias.getValue()));
                    // Core sharing runs before the write-back step, and both act on the same type
                    // context.
                    new FeeShareCoreSetpAction().execute(typeContext);
                    new WriteBackBillSetpAction().execute(typeContext);
                    // A step may already have set an error type; only when none is set is the
                    // outcome decided here, with ERROR_MATCH when no record was registered and
                    // ERROR_SUCCESS otherwise.
                    if (logInfo.getErrorType() == null) {
                        // 没有可分摊的数据时为B
                        logInfo.setErrorType(typeContext.getRecordManager().isEmpty() ? WriteOffNLogConsts.ERROR_MATCH : WriteOffNLogConsts.ERROR_SUCCESS);
                    }
                } catch (Exception e) {
                    // Only marks the rollback; closing the handle at the end of the
                    // try-with-resources undoes this type's database changes.
                    tx.markRollback();
                    logInfo.markTaskNotSend();
                    error = e;
                }
            }
            // Logs are saved after the transaction has closed, so a failed type's log survives its
            // rollback.
            List<WriteOffNLogInfo> logs = Collections.singletonList(logInfo);
            if (error == null) {
                WriteOffLogHelper.saveLogs(logs);
            } else {
                logger.error("费用分摊：分摊类别【" + typeAlias.getKey() + "】分摊失败" + ExceptionUtils.getExceptionStackTraceMessage(error));
                WriteOffLogHelper.saveLogsWithExeption(logs, error);
            }
        }
    }

    /**
     * 匹配组：触发分摊的各单据别名的分摊对象，按分摊类型的每个分摊方案、按方案匹配规则中由该别名匹配对方单据的关系的匹配值分组；
     * 费用单对象扣减已分摊金额，并按方案分摊规则的分摊标准再分组。方案没有这样的关系、对象没有适用的分摊标准时记入日志，不分摊
     */
    private static List<FeeShareMatchGroup> buildMatchGroups(FeeShareTypeContext typeContext, DynamicObject[] bills, Set<String> aliases) {
        FeeShareTypeConfig typeConfig = typeContext.getTypeConfig();
        FeeShareConfigManager manager = typeContext.getExecuteContext().getConfigManager();
        FeeShareLogInfo logInfo = typeContext.getWriteOffLog();
        List<FeeShareMatchGroup> groups = new ArrayList<>(16);
        for (String alias : aliases) {
            FeeShareBillConfig billConfig = typeConfig.getBillConf(alias);
            // Aliases without a bill config in this type are skipped without a log message.
            if (billConfig == null) {
                continue;
            }
            // Non-assist aliases are the fee side. Their snapshots are loaded, and each object
            // first has its already-shared amount deducted, with objects that deductShared rejects
            // dropped. Assist-side objects are kept whole and get no share standard.
            boolean mainMatch = !billConfig.isShareAssist();
            if (mainMatch) {
                // Snapshots for all bill pks under this alias's bill type are loaded before
                // deductShared reads them.
                typeContext.getSnapshotContext().loadSnapShootMap(Arrays.asList(Arrays.stream(bills).map(DynamicObject::getPkValue).toArray()), billConfig.getBillType());
            }
            List<FeeShareObject> srcObjects = new ArrayList<>(16);
            for (DynamicObject bill : bills) {
                for (FeeShareObject srcObject : FeeShareObject.createShareObjects(typeConfig, billConfig, bill)) {
                    if (!mainMatch || srcObject.deductShared(typeContext.getSnapshotContext())) {
                        srcObjects.add(srcObject);
                    }
                }
            }
            // The target is the opposite side: fee-side sources match against the assist config's
            // alias, and assist sources match against the main config's alias.
            String targetAlias = (mainMatch ? typeConfig.getAssistShareConfig() : typeConfig.getMainShareConfig()).getBillAlias();
            for (FsSchemeConfig schemeConfig : manager.getSchemeConfigs(typeConfig.getId())) {
                // A scheme with no relation from this alias to the target is logged and skipped
                // for every object.
                FsMatchRelationConfig relation = getRelation(manager, schemeConfig, alias, targetAlias);
                if (relation == null) {
                    logInfo.setErrorMessageStr(EngineLang.notAllowExecuteNoCondition(schemeConfig));
                    continue;
                }
                ShareRuleConfig shareRule = manager.getShareRuleConfig(schemeConfig.getShareRuleId());
                // Both maps use the same key: the match values in the relation's condition order,
                // plus the standard's object id, which is null for assist objects. For example,
                // two fee objects with values [m1, c1] under standard s1 share the key [m1, c1,
                // s1] and one group, while a third under s2 gets its own group. Groups stay in
                // first-seen order.
                Map<List<Object>, List<FeeShareObject>> keyGroups = new LinkedHashMap<>(16);
                Map<List<Object>, ShareRuleBillConfig> keyStandards = new LinkedHashMap<>(16);
                for (FeeShareObject srcObject : srcObjects) {
                    ShareRuleBillConfig standard = null;
                    if (mainMatch) {
                        // The first standard whose condition passes is used. If none passes, the
                        // object is logged and left out of this scheme's groups, but later schemes
                        // still consider it.
                        standard = shareRule.getShareBillConifg(srcObject.getFeeShareObjectBase());
                        if (standard == null) {
                            logInfo.setErrorMessageStr(EngineLang.noMatchedShareRuleBill(shareRule));
                            continue;
                        }
                    }
                    List<Object> key = new ArrayList<>(getMatchKeys(relation, srcObject.getFeeShareObjectBase()));
                    key.add(standard == null ? null : standard.getObjId());
                    keyGroups.computeIfAbsent(key, k -> new ArrayList<>(8)).add(srcObject);
                    // Overwriting is harmless: because the standard id is part of the key, every
                    // put for one key stores the same standard.
                    keyStandards.put(key, standard);
                }
                for (Map.Entry<List<Object>, List<FeeShareObject>> keyGroup : keyGroups.entrySet()) {
                    // subList drops the trailing standard id and leaves only the match values; it
                    // is a view over the key list.
                    List<Object> matchKeys = keyGroup.getKey().subList(0, keyGroup.getKey().size() - 1);
                    groups.add(new FeeShareMatchGroup(billConfig, schemeConfig, relation, keyStandards.get(keyGroup.getKey()),
                            keyGroup.getValue(), matchKeys));
                }
            }
        }
        return groups;
    }

    /**
     * 方案匹配规则中由源单别名匹配目标单别名的关系，没有匹配规则或关系时为null
     */
    private static FsMatchRelationConfig getRelation(FeeShareConfigManager manager, FsSchemeConfig schemeConfig, String srcAlias, String targetAlias) {
        // With no match rule on the scheme there is no relation, and the caller logs and skips the
        // scheme.
        if (schemeConfig.getMatchRuleId() == null) {
            return null;
        }
        for (FsMatchRelationConfig relation : manager.getMatchRuleConfig(schemeConfig.getMatchRuleId()).getRelationConfigs()) {
            // The first relation in row order whose source and target aliases both equal the
            // requested ones wins.
            if (srcAlias.equals(relation.getSrcBillTypeKey()) && targetAlias.equals(relation.getTargetBillTypeKey())) {
                return relation;
            }
        }
        return null;
    }

    /**
     * 分摊对象的匹配值，与关系的匹配条件同序：基础资料取主键，物料、客户、供应商取主数据（masterid）
     */
    private static List<Object> getMatchKeys(FsMatchRelationConfig relation, FeeShareObjectBase srcObject) {
        List<Object> keys = new ArrayList<>(4);
        for (FsMatchConditionConfig config : relation.getMatchConditionConfigs()) {
            Object value = srcObject.getValue(config.getSrcBillFieldKey());
            // When MatcherUtil.isUseMasterid accepts the source property type, the masterid
            // replaces the data object, so objects pointing at different records with the same
            // masterid produce the same key.
            if (value instanceof DynamicObject && MatcherUtil.isUseMasterid(config.getSrcPropType())) {
                value = ((DynamicObject) value).get("masterid");
            }
            // One entry per condition, in condition order, so the keys of different objects line
            // up position by position.
            keys.add(DynamicObjectUtil.getObjectPk(value));
        }
        return keys;
    }
}
