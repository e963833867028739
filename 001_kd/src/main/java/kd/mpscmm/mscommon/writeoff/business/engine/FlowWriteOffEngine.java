/*
 * Runs workflow write-off for bills that have just executed an operation. execute finds the
 * write-off types whose enabled scheme sets register that bill and operation. It loads the bills
 * and those types' configs into one execution context with one sequence number. For each type, it
 * then builds match groups from the triggering bills and runs three steps: refresh write-off
 * numbers, core write-off, and write-back. Each type runs in its own try block and saves its own
 * log, so a failing type is logged with its exception while the rest continue.
 */
package kd.mpscmm.mscommon.writeoff.business.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffConfigManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeContextFlowConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WorkflowBillOperateConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WorkflowSchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.step.UpdateWriteOffNumberSetpAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.step.WriteBackBillSetpAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.step.WriteOffCoreSetpAction;
import kd.mpscmm.mscommon.writeoff.business.engine.core.FlowWfGroupExecutor;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.WfMatchRelation;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffNLogInfo;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.FlowWriteOffReqParam;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffNLogConsts;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffGroupHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffLogHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteSeqHelper;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;

/**
 * 流程核销：单据执行核销方案集上登记的核销操作后，对每个启用方案集的核销类型，
 * 按流程核销方案的各方案行匹配对方单据并核销，依次执行刷新核销数量、核销、回写单据三个步骤。
 * 每个核销类型单独执行，失败时该类型的记录、快照、回写全部回滚，只留下带异常类型的执行日志
 */
public class FlowWriteOffEngine {

    private static final Log logger = LogFactory.getLog(FlowWriteOffEngine.class);

    /**
     * Configs are loaded once for all matched types; each type then gets its own
     * WriteOffTypeContext built on the shared execution context.
     */
    public static void execute(DynamicObject[] dataEntities, String operationKey) {
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // The entity key is taken from the first entity, and all primary keys are loaded under
        // that type.
        String entity = dataEntities[0].getDataEntityType().getName();
        // "A" selects write-off scheme sets rather than allocation ones ("B"); if no enabled set
        // matches, nothing runs.
        Map<Long, Set<String>> typeAliases = getSchemeSetTypes(entity, operationKey, "A");
        if (typeAliases.isEmpty()) {
            return;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        Object[] pks = Arrays.stream(dataEntities).map(DynamicObject::getPkValue).toArray();
        // Reloads the bills by primary key so the bill numbers in the logs come from stored data.
        DynamicObject[] bills = BusinessDataServiceHelper.load(pks, entityType);
        List<String> billNos = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            // The cast to BillEntityType supplies the bill-number field name; an entity whose type
            // is not a BillEntityType throws ClassCastException here.
            billNos.add(bill.getString(((BillEntityType) entityType).getBillNo()));
        }
        WriteOffExecuteContext executeContext = new WriteOffExecuteContext(new FlowWriteOffReqParam());
        // One sequence number is shared by every type's log and config in this run.
        String seq = WriteSeqHelper.getSeq();
        for (Object pk : pks) {
            // 触发核销的单据的记录用本次执行的序号
            executeContext.getSeqMap().put(CommonUtils.getWfBillKey(entity, pk), seq);
        }
        // Logs are prepared for every type before configs load, so a load failure can still save
        // one log per type.
        for (Long typeId : typeAliases.keySet()) {
            WriteOffNLogInfo logInfo = executeContext.getWriteOffLogByTypeId(typeId);
            logInfo.setWfSeq(seq);
            logInfo.setWfTypeId(typeId);
            logInfo.setWfMode(WriteOffNLogConsts.WF_MODE_FLOW);
            logInfo.setOperate(operationKey);
            logInfo.setSrcBillInfo(entity, Arrays.asList(pks), billNos);
        }
        try {
            WriteOffConfigLoader.load(executeContext, typeAliases.keySet());
        } catch (Exception e) {
            logger.error("核销平台：加载核销配置失败" + ExceptionUtils.getExceptionStackTraceMessage(e));
            WriteOffLogHelper.saveLogsWithExeption(executeContext.getWriteOffLogs(), e);
            return;
        }
        for (Map.Entry<Long, Set<String>> typeAlias : typeAliases.entrySet()) {
            WriteOffTypeConfig typeConfig = executeContext.getConfigManager().getWfTypeConfigById(typeAlias.getKey());
            WriteOffNLogInfo logInfo = executeContext.getWriteOffLogByTypeId(typeConfig.getId());
            try {
                // Stamps this run's sequence on the shared type config before the type context is
                // built from it.
                typeConfig.setWfseq(seq);
                WriteOffTypeContext typeContext = new WriteOffTypeContext(executeContext, typeConfig);
                typeContext.getMatchGroup().addAll(buildMatchGroups(typeContext, Arrays.asList(pks), typeAlias.getValue()));
                // All three steps receive the same type context, whose match groups were filled
                // just above.
                new UpdateWriteOffNumberSetpAction().execute(typeContext);
                new WriteOffCoreSetpAction(new FlowWfGroupExecutor()).execute(typeContext);
                new WriteBackBillSetpAction().execute(typeContext);
                // A log whose steps set no error type is saved as a match error, so every saved
                // log carries an error type.
                if (logInfo.getErrorType() == null) {
                    // 没有可核销的数据
                    logInfo.setErrorType(WriteOffNLogConsts.ERROR_MATCH);
                }
                WriteOffLogHelper.saveLogs(Collections.singletonList(logInfo));
            } catch (Exception e) {
                logger.error("核销平台：核销类别【" + typeConfig.getName() + "】核销失败" + ExceptionUtils.getExceptionStackTraceMessage(e));
                WriteOffLogHelper.saveLogsWithExeption(Collections.singletonList(logInfo), e);
            }
        }
    }

    /**
     * 匹配组：触发核销的各单据别名的核销对象（普通对象，满足单据过滤条件的），按流程核销方案的每个方案行、
     * 按匹配规则中以该别名为源单据的关系的匹配字段取值分组。
     * 方案行既不是单边核销、方案又不是无条件匹配，且匹配规则中没有以该别名为源单据的关系时，该方案行不核销该单据
     */
    private static List<WriteOffMatchGroup> buildMatchGroups(WriteOffTypeContext typeContext, List<Object> billIds, Set<String> aliases) {
        WriteOffTypeConfig typeConfig = typeContext.getTypeConfig();
        WriteOffConfigManager manager = typeContext.getExecuteContext().getConfigManager();
        WorkflowSchemeConfig workflowScheme = manager.getWorkflowSchemeByWriteOffTypeId(typeConfig.getId());
        List<WriteOffMatchGroup> groups = new ArrayList<>(16);
        // Without a workflow scheme for the type, no groups are built and the steps run with an
        // empty group list.
        if (workflowScheme == null) {
            return groups;
        }
        for (String alias : aliases) {
            WriteOffBillConfig billConfig = typeConfig.getBillConf(alias);
            if (billConfig == null) {
                continue;
            }
            List<WriteOffObject> srcObjects = new ArrayList<>(16);
            String selectFields = typeContext.getBillSelectFields(billConfig);
            // Source objects are built once per alias from the triggering bill ids, and only those
            // that pass the bill's filter conditions are kept; the same list is reused for every
            // scheme row.
            for (WriteOffObject writeOffObject : WriteOffGroupHelper.buildPlainWriteOffObjects(typeConfig, billConfig, selectFields, billIds)) {
                if (WriteOffGroupHelper.isPassCondition(billConfig, writeOffObject.getWriteOffObjectBase())) {
                    srcObjects.add(writeOffObject);
                }
            }
            for (WorkflowBillOperateConfig operateConfig : workflowScheme.getBillOperateConfigs()) {
                for (SchemeContextFlowConfig schemeContextConfig : operateConfig.getSchemeContextConfigs()) {
                    // Each scheme sub-row leads to its scheme and, through the scheme, to its
                    // match rule, both looked up among this type's configs.
                    SchemeConfig schemeConfig = manager.getSchemeConfigById(schemeContextConfig.getSchemeId(), typeConfig.getId());
                    MatchRuleConfig matchRule = manager.getMatchRuleConfigBySchemeId(schemeConfig.getId(), typeConfig.getId());
                    List<WfMatchRelation> relations = new ArrayList<>(4);
                    // Without a match rule, relations stay empty and every source object falls
                    // into one group with an empty key, provided there is at least one object.
                    if (matchRule != null) {
                        for (WfMatchRelation relation : WfMatchRelation.build(matchRule)) {
                            if (alias.equals(relation.getSrcBillTypeKey())) {
                                relations.add(relation);
                            }
                        }
                        // A rule with no relation for this alias skips the row unless the row is
                        // single-sided; a single-sided row then groups everything under the empty
                        // key.
                        if (relations.isEmpty() && !schemeContextConfig.isSingle()) {
                            continue;
                        }
                    }
                    Map<List<Object>, List<WriteOffObject>> keyGroups = new LinkedHashMap<>(16);
                    for (WriteOffObject srcObject : srcObjects) {
                        // The key joins each relation's match keys in relation order; for example,
                        // keys [1001] and ["CNY"] give [1001, "CNY"], and equal lists share one
                        // group because List equality compares elements.
                        List<Object> keys = new ArrayList<>(8);
                        for (WfMatchRelation relation : relations) {
                            keys.addAll(relation.getMatchKeys(srcObject.getWriteOffObjectBase()));
                        }
                        // The LinkedHashMap keeps groups in the order in which their first object
                        // appeared.
                        keyGroups.computeIfAbsent(keys, k -> new ArrayList<>(8)).add(srcObject);
                    }
                    for (Map.Entry<List<Object>, List<WriteOffObject>> keyGroup : keyGroups.entrySet()) {
                        // Groups are made per distinct key and per scheme row, so one source
                        // object can appear in the groups of several scheme rows.
                        groups.add(new WriteOffMatchGroup(billConfig, keyGroup.getValue(), schemeConfig, operateConfig, schemeContextConfig,
                                keyGroup.getKey()));
                    }
                }
            }
        }
        return groups;
    }

    /**
     * 单据执行该操作时要核销（A）或分摊（B）的类型：启用的该类方案集中，单据行为该单据、核销操作包含该操作的，
     * 类型ID -> 触发的单据别名
     */
    public static Map<Long, Set<String>> getSchemeSetTypes(String entity, String operationKey, String writeOffType) {
        // The query narrows the search to enabled sets of the given type that have some bill row
        // for the entity; each row is checked again below because a set can also hold rows for
        // other bills or operations.
        QFilter filter = new QFilter("msmod_scheme_bill.writeoffbill.wfbill", "=", entity);
        filter.and("writeofftype.writeofftype", "=", writeOffType);
        filter.and("enable", "=", true);
        Map<Long, Set<String>> typeAliases = new LinkedHashMap<>(4);
        for (DynamicObject schemeSet : BusinessDataServiceHelper.loadFromCache("msmod_schemeset", filter.toArray()).values()) {
            Long typeId = (Long) schemeSet.getDynamicObject("writeofftype").getPkValue();
            for (DynamicObject schemeBill : schemeSet.getDynamicObjectCollection("msmod_scheme_bill")) {
                DynamicObject writeOffBill = schemeBill.getDynamicObject("writeoffbill");
                String op = schemeBill.getString("writeoffop");
                // A row is skipped when its bill or operation list is missing, when its bill is
                // another entity, or when the operation key is not in the comma-separated list;
                // for example, "save,audit" matches "audit" but not "aud".
                if (writeOffBill == null || op == null || !entity.equals(writeOffBill.getDynamicObject("wfbill").getString("number"))
                        || !Arrays.asList(op.split(",")).contains(operationKey)) {
                    continue;
                }
                // Aliases are kept without duplicates in insertion order, and a type appears only
                // if at least one of its rows matched.
                typeAliases.computeIfAbsent(typeId, k -> new LinkedHashSet<>(4)).add(CommonHelper.getWfBillKey(writeOffBill));
            }
        }
        return typeAliases;
    }
}
