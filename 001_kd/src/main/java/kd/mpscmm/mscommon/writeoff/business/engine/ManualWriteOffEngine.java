/*
 * Runs a manual or manual-auto write-off for a single write-off type on a fresh execution context.
 * It loads only that type's configuration and builds one type context, which all later work
 * shares, along with its snapshots, match groups and records. Each page grid's bill IDs are turned
 * into plain write-off objects, and the main-side objects are grouped by match keys. The
 * update-number, core and write-back steps then run in that fixed order. One sequence number ties
 * together the log, the type config and every selected bill's sequence-map entry. Any runtime
 * exception is logged and rethrown unchanged.
 */
package kd.mpscmm.mscommon.writeoff.business.engine;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffConfigManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.BillSortConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.step.UpdateWriteOffNumberSetpAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.step.WriteBackBillSetpAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.step.WriteOffCoreSetpAction;
import kd.mpscmm.mscommon.writeoff.business.engine.core.ManualWfGroupExecutor;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.WfMatchRelation;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffNLogInfo;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.AbstractManualReqParam;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.ManualWriteOffReqParam;
import kd.mpscmm.mscommon.writeoff.common.consts.WfManualConst;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffNLogConsts;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffGroupHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffLogHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteSeqHelper;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;

/**
 * 手工核销：手工核销页面选定核销方案和单据行后执行。第i个页面表格对应核销类型中第i个参与核销的非自动生成单据（见 {@link #getManualBillConfigs}）。
 * 手工核销（ManualWriteOffReqParam）只核销选中的行，本次核销数量取页面上的余额（可改），方案按手工模式整行核销；
 * 手工自动核销（ManualAutoWfReqParam）核销页面给出的单据的全部未核销行，核销数量按单据数据减去快照，方案按自动模式逐个冲抵。
 * 两种方式都以按方案单据顺序第一个有数据的单据为主方，对方单据只在页面给出的行中按匹配规则匹配（{@link ManualWfGroupExecutor}）。
 * 依次执行刷新核销数量、核销、回写单据三个步骤；失败时抛出异常，核销记录、快照、回写和日志都不保存
 */
public class ManualWriteOffEngine {

    private static final Log logger = LogFactory.getLog(ManualWriteOffEngine.class);

    /**
     * @param reqParam 手工核销或手工自动核销的请求参数，扩展参数 billIdsMap 为各页面表格的单据ID
     * @return 生成的核销记录
     */
    public static List<DynamicObject> execute(AbstractManualReqParam reqParam) {
        // Any request that is not a ManualWriteOffReqParam is handled as manual-auto, both for the
        // log mode and for the operate code.
        boolean manual = reqParam instanceof ManualWriteOffReqParam;
        Long typeId = reqParam.getWfTypeId();
        WriteOffExecuteContext executeContext = new WriteOffExecuteContext(reqParam);
        // One sequence number per call, reused for the log, the type config and each selected
        // bill's entry in the sequence map, so every record of this run shares it.
        String seq = WriteSeqHelper.getSeq();
        // Fetched through the execute context, so steps that reach the log by type ID write into
        // this same instance.
        WriteOffNLogInfo logInfo = executeContext.getWriteOffLogByTypeId(typeId);
        logInfo.setWfSeq(seq);
        logInfo.setWfTypeId(typeId);
        logInfo.setWfMode(manual ? WriteOffNLogConsts.WF_MODE_MANU : WriteOffNLogConsts.WF_MODE_AUTOMANU);
        logInfo.setOperate(manual ? WfManualConst.OP_WFMANUAL : WfManualConst.OP_WFAUTO);
        try {
            // Only the requested type is loaded, and getWfTypeConfigById on the next line relies
            // on this call having registered it.
            WriteOffConfigLoader.load(executeContext, Collections.singletonList(typeId));
            WriteOffTypeConfig typeConfig = executeContext.getConfigManager().getWfTypeConfigById(typeId);
            typeConfig.setWfseq(seq);
            WriteOffTypeContext typeContext = new WriteOffTypeContext(executeContext, typeConfig);
            // Selected objects are built before the match groups, because the groups are formed
            // from these same object instances and the group executor receives the same map.
            Map<String, List<WriteOffObject>> selectedObjects = buildSelectedObjects(typeContext, reqParam, seq);
            typeContext.getMatchGroup().addAll(buildMatchGroups(typeContext, reqParam, selectedObjects));
            // Empty when no grid had rows, or when no main-side object passed its condition; the
            // method returns before any step runs, so no log is saved.
            if (typeContext.getMatchGroup().isEmpty()) {
                return Collections.emptyList();
            }
            // The three steps run in this order on the same type context, and the core step's
            // executor is limited to the selected objects.
            new UpdateWriteOffNumberSetpAction().execute(typeContext);
            new WriteOffCoreSetpAction(new ManualWfGroupExecutor(selectedObjects)).execute(typeContext);
            new WriteBackBillSetpAction().execute(typeContext);
            // A null error type after all three steps is logged as ERROR_MATCH; an error type
            // already set by a step is kept.
            if (logInfo.getErrorType() == null) {
                // 没有可核销的数据
                logInfo.setErrorType(WriteOffNLogConsts.ERROR_MATCH);
            }
            // Logs are saved only on this success path, since an exception skips this line.
            WriteOffLogHelper.saveLogs(Collections.singletonList(logInfo));
            return typeContext.getRecordManager().getRecordObjs();
        } catch (RuntimeException e) {
            // The full stack trace is written to the log, and then the same exception is rethrown.
            logger.error("核销平台：手工核销失败" + ExceptionUtils.getExceptionStackTraceMessage(e));
            throw e;
        }
    }

    /**
     * 手工核销页面的表格依次对应的单据：核销类型中参与核销的非自动生成单据，按单据顺序
     */
    public static List<WriteOffBillConfig> getManualBillConfigs(WriteOffTypeConfig typeConfig) {
        return typeConfig.getNoAutoBillConfigs().stream().filter(WriteOffBillConfig::isNeedWriteOff).collect(Collectors.toList());
    }

    /**
     * 各表格单据的普通核销对象：单据别名 -> 对象。手工核销只留选中的行，核销数量取页面上的余额；手工自动核销取单据的各行，核销数量为主字段值减去快照
     */
    @SuppressWarnings("unchecked")
    private static Map<String, List<WriteOffObject>> buildSelectedObjects(WriteOffTypeContext typeContext, AbstractManualReqParam reqParam, String seq) {
        WriteOffTypeConfig typeConfig = typeContext.getTypeConfig();
        List<WriteOffBillConfig> billConfigs = getManualBillConfigs(typeConfig);
        // Unchecked cast: billIdsMap must be a list of ID sets, one per grid in
        // getManualBillConfigs order. A missing list gives an empty result.
        List<Set<Object>> billIdMaps = (List<Set<Object>>) reqParam.getParams().get("billIdsMap");
        // Null marks manual-auto mode; further down, null switches the quantity source to bill
        // data minus the snapshot.
        List<Map<Object, BigDecimal>> valueMaps = reqParam instanceof ManualWriteOffReqParam ? ((ManualWriteOffReqParam) reqParam).getCurMainFieldValueMaps() : null;
        Map<String, List<WriteOffObject>> selectedObjects = new LinkedHashMap<>(4);
        // Stops at the shorter of the two lists, so extra ID sets or extra bill configs are
        // ignored. Example: 3 ID sets with 2 bill configs process only indexes 0 and 1.
        for (int i = 0; billIdMaps != null && i < billIdMaps.size() && i < billConfigs.size(); i++) {
            // A null or empty grid adds no map entry, so its alias is absent from the result
            // rather than mapped to an empty list.
            if (billIdMaps.get(i) == null || billIdMaps.get(i).isEmpty()) {
                continue;
            }
            WriteOffBillConfig billConfig = billConfigs.get(i);
            List<Object> billIds = new ArrayList<>(billIdMaps.get(i));
            for (Object billId : billIds) {
                // 参与核销的单据的记录用本次执行的序号
                typeContext.getExecuteContext().getSeqMap().put(CommonUtils.getWfBillKey(billConfig.getBillType(), billId), seq);
            }
            // Snapshots are loaded before the objects are built, because the manual-auto branch
            // subtracts getWriteOffQty, which reads them.
            typeContext.getSnapshotContext().loadSnapShootMap(billIds, billConfig.getBillType());
            List<WriteOffObject> objects = new ArrayList<>(16);
            for (WriteOffObject writeOffObject : WriteOffGroupHelper.buildPlainWriteOffObjects(typeConfig, billConfig, typeContext.getBillSelectFields(billConfig), billIds)) {
                BigDecimal curNumber = writeOffObject.getWriteOffObjectBase().getCurWriteOffNumber();
                // 手工核销取页面上的余额，手工自动核销按快照扣减已核销数量
                BigDecimal value = valueMaps == null ? curNumber.subtract(typeContext.getWriteOffQty(writeOffObject))
                        : valueMaps.get(i).get(writeOffObject.getWriteOffObjectPk());
                // Null only in manual mode, for rows the page did not send; those objects are left
                // out entirely.
                if (value == null) {
                    continue;
                }
                writeOffObject.setWriteOffNumber(value);
                // A zero value, or one rejected by checkWfNumber, keeps the object in the list
                // with write-off number zero. Otherwise the assist quantity is derived from the
                // value against the current number.
                if (value.signum() == 0 || !writeOffObject.checkWfNumber()) {
                    writeOffObject.setWriteOffNumber(BigDecimal.ZERO);
                } else {
                    writeOffObject.getWriteOffObjectBase().setAssistWriteOffNumber(value, curNumber);
                }
                objects.add(writeOffObject);
            }
            // Keyed by alias in grid order (LinkedHashMap), which buildMatchGroups appends after
            // the scheme's sort order.
            selectedObjects.put(billConfig.getBillAlias(), objects);
        }
        return selectedObjects;
    }

    /**
     * 匹配组：选中行中按方案单据顺序第一个单据（主方）的对象，按匹配规则中以它为源单据的关系的匹配字段取值分组
     */
    private static List<WriteOffMatchGroup> buildMatchGroups(WriteOffTypeContext typeContext, AbstractManualReqParam reqParam,
            Map<String, List<WriteOffObject>> selectedObjects) {
        WriteOffTypeConfig typeConfig = typeContext.getTypeConfig();
        WriteOffConfigManager manager = typeContext.getExecuteContext().getConfigManager();
        // The scheme comes from the request's scheme context and is looked up within this type.
        SchemeConfig schemeConfig = manager.getSchemeConfigById(reqParam.getSchemeContextConfig().getSchemeId(), typeConfig.getId());
        List<String> order = new ArrayList<>(8);
        for (BillSortConfig sortConfig : schemeConfig.getBillSortConfigs()) {
            order.add(sortConfig.getSortBillTypeKey());
        }
        // Selected aliases are appended after the scheme order, so a bill the scheme does not list
        // can still be the main side. Example: scheme order [B, A] with A holding 2 objects and B
        // empty gives [B, A, A, B] and main side A.
        order.addAll(selectedObjects.keySet());
        String srcAlias = order.stream().filter(alias -> selectedObjects.get(alias) != null && !selectedObjects.get(alias).isEmpty()).findFirst().orElse(null);
        List<WriteOffMatchGroup> groups = new ArrayList<>(16);
        // No grid had objects, so there are no groups.
        if (srcAlias == null) {
            return groups;
        }
        WriteOffBillConfig billConfig = typeConfig.getBillConf(srcAlias);
        MatchRuleConfig matchRule = manager.getMatchRuleConfigBySchemeId(schemeConfig.getId(), typeConfig.getId());
        List<WfMatchRelation> relations = new ArrayList<>(4);
        // Without a match rule, the relations stay empty and every passing object gets the empty
        // key list, forming one group.
        if (matchRule != null) {
            for (WfMatchRelation relation : WfMatchRelation.build(matchRule)) {
                // Only relations whose source is the main-side alias contribute keys.
                if (srcAlias.equals(relation.getSrcBillTypeKey())) {
                    relations.add(relation);
                }
            }
        }
        Map<List<Object>, List<WriteOffObject>> keyGroups = new LinkedHashMap<>(16);
        for (WriteOffObject srcObject : selectedObjects.get(srcAlias)) {
            // Main-side objects failing the bill condition are left out of every group.
            if (!WriteOffGroupHelper.isPassCondition(billConfig, srcObject.getWriteOffObjectBase())) {
                continue;
            }
            List<Object> keys = new ArrayList<>(8);
            for (WfMatchRelation relation : relations) {
                // Keys from each relation are concatenated in relation order to form a composite
                // key. Example: relations on customer and material give [c1, m1], and two objects
                // with the same pair share a group.
                keys.addAll(relation.getMatchKeys(srcObject.getWriteOffObjectBase()));
            }
            // Lists with equal content are equal keys, so equal key sequences collapse into one
            // group, and the LinkedHashMap keeps groups in first-seen order.
            keyGroups.computeIfAbsent(keys, k -> new ArrayList<>(8)).add(srcObject);
        }
        for (Map.Entry<List<Object>, List<WriteOffObject>> keyGroup : keyGroups.entrySet()) {
            groups.add(new WriteOffMatchGroup(billConfig, keyGroup.getValue(), schemeConfig, null, reqParam.getSchemeContextConfig(), keyGroup.getKey()));
        }
        return groups;
    }
}
