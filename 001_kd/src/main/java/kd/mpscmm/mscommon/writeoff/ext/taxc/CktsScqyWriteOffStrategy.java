/*
 * Pairs export declarations with VAT invoices for one write-off type and turns each matched pair
 * into a record bill held by the snapshot holder. In whole mode, execute records the groups that
 * wfRecordGroup builds. Otherwise executeFirstSameUnit splits both queues by unit name, matches
 * entries that share a unit, then pools the leftovers and matches them across units using
 * conversion rates from TaxcWriteOffUtil. executeMulUnit runs the pairing loop,
 * pickDiffUnitWriteOffObjects and pollQueue size each pair to the smaller converted quantity, and
 * reInQueue returns leftovers to their working queues. Queue position 0 holds exports and position
 * 1 invoices, and the unit-column fields, failure flags and log buffer are instance state shared
 * by these calls.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.WriteOffQueueGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WriteOffRecordMapper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.manager.WriteOffObjectManager;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.queue.WriteOffObjectQueue;
import kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl.AbstractWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * Every execute call rewrites the instance fields below, so two groups handled at once by one
 * instance would share the unit columns, flags and log buffer.
 */
public class CktsScqyWriteOffStrategy extends AbstractWriteOffStrategy {

    private static final Log logger = LogFactory.getLog(CktsScqyWriteOffStrategy.class);

    /**
     * Caps the number of record bills counted inside one executeMulUnit call; executeFirstSameUnit
     * also checks its running total against it between passes.
     */
    private static final int LIMIT_COUNT = 300;
    /**
     * Key under which every result map reports the number of record bills created.
     */
    private static final String COUNT = "count";

    /**
     * Position of the export-declaration queue in candidate lists, in the per-unit split list and
     * in the pooled cross-unit queues.
     */
    private static final int exportIndex = 0;

    /**
     * Position of the VAT invoice queue in the same lists.
     */
    private static final int simIndex = 1;

    /**
     * Source column mapped onto entry.unit, set in execute for each group before matching starts.
     */
    private String sourceUnitCol = "";
    /**
     * Last dotted segment of sourceUnitCol; splitDataByUnit and pickDiffUnitWriteOffObjects read
     * the export unit id from it and the unit name from it plus .name.
     */
    private String entrySourceUnitCol = "";

    /**
     * Set by executeMulUnit and pollExportEntry; execute resets both for each group and reads them
     * to pick the failure message.
     */
    private Boolean isMatch = false;

    /**
     * Set by pollExportEntry when the export entries run out before one with positive mylaj and a
     * positive write-off number turns up; execute checks it before isMatch when nothing was
     * written off.
     */
    private Boolean isMylajZero = false;

    /**
     * Buffered log entries, each a one-key map of level to text; only printLog empties the buffer.
     */
    private List<Map<String, String>> logsMaps = new ArrayList<>(16);

    /**
     * Buffers rather than logs, so nothing appears until printLog runs after all groups in
     * batchExecute.
     */
    private void addLog(String type, String loginfo) {

        HashMap<String, String> logMap = new HashMap<>();
        logMap.put(type, loginfo);
        logsMaps.add(logMap);
    }

    /**
     * Writes each buffered entry at the level its key names (info, debug or error) and drops
     * entries with any other key. Debug entries still pass through logger.debug, so they appear
     * only when that level is enabled. The buffer is cleared at the end.
     */
    private void printLog() {
        Iterator<Map<String, String>> iterator = logsMaps.iterator();
        while (iterator.hasNext()) {
            Map<String, String> map = iterator.next();
            Iterator<Map.Entry<String, String>> entryIterator = map.entrySet().iterator();
            while (entryIterator.hasNext()) {
                Map.Entry<String, String> entry = entryIterator.next();
                String key = entry.getKey();
                String value = entry.getValue();
                if ("info".equals(key)) {
                    logger.info(value);
                } else if ("debug".equals(key)) {
                    logger.debug(value);
                } else if ("error".equals(key)) {
                    logger.error(value);
                }
            }
        }
        logsMaps.clear();
    }

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_SCQY);
    }

    /**
     * 核销对象上要读的字段：报关单的美元离岸价和出口单位（映射中目标列为entry.unit的源单字段）的名称，发票的单位
     */
    @Override
    public Map<String, Set<String>> preparePropKey() {
        // Loads the stored write-off type config and keeps only the last dotted segment of its
        // unit source column, for example a.b.c gives c and the export field requested is c.name.
        // getSourceUnitCol throws when no mapping row targets entry.unit.
        String[] unitCol = getSourceUnitCol(TaxcWriteOffUtil.loadSingle(WriteOffTypeIdConst.HXLB_SCQY, "msmod_writeofftype")).split("\\.");
        Map<String, Set<String>> fieldMap = new HashMap<>(4);
        fieldMap.put("tdm_export_declaration", new HashSet<>(Arrays.asList("mylaj", unitCol[unitCol.length - 1] + ".name")));
        fieldMap.put("sim_vatinvoice", new HashSet<>(Arrays.asList("unit")));
        return fieldMap;
    }

    @Override
    public void batchExecute(SchemeContextConfig schemeContextConfig, List<WriteOffQueueGroup> queueGroups) {
        // Each group is handled on its own. An exception from one group leaves the loop, so
        // printLog below is not reached for that batch.
        for (WriteOffQueueGroup queue : queueGroups) {
            execute(schemeContextConfig, queue.getCandidateQueues());
        }
        printLog();
    }


    @Override
    public void execute(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> candidateQueues) {

        addLog("info", "logflag:Start single group execute");
        long startTime = System.currentTimeMillis();
        // Both flags are reset so that the failure message below reflects only this group.
        isMatch = false;
        isMylajZero = false;

        // isCompleted is true when any queue is empty, so a group that lacks either exports or
        // invoices is rejected outright.
        if (isCompleted(candidateQueues)) {
            throw new KDBizException(ResManager.loadKDString("没有可以核销的数据。", "CktsScqyWriteOffStrategy_0",
                    "mpscmm-mscommon-writeoff", new Object[0]));
        }

        for (int i = 0; i < candidateQueues.size(); i++) {
            if (candidateQueues.get(i) != null) {
                // The list of primary keys is built only when debug logging is enabled.
                if (logger.isDebugEnabled()) {
                    List<Object> collect = candidateQueues.get(i).peekAll().stream().map(WriteOffObjectBase::getWriteOffObjectPk).collect(Collectors.toList());
                    addLog("debug", "logflag:queue data:" + JSONObject.toJSONString(collect));
                }
                addLog("info", String.format("logflag:queue index is %s,data length is %s", i, candidateQueues.get(i).size()));
            }
        }

        boolean isWhole = isWhole(schemeContextConfig, candidateQueues);
        if (isWhole) {
            // The whole path skips unit matching, so the positive-mylaj rule is checked here for
            // every export, and one failing entry rejects the whole group.
            validExport(candidateQueues.get(exportIndex));
            // Each group that the inherited wfRecordGroup returns becomes one record bill. This
            // path has no plugin check and no count limit.
            List<List<IWriteOffQueue>> writeOffQueueGroups = wfRecordGroup(schemeContextConfig, candidateQueues);

            WriteOffTypeContext snapShootHolder = getSnapShootHolder();
            for (List<IWriteOffQueue> writeOffQueueList : writeOffQueueGroups) {
                WriteOffRecordMapper recordBill = writeOffRecord(writeOffQueueList, null, schemeContextConfig);
                // The record type comes from WF_MODEL_MAP keyed by the scheme's mode;
                // executeMulUnit tags accepted records the same way.
                recordBill.getRecordBill().set("type", TaxcWriteOffUtil.WF_MODEL_MAP.get(schemeContextConfig.getWfMode()));
                snapShootHolder.addRecordBill(recordBill);
            }

            return;
        }

        // Must run before executeFirstSameUnit, because splitDataByUnit and
        // pickDiffUnitWriteOffObjects read entrySourceUnitCol. Here the column comes from
        // getTypeConfig, whereas preparePropKey loads the type by id.
        sourceUnitCol = getSourceUnitCol(getTypeConfig().getObj());
        String[] split = sourceUnitCol.split("\\.");
        entrySourceUnitCol = split[split.length - 1];

        //核销逻辑
        Map<String, Object> result = executeFirstSameUnit(schemeContextConfig, candidateQueues, isWhole);
        // isWhole is always false at this point because the whole path has already returned.
        int count = (int) result.getOrDefault(COUNT, 0);
        // The message is chosen in a fixed order. No usable export wins first. Next comes a pair
        // that was picked but whose every record failed the plugin check. Otherwise the cause is
        // taken to be units that cannot be converted.
        if (count == 0) {
            addLog("info", "logflag:write off fail，no suitable unit or huanhuichenben calculate over limit");
            if (isMylajZero) {
                throw new KDBizException(ResManager.loadKDString("核销失败，美元离岸价不能为0，请先计算出口报关单的美元离岸价。", "CktsScqyWriteOffStrategy_1",
                        "mpscmm-mscommon-writeoff", new Object[0]));
            }
            if (isMatch) {
                throw new KDBizException(ResManager.loadKDString("核销失败，换汇成本计算超出限制。", "CktsScqyWriteOffStrategy_2",
                        "mpscmm-mscommon-writeoff", new Object[0]));
            }
            throw new KDBizException(ResManager.loadKDString("核销失败，核销单据存在计量单位不一致的场景，请先维护通用单位换算系数。", "CktsScqyWriteOffStrategy_3",
                    "mpscmm-mscommon-writeoff", new Object[0]));
        }

        long endTime = System.currentTimeMillis();
        addLog("info", String.format("logflag:End Start single group execute,cost:{%s}ms", endTime - startTime));
    }

    private void validExport(IWriteOffQueue writeOffQueue) {

        List<WriteOffObjectBase> writeOffObjectBases = writeOffQueue.peekAll();
        for (WriteOffObjectBase export : writeOffObjectBases) {
            BigDecimal mylaj = (BigDecimal) export.getValue("mylaj");
            // Zero or a negative value aborts; only a strictly positive mylaj passes.
            if (mylaj.compareTo(BigDecimal.ZERO) <= 0) {
                throw new KDBizException(ResManager.loadKDString("美元离岸价大于0才能核销，存在不符合条件的数据，请重新选择。", "CktsScqyWriteOffStrategy_5",
                        "mpscmm-mscommon-writeoff", new Object[0]));
            }
        }
    }

    /**
     * 优先处理相同单位
     */
    private Map<String, Object> executeFirstSameUnit(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> candidateQueues, boolean isWhole) {

        long startTime = System.currentTimeMillis();
        addLog("info", "logflag:Start executeFirstSameUnit");

        int count = 0;

        Map<String, Object> result = new HashMap<>();
        // 整张核销
        for (IWriteOffQueue writeOffQueue : candidateQueues) {
            // Sorting follows the scheme's own whole flag, not the isWhole argument.
            if (schemeContextConfig.isWhole()) {
                writeOffQueue.sortByWhole();
            }
        }

        //整理多队列数据
        //key:出口单位id ,value:出口单位名称
        HashMap<Long, String> exportUnitIdMap = new HashMap<Long, String>();
        // splitDataByUnit drains candidateQueues with poll. From here on the entries live only in
        // the per-unit maps and in noSameQueues, with exports at index 0 and invoices at index 1.
        List<Map<String, IWriteOffQueue>> queuesData = splitDataByUnit(candidateQueues, exportUnitIdMap);
        Map<String, IWriteOffQueue> queueMapEx = queuesData.get(exportIndex);
        // 不同计量单位的数据
        List<IWriteOffQueue> noSameQueues = new ArrayList<>(2);
        // Two pooled queues, export first and then invoice, used for the cross-unit pass.
        noSameQueues.add(new WriteOffObjectQueue());
        noSameQueues.add(new WriteOffObjectQueue());

        HashSet<String> invoiceUnitNameSet = new HashSet<>();
        invoiceUnitNameSet.addAll(queuesData.get(simIndex).keySet());
        //移除无法与任何发票单位换算的出口单位
        for (Map.Entry<Long, String> entry : exportUnitIdMap.entrySet()) {
            Long unitid = entry.getKey();
            String unitname = entry.getValue();
            // An export unit stays if at least one invoice unit name yields a rate to it. All
            // names are tried, so if three invoice units all return null the export unit is
            // removed.
            boolean canConvert = false;
            for (String invoiceUnitName : invoiceUnitNameSet) {
                //invoiceUnit > unitName
                BigDecimal unitRateFromCache = TaxcWriteOffUtil.getUnitRateFromCache(invoiceUnitName, unitname, unitid);
                if (unitRateFromCache != null) {
                    canConvert = true;
                }
            }
            if (!canConvert) {
                // Exports of a removed unit are not added to noSameQueues, so they take part in
                // neither pass of this call.
                queueMapEx.remove(unitname);
            }
        }

        //出口发票队列比发票队列多的单位，将其放到noSameQueues，并从queueMap中移除
        Iterator<Map.Entry<String, IWriteOffQueue>> iterator = queueMapEx.entrySet().iterator();
        // Export units that can still be converted but have no invoice unit of the same name go
        // straight to the cross-unit pool and leave the same-unit map.
        while (iterator.hasNext()) {
            Map.Entry<String, IWriteOffQueue> next = iterator.next();
            String key = next.getKey();
            if (!queuesData.get(simIndex).containsKey(key)) {
                noSameQueues.get(exportIndex).addAll(next.getValue().peekAll());
                iterator.remove();
            }
        }

        //相同单位
        addLog("info", "logflag:same unit start");
        // The same-unit pass walks export units in first-seen order and pairs each only with the
        // invoice queue of the same name.
        Map<String, IWriteOffQueue> exportMap = queuesData.get(exportIndex);
        Map<String, IWriteOffQueue> simMap = queuesData.get(simIndex);
        for (Map.Entry<String, IWriteOffQueue> entry : exportMap.entrySet()) {
            // The check happens only between units. Each executeMulUnit call caps itself at 300,
            // so a total of 299 can grow to as much as 599 after one more unit.
            if (count >= LIMIT_COUNT) {
                break;
            }

            String sameUnit = entry.getKey();
            IWriteOffQueue exportQueue = entry.getValue();
            IWriteOffQueue simQueue = simMap.get(sameUnit);

            if (exportQueue == null || exportQueue.isEmpty() || simQueue == null || simQueue.isEmpty()) {
                continue;
            }

            List<IWriteOffQueue> queueList = new ArrayList<>();
            queueList.add(exportQueue);
            queueList.add(simQueue);

            // mergeData is true here, so split fragments of one entry are folded back together in
            // both queues before the leftovers are pooled.
            result = executeMulUnit(schemeContextConfig, queueList, isWhole, true);
            count += (int) result.getOrDefault(COUNT, 0);
        }
        addLog("info", "logflag:same unit end");

        // 不同计量单位
        addLog("info", "logflag:no same unit start");
        long noSameUnitStart = System.currentTimeMillis();

        // Leftovers of every unit join the pools by position, so the cross-unit pass can match any
        // export with any invoice whose unit converts to it.
        if (count < LIMIT_COUNT) {
            for (int i = 0; i < queuesData.size(); i++) {
                Map<String, IWriteOffQueue> queueMap = queuesData.get(i);
                for (IWriteOffQueue queue : queueMap.values()) {
                    if (!queue.isEmpty()) {
                        noSameQueues.get(i).addAll(queue.peekAll());
                    }
                }
            }
            // mergeData is false here, so fragments produced by this pass are left unmerged.
            result = executeMulUnit(schemeContextConfig, noSameQueues, isWhole, false);
            count += (int) result.getOrDefault(COUNT, 0);
            // Only this branch stores the running total. If the cap stopped the same-unit pass,
            // the map returned is the result of the last executeMulUnit call alone.
            result.put(COUNT, count);
        }
        long endTime = System.currentTimeMillis();
        addLog("info", String.format("logflag:no same unit end,cost:{%s}ms", endTime - noSameUnitStart));
        addLog("info", String.format("logflag:End executeFirstSameUnit,cost:{%s}ms", endTime - startTime));

        return result;
    }


    /**
     * 核销逻辑
     * @param schemeContextConfig
     * @param candidateQueues
     * @param isWhole
     * @return
     */
    private Map<String, Object> executeMulUnit(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> candidateQueues, boolean isWhole, boolean mergeData) {

        long startTime = System.currentTimeMillis();
        addLog("debug", "logflag:Start executeMulUnit");
        Map<String, Object> result = new HashMap<>(4);

        int count = 0;

        // With one side missing nothing can pair, so zero is returned without touching the queues.
        if (isCompleted(candidateQueues)) {
            result.put(COUNT, count);
            return result;
        }

        IDataEntityProperty simUnitProp = null;
        IDataEntityProperty simIdProp = null;

        for (IWriteOffQueue writeOffQueue : candidateQueues) {
            String billType = getBillType(writeOffQueue);
            if ("sim_vatinvoice".equals(billType)) {
                // The property descriptors come only from the head entry of the invoice queue and
                // are reused for every invoice afterwards.
                simUnitProp = writeOffQueue.peek().getWriteOffObject().getDataEntityType().getProperties().get("unit");
                simIdProp = writeOffQueue.peek().getWriteOffObject().getDataEntityType().getProperties().get("id");
            }

            if (logger.isDebugEnabled()) {
                List<Object> collect = writeOffQueue.peekAll().stream().map(WriteOffObjectBase::getWriteOffObjectPk).collect(Collectors.toList());
                addLog("debug", "logflag:queue data detail:" + JSONObject.toJSONString(collect));
            }
            addLog("info", String.format("logflag:{%s} queue,queue data length is {%s}", billType + " ", writeOffQueue.size()));
        }

        // The exception is thrown only when both properties are missing.
        if (simIdProp == null && simUnitProp == null) {
            throw new KDBizException(ResManager.loadKDString("核销失败，不存在发票的id和单位列。", "CktsScqyWriteOffStrategy_4",
                    "mpscmm-mscommon-writeoff", new Object[0]));
        }

        // 处理选单成功后后置操作的上下文对象
        WriteOffTypeConfig typeConfig = getTypeConfig();
        WriteOffTypeContext snapShootHolder = getSnapShootHolder();

        // Collects invoice entries of rejected records; they rejoin simQueue only after the loop,
        // so they are not offered again during this call.
        IWriteOffQueue simPool = new WriteOffObjectQueue();

        IWriteOffQueue exportQueue = candidateQueues.get(exportIndex);
        IWriteOffQueue simQueue = candidateQueues.get(simIndex);

        // The export side is a private queue refilled on each outer turn. The invoice side is
        // simQueue itself, so invoices picked or put back change it directly.
        List<IWriteOffQueue> queueList = new ArrayList<>();
        queueList.add(new WriteOffObjectQueue());
        queueList.add(simQueue);

        int i = 0;

        //不能匹配恢复
        WriteOffObjectQueue exportNoMatchQueue = new WriteOffObjectQueue();
        // Exports left unmatched after an outer turn wait in exportNoMatchQueue and return to
        // exportQueue only after the loop, which stops the outer loop from polling them again.
        // rimNoMatchQueue is emptied after every outer turn.
        WriteOffObjectQueue rimNoMatchQueue = new WriteOffObjectQueue();

        while (!exportQueue.isEmpty() && count < LIMIT_COUNT) {
            WriteOffObjectBase export = pollExportEntry(exportQueue);
            // A null means every remaining export failed the mylaj or quantity test and
            // pollExportEntry drained them, so the loop condition ends the loop next.
            if (export == null) {
                continue;
            }

            queueList.get(exportIndex).add(export);

            // Keeps pairing the same export, and any remainder of it, while both sides still hold
            // entries.
            while (!isCompleted(queueList) && count < LIMIT_COUNT) {

                List<IWriteOffQueue> writeOffQueues = pickDiffUnitWriteOffObjects(schemeContextConfig, queueList, isWhole
                        , exportNoMatchQueue, rimNoMatchQueue, simUnitProp, simIdProp);

                // An empty side means no invoice converts or no quantity is left. reInQueue has
                // already put the export back into queueList, and it moves to exportNoMatchQueue
                // below.
                Optional<IWriteOffQueue> first = writeOffQueues.stream().filter(IWriteOffQueue::isEmpty).findFirst();
                if (first.isPresent()) {
                    break;
                }
                i++;
                // Set as soon as a pair is picked, even if the plugin check below rejects it.
                isMatch = true;
                // Taken before writeOffRecord so that the entries of this pair can be put back if
                // the check fails.
                List<IWriteOffQueue> copyQueues = copyQueues(writeOffQueues);
                WriteOffRecordMapper recordBill = writeOffRecord(writeOffQueues, null, schemeContextConfig);
                boolean checkWithoutException = WfPluginExtFactory.checkWithoutException(recordBill.getRecordBill(), typeConfig);
                if (checkWithoutException) {
                    // 暂存处理结果
                    recordBill.getRecordBill().set("type", TaxcWriteOffUtil.WF_MODEL_MAP.get(schemeContextConfig.getWfMode()));
                    snapShootHolder.addRecordBill(recordBill);

                    count++;
                } else {
                    // 后置插件异常将队列数据回滚
                    addLog("debug", "logflag:WfPluginExtFactory.check,false");
                    // On rollback, export entries return to the working queue for another attempt,
                    // while invoice entries are parked in simPool.
                    queueList.get(exportIndex).addAll(copyQueues.get(exportIndex).peekAll());
                    simPool.addAll(copyQueues.get(simIndex).peekAll());
                }
            }
            // Both queues are emptied through peekAll().clear(), the same way mergeData empties a
            // queue.
            rimNoMatchQueue.peekAll().clear();
            exportNoMatchQueue.addAll(queueList.get(exportIndex).peekAll());
            queueList.get(exportIndex).peekAll().clear();
        }

        // Restores the unmatched exports and the rejected invoices, so the caller's queues hold
        // whatever this call did not write off.
        exportQueue.addAll(exportNoMatchQueue.peekAll());
        simQueue.addAll(simPool.peekAll());

        if (mergeData) {
            candidateQueues.forEach(this::mergeData);
        }
        result.put(COUNT, count);

        long endTime = System.currentTimeMillis();
        addLog("info", String.format("logflag:End executeMulUnit,cost:{%s}ms,loop：{%s}times", endTime - startTime, i));
        return result;
    }

    /**
     * 合并队列中的数据
     *
     * @param candidateQueue
     */
    private void mergeData(IWriteOffQueue candidateQueue) {
        List<WriteOffObjectBase> queueList = new ArrayList<>(32);
        // Groups entries by bill pk and entry pk. For example, two fragments of one entry with 3
        // and 2 left become its first fragment carrying 5. groupingBy builds a HashMap, so the
        // rebuilt queue order may differ from the old one.
        Map<String, List<WriteOffObjectBase>> map = candidateQueue.peekAll().stream()
                .filter(item -> item != null)
                .collect(Collectors.groupingBy(item -> String.format("%s_%s", item.getWfBillPk(), item.getPkValue())));

        Iterator<Map.Entry<String, List<WriteOffObjectBase>>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<WriteOffObjectBase>> entry = iterator.next();
            List<WriteOffObjectBase> values = entry.getValue();
            WriteOffObjectBase writeOffObjectBase = values.get(0);
            BigDecimal reduce = values.stream().map(WriteOffObjectBase::getWriteOffNumber).reduce(BigDecimal.ZERO, BigDecimal::add);
            writeOffObjectBase.setWriteOffNumber(reduce);
            queueList.add(writeOffObjectBase);
        }
        candidateQueue.peekAll().clear();
        // The queue is refilled with one entry per group after being cleared.
        candidateQueue.addAll(queueList);
    }


    /**
     * Builds one new queue per input, filled with that input's current entries and kept in the
     * same position.
     */
    private List<IWriteOffQueue> copyQueues(List<IWriteOffQueue> writeOffQueues) {
        List<IWriteOffQueue> copyQueues = new ArrayList<>(4);

        for (IWriteOffQueue writeOffQueue : writeOffQueues) {
            WriteOffObjectQueue copyQueue = new WriteOffObjectQueue();
            copyQueue.addAll(writeOffQueue.peekAll());
            copyQueues.add(copyQueue);
        }
        return copyQueues;
    }

    /**
     * 根据计量单位分组
     *
     * @param candidateQueues
     * @return
     */
    private List<Map<String, IWriteOffQueue>> splitDataByUnit(List<IWriteOffQueue> candidateQueues, HashMap<Long
            , String> exportUnitIdMap) {

        long startTime = System.currentTimeMillis();
        addLog("info", "logflag:Start splitDataByUnit");

        List<Map<String, IWriteOffQueue>> splitData = new ArrayList<>(4);

        for (IWriteOffQueue candidateQueue : candidateQueues) {
            //key 为单位名称
            LinkedHashMap<String, IWriteOffQueue> map = new LinkedHashMap<>();

            // Drains each candidate queue completely. The i-th map belongs to the i-th queue and
            // is keyed by unit name in first-seen order.
            while (!candidateQueue.isEmpty()) {
                WriteOffObjectBase poll = candidateQueue.poll();
                String billType = getBillType(poll);

                String unitName = null;

                if ("tdm_export_declaration".equals(billType)) {
                    // Export unit name and id are read through entrySourceUnitCol. putIfAbsent
                    // keeps the first name seen for each id.
                    unitName = (String) poll.getValue(entrySourceUnitCol + ".name");
                    Long id = (Long) poll.getValue(entrySourceUnitCol);
                    exportUnitIdMap.putIfAbsent(id, unitName);

                } else if ("sim_vatinvoice".equals(billType)) {
                    unitName = (String) poll.getValue("unit");
                }

                // Entries with no unit name, or of any other bill type, go into no map and so
                // leave processing.
                if (unitName != null) {
                    IWriteOffQueue unitQueue = map.getOrDefault(unitName, new WriteOffObjectQueue());
                    unitQueue.add(poll);
                    map.put(unitName, unitQueue);
                }
            }
            splitData.add(map);
        }
        addLog("info", String.format("logflag:End splitDataByUnit,cost:{%s}ms", (System.currentTimeMillis() - startTime)));
        return splitData;
    }


    @Override
    public boolean isCompleted(List<IWriteOffQueue> candidateQueues) {

        // Reports completion as soon as any one queue is empty, because a pair needs an entry from
        // every queue.
        for (IWriteOffQueue candidateQueue : candidateQueues) {
            if (candidateQueue.isEmpty()) {
                addLog("debug", "logflag:not can compatible");
                return true;
            }
        }
        addLog("debug", "logflag:can compatible");
        return false;
    }

    @Override
    public List<IWriteOffQueue> pickWriteOffObjects(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> candidateQueues) {
        return null;
    }


    /**
     * 从队列中获取腾挪后答案
     *
     * @param candidateQueue
     * @param isWhole
     * @param needWriteOffNumber
     * @return
     */
    private IWriteOffQueue pollQueue(IWriteOffQueue candidateQueue,
                                     boolean isWhole, BigDecimal needWriteOffNumber, Map<String, BigDecimal> rateMap, IDataEntityProperty simIdProp) {
        String billType = getBillType(candidateQueue);
        IWriteOffQueue writeOffQueue = new WriteOffObjectQueue();

        // An empty candidate queue has no bill type and comes back as an empty queue.
        if (StringUtils.isNotEmpty(billType)) {
            if ("tdm_export_declaration".equals(billType)) {
                // Exports defer to the queue's own pollQueue with the whole flag and the needed
                // quantity.
                writeOffQueue = candidateQueue.pollQueue(isWhole, needWriteOffNumber);
            } else if ("sim_vatinvoice".equals(billType)) {
                BigDecimal queueWfNumber = BigDecimal.ZERO;
                // Takes invoices in queue order, converting each to export units, until the needed
                // quantity would be exceeded.
                while (!candidateQueue.isEmpty() || queueWfNumber.compareTo(needWriteOffNumber) < 0) {
                    WriteOffObjectBase poll = candidateQueue.poll();
                    Long id = (Long) simIdProp.getValueFast(poll.getWriteOffObject());
                    BigDecimal unitRate = rateMap.get(billType + id);
                    BigDecimal originalNumber = WriteOffObjectManager.getLogicWriteOffNumber(poll);
                    // The rate that pickDiffUnitWriteOffObjects stored under bill type plus
                    // invoice id converts invoice quantity into export units.
                    BigDecimal canWONumber = originalNumber.multiply(unitRate);
                    BigDecimal temp = queueWfNumber.add(canWONumber);

                    // Example with need 100 and rate 2: an invoice of 30 adds 60 and is taken
                    // whole. The next invoice of 40 would reach 140, so lastNeed is 40, the plan
                    // is 40/2=20 invoice units, and 20 units remain.
                    if (temp.compareTo(needWriteOffNumber) > 0) {// 不能完全核销
                        BigDecimal lastNeed = needWriteOffNumber.subtract(queueWfNumber);
                        //将canWONumber的单位转换为原始单位
                        BigDecimal planWriteOffNumber = lastNeed.divide(unitRate, 10, RoundingMode.HALF_UP);
                        BigDecimal returnWriteOffNumber = originalNumber.subtract(planWriteOffNumber);

                        // The clone carries the planned part into this pair, while the original
                        // keeps the remainder and goes back to the candidate queue for reInQueue
                        // to return.
                        WriteOffObjectBase planWriteOffObject = poll.clone();
                        WriteOffObjectManager.setLogicWriteOffNumber(planWriteOffObject, planWriteOffNumber);
                        writeOffQueue.add(planWriteOffObject);

                        WriteOffObjectManager.setLogicWriteOffNumberNotAss(poll, returnWriteOffNumber, planWriteOffObject.getWriteOffValues());
                        candidateQueue.add(poll);
                        break;
                    }

                    // Invoices taken in full are marked complete.
                    poll.setWfComplete(true);
                    writeOffQueue.add(poll);

                    queueWfNumber = temp;
                }

            }
        }
        return writeOffQueue;
    }

    /**
     * 按计量单位处理
     *
     * @param schemeContextConfig
     * @param candidateQueues
     * @param isWhole
     * @param exportNoMatchQueue
     * @param rimNoMatchQueue
     * @param simUnitProp
     * @param simIdProp
     * @return
     */
    private List<IWriteOffQueue> pickDiffUnitWriteOffObjects(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> candidateQueues
            , boolean isWhole, WriteOffObjectQueue exportNoMatchQueue, WriteOffObjectQueue rimNoMatchQueue, IDataEntityProperty simUnitProp, IDataEntityProperty simIdProp) {

        long startTime = System.currentTimeMillis();
        addLog("info", "logflag:Start pickDiffUnitWriteOffObjects");

        List<IWriteOffQueue> selectedQueues = new ArrayList<>(10);


        // Integer.MAX_VALUE acts as a ceiling so that the first real quantity always becomes the
        // minimum. If no export is polled, exportWriteOffNumber stays at the ceiling and
        // simWriteOffNumber at zero, which makes the need zero.
        BigDecimal needWriteOffNumber = BigDecimal.valueOf(Integer.MAX_VALUE);
        BigDecimal exportWriteOffNumber = BigDecimal.valueOf(Integer.MAX_VALUE);
        BigDecimal simWriteOffNumber = BigDecimal.ZERO;

        Map<String, BigDecimal> rateMap = new HashMap<>();
        Long targetUnitId = null;
        String targetUnitName = null;
        // Built before any polling, since getBillType only peeks at a queue's head. It maps each
        // bill type to its working queue so reInQueue can return leftovers.
        Map<String, IWriteOffQueue> queuesMap = new HashMap<>();
        for (IWriteOffQueue writeOffQueue : candidateQueues) {
            String billType = getBillType(writeOffQueue);
            if (StringUtils.isNotEmpty(billType)) {
                queuesMap.put(billType, writeOffQueue);
            }
        }

        // Order matters here: the export queue at position 0 is read first and sets the target
        // unit that the invoice branch needs.
        for (IWriteOffQueue candidateQueue : candidateQueues) {
            String billType = getBillType(candidateQueue);
            IWriteOffQueue curCanWfQueue = new WriteOffObjectQueue();
            if (StringUtils.isNotEmpty(billType)) {
                if ("tdm_export_declaration".equals(billType)) {

                    WriteOffObjectBase poll = pollExportEntry(candidateQueue);
                    if (poll != null) {
                        curCanWfQueue.add(poll);
                        // The export's unit id, unit name and write-off number become the target
                        // the invoices are measured against.
                        targetUnitId = (Long) poll.getValue(entrySourceUnitCol);
                        targetUnitName = (String) poll.getValue(entrySourceUnitCol + ".name");
                        exportWriteOffNumber = poll.getWriteOffNumber();
                    }
                } else if ("sim_vatinvoice".equals(billType)) {

                    long traverseStart = System.currentTimeMillis();
                    addLog("debug", String.format("logflag:pickDiffUnitWriteOffObjects traverse {%s} queue start", billType));

                    BigDecimal queueWfSum = BigDecimal.ZERO;
                    if (targetUnitId != null) {
                        // Takes invoices until their converted sum reaches the export quantity, so
                        // the last invoice may overshoot and is trimmed later by pollQueue.
                        IWriteOffQueue curNoCanWfQueue = new WriteOffObjectQueue();
                        //遍历发票队列，取出能换算到出口单位的数据
                        while (candidateQueue.size() > 0 && queueWfSum.compareTo(exportWriteOffNumber) < 0) {
                            WriteOffObjectBase writeOffObjectBase = candidateQueue.peek();
                            String invoiceUnit = (String) simUnitProp.getValueFast(writeOffObjectBase.getWriteOffObject());
                            //用invoiceUnit转换为通用单位
                            BigDecimal unitRate = TaxcWriteOffUtil.getUnitRateFromCache(invoiceUnit, targetUnitName, targetUnitId);
                            if (unitRate != null) {
                                writeOffObjectBase = candidateQueue.poll();
                                BigDecimal originalNumber = WriteOffObjectManager.getLogicWriteOffNumber(writeOffObjectBase);
                                BigDecimal canWONumber = originalNumber.multiply(unitRate);
                                Long id = (Long) simIdProp.getValueFast(writeOffObjectBase.getWriteOffObject());
                                //将billType+"id":unitRate存入集合中，用于后面的计算
                                rateMap.put(billType + id, unitRate);
                                curCanWfQueue.add(writeOffObjectBase);
                                queueWfSum = queueWfSum.add(canWONumber);
                            } else {
                                // Invoices with no unit are polled and discarded. Others without a
                                // rate are set aside and appended back at the tail of the queue.
                                if (StringUtils.isEmpty(invoiceUnit)) {
                                    candidateQueue.poll();
                                } else {//不能换算的数据需要放回队列
                                    curNoCanWfQueue.add(candidateQueue.poll());
                                }
                            }
                        }
                        // 返回不能换算的数据
                        candidateQueue.addAll(curNoCanWfQueue.peekAll());
                        addLog("debug", String.format("logflag:pickDiffUnitWriteOffObjects traverse {%s} queue end,cost:{%s}ms", billType, System.currentTimeMillis() - traverseStart));

                    }
                    simWriteOffNumber = queueWfSum;
                }
            }

            selectedQueues.add(curCanWfQueue);
        }

        //获取单据核销的最小值
        for (BigDecimal decimal : Arrays.asList(exportWriteOffNumber, simWriteOffNumber)) {
            // The need is the smaller of the export quantity and the converted invoice sum,
            // compared by absolute value. For example, an export of 100 with invoices converting
            // to 80 gives a need of 80.
            if (decimal.abs().compareTo(needWriteOffNumber.abs()) < 0) {
                needWriteOffNumber = decimal;
            }
        }

        // 根据最小值，取出各个队列中的数据。
        List<IWriteOffQueue> finalQueues = new ArrayList<>(10);
        for (IWriteOffQueue candidateQueue : selectedQueues) {
            // A need of zero returns the picked entries to their queues and hands back an empty
            // queue, which ends executeMulUnit's inner loop.
            if (needWriteOffNumber.compareTo(BigDecimal.ZERO) > 0) {
                IWriteOffQueue writeOffQueue = pollQueue(candidateQueue, isWhole, needWriteOffNumber, rateMap, simIdProp);
                finalQueues.add(writeOffQueue);
                // Whatever pollQueue did not take goes back to the working queue of the same bill
                // type.
                reInQueue(queuesMap, rateMap, candidateQueue, true, simIdProp, exportNoMatchQueue, rimNoMatchQueue);
            } else {
                reInQueue(queuesMap, rateMap, candidateQueue, true, simIdProp, exportNoMatchQueue, rimNoMatchQueue);
                finalQueues.add(new WriteOffObjectQueue());
            }
        }

        addLog("info", String.format("logflag:End pickDiffUnitWriteOffObjects,cost:{%s}ms", System.currentTimeMillis() - startTime));
        return finalQueues;
    }

    /**
     * 拉取一个出口发票
     *
     * @param candidateQueue
     * @return
     */
    private WriteOffObjectBase pollExportEntry(IWriteOffQueue candidateQueue) {
        WriteOffObjectBase poll = candidateQueue.poll();

        // Discards entries until it finds one with positive mylaj and a positive write-off number;
        // entries that fail the test are not put back.
        while (poll != null) {
            BigDecimal mylaj = (BigDecimal) poll.getValue("mylaj");
            //若不能满足核销条件就毙掉(美元离岸价>0、待核销数量>0)
            if (mylaj.compareTo(BigDecimal.ZERO) > 0 && poll.getWriteOffNumber().compareTo(BigDecimal.ZERO) > 0) {
                break;
            }
            poll = candidateQueue.poll();
        }
        // A null result means the queue ran out, and this is what makes execute report the mylaj
        // message.
        if (poll == null){
            isMylajZero = true;
        }
        return poll;
    }


    /**
     * 按单据类型将数据重新拉回队列，用来返回不可匹对的数据
     *
     * @param queuesMap
     * @param restQueue
     * @param recordExport  true为放回原队列，false为放到对应的NoMatch队列
     * @param rimNoMatchQueue
     * @param exportNoMatchQueue
     * @param simIdProp
     */
    private void reInQueue(Map<String, IWriteOffQueue> queuesMap, Map<String, BigDecimal> rateMap
            , IWriteOffQueue restQueue, boolean recordExport, IDataEntityProperty simIdProp
            , WriteOffObjectQueue exportNoMatchQueue, WriteOffObjectQueue rimNoMatchQueue) {

        long startTime = System.currentTimeMillis();
        addLog("debug", "logflag:Start pickWriteOffObjects reInQueue");

        // An empty restQueue has no bill type, so nothing moves. A null simIdProp also skips the
        // move.
        String billType = getBillType(restQueue);
        if (StringUtils.isNotEmpty(billType) && simIdProp != null) {
            IWriteOffQueue originalQueue = queuesMap.get(billType);
            // Invoices always go back to their working queue. The other two types go back only
            // when recordExport is true, which every call in this class passes; otherwise they go
            // to the matching no-match queue.
            if ("sim_vatinvoice".equals(billType)) {
                originalQueue.addAll(restQueue.peekAll());
            } else if ("rim_inv_special".equals(billType)) {
                if (recordExport) {
                    originalQueue.addAll(restQueue.peekAll());
                } else {
                    rimNoMatchQueue.addAll(restQueue.peekAll());
                }
            } else if ("tdm_export_declaration".equals(billType)) {
                if (recordExport) {
                    originalQueue.addAll(restQueue.peekAll());
                } else {
                    exportNoMatchQueue.addAll(restQueue.peekAll());
                }
            }
        }

        addLog("debug", String.format("logflag:End pickWriteOffObjects reInQueue end,cost:{%s}ms",
                System.currentTimeMillis() - startTime));
    }


    /**
     * 获取单据的类型
     *
     * @param candidateQueue
     * @return
     */
    private String getBillType(IWriteOffQueue candidateQueue) {
        String billType = null;
        // Returns null for an empty queue, and callers treat that as nothing to place or select.
        WriteOffObjectBase peekOne = candidateQueue.peek();
        if (peekOne != null) {
            WriteOffBillConfig writeOffBillConfig = getBillConfig(peekOne);
            billType = writeOffBillConfig.getBillType();
        }
        return billType;
    }

    /**
     * 获取单据的类型
     *
     * @param peekOne
     * @return
     */
    private String getBillType(WriteOffObjectBase peekOne) {
        return getBillConfig(peekOne).getBillType();
    }


    /**
     * 判断当前处理模式是否整单核销
     *
     * @param schemeContextConfig
     * @param writeOffQueues
     * @return
     */
    private boolean isWhole(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> writeOffQueues) {

        // Mode 2 turns whole mode on when the scheme is manual-whole or any queue head is marked
        // whole. Mode 3 always turns it off. Any other mode needs both the scheme's whole flag and
        // a whole head, so mode 1 with isWhole true and a whole export head gives true.
        if ("2".equals(schemeContextConfig.getWfMode())
                && (schemeContextConfig.isManualWhole() || queueIsWhole(writeOffQueues))) {
            //模式为2，且手工整单或队列中有整张核销的分录
            return true;
        }
        if ("3".equals(schemeContextConfig.getWfMode())) {
            //模式为3，不做整单核销
            return false;
        }
        if (schemeContextConfig.isWhole() && queueIsWhole(writeOffQueues)) {
            return true;
        }
        return false;
    }

    private boolean queueIsWhole(List<IWriteOffQueue> writeOffQueues) {
        for (IWriteOffQueue writeOffQueue : writeOffQueues) {
            // Looks only at each queue's head entry. execute has already rejected empty queues, so
            // peek finds an entry here.
            if (writeOffQueue.peek().getWhole()) {
                return true;
            }
        }
        return false;
    }


    /**
     * 获取单据对应的核销单据配置
     *
     * @param writeOffObject
     * @return
     */
    private WriteOffBillConfig getBillConfig(WriteOffObjectBase writeOffObject) {
        // The bill config is found by the primary key of the entry's write-off bill entity.
        return this.getTypeConfig().getBillConfigsById((Long) writeOffObject.getWfBillEntity().getPkValue());
    }


    /**
     * 获取核销类型映射关系中目标列为entry.unit的字段
     *
     * @return
     */
    private String getSourceUnitCol(DynamicObject obj) {
        // Only the first row of writeoffbillentry is consulted; the field mapping of that row is
        // loaded next.
        DynamicObjectCollection wfmapping = obj.getDynamicObjectCollection("writeoffbillentry");
        DynamicObject billEntry = wfmapping.get(0);
        Object mappingid = billEntry.getDynamicObject("wfmapping").get("id");
        DynamicObject mapping = TaxcWriteOffUtil.loadSingle(mappingid, "sbs_billfieldmapping");
        DynamicObjectCollection colsmap = mapping.getDynamicObjectCollection("colsmap");

        // The first column row whose target is entry.unit supplies the answer.
        Optional<DynamicObject> targetbillcol = colsmap.stream().filter(col -> "entry.unit".equals(col.getString("targetobjcol"))).findFirst();

        // With no such row, Optional.get throws NoSuchElementException.
        return targetbillcol.get().getString("sourcebillcol");
    }

}
