/*
 * Runs one write-off strategy pass over groups of candidate queues. For each group, the subclass
 * decides whether the group is finished and which queues take part. The chosen queues are split
 * into record groups, either by the main/assist template or by the record-group key of a main
 * queue. Each split can generate bills whose objects become extra queues appended to it, and each
 * split yields one record. All records are handled together at the end. Type config, snapshot
 * holder and execute context come from the superclass and are read throughout, and the generated
 * bills are stored in the snapshot before any record is built.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.orm.util.CollectionUtils;
import kd.mpscmm.mscommon.writeoff.business.config.vo.BillBotpConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.RecordGroupConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.WriteOffQueueGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWriteOffDetail;
import kd.mpscmm.mscommon.writeoff.business.engine.core.generate.WriteOffBillGenerator;
import kd.mpscmm.mscommon.writeoff.business.engine.core.generate.handler.IAutoBillHandler;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WriteOffRecordMapper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.queue.WriteOffObjectQueue;
import kd.mpscmm.mscommon.writeoff.common.billgenerate.AutoGeneratorParam;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.helper.WfRecordGroupHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffGroupHelper;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.params.AutoBill;
import kd.sdk.mpscmm.mscommon.writeoff.params.GeneratorBillWf;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

public abstract class AbstractWriteOffStrategy extends AbstractTemplateWriteOffStrategy {

    /**
     * Records from every queue group go into one list and reach handleRecords in a single call
     * after the loop. A group that isCompleted reports as done, or whose pick is null or empty,
     * adds no record.
     */
    @Override
    public void batchExecute(SchemeContextConfig schemeContextConfig, List<WriteOffQueueGroup> allCandidateQueues) {
        logger.info("核销类别【" + getTypeConfig().getName() + "】开始执行" + this.getClass().getSimpleName() + "核销策略逻辑。");
        List<WriteOffRecordMapper> records = new ArrayList<>(16);
        for (WriteOffQueueGroup queueGroup : allCandidateQueues) {
            List<IWriteOffQueue> candidateQueues = queueGroup.getCandidateQueues();
            if (isCompleted(candidateQueues)) {
                continue;
            }
            // 选取参与核销的核销对象
            List<IWriteOffQueue> writeOffQueues = pickWriteOffObjects(schemeContextConfig, candidateQueues);
            if (CollectionUtils.isEmpty(writeOffQueues)) {
                continue;
            }
            // 分单处理
            List<List<IWriteOffQueue>> writeOffQueueGroups = wfRecordGroup(schemeContextConfig, writeOffQueues);
            for (List<IWriteOffQueue> writeOffQueueList : writeOffQueueGroups) {
                // Stays null when the type config needs no generation, so the record for that
                // split is built without a back write-off detail.
                String wbDetail = null;
                // 生成分录：若有生成分录，需要处理并构建生成后的核销对象
                if (getTypeConfig().isNeedGenerate()) {
                    List<GeneratorBillWf> generateBills = generateBill(writeOffQueueList);
                    // Handlers run in list order before the bills are stored in the snapshot and
                    // turned into objects, so whatever they change in generateBills is what later
                    // steps see.
                    for (IAutoBillHandler handler : getAutoBillHandlers()) {
                        handler.handle(getTypeConfig(), writeOffQueueList, generateBills);
                    }
                    // 生成的单据放到上下文中
                    getSnapShootHolder().addAutoBill(generateBills);
                    getExecuteContext().getPluginFactory().createWriteOffPluginProxy(getTypeConfig())
                            .generateBillDeal(writeOffQueueList, generateBills);
                    Map<String, List<WriteOffObjectBase>> writeOffObjectMap = buildAutoBillWFObjects(getTypeConfig(), generateBills);
                    // 每种生单类型的核销对象构建为一个核销对象队列，加入当前队列组
                    writeOffObjectMap.values().forEach(writeOffObjects -> {
                        IWriteOffQueue writeOffQueue = new WriteOffObjectQueue();
                        writeOffQueue.addAll(writeOffObjects);
                        writeOffQueueList.add(writeOffQueue);
                    });
                    // 生成核销反写详情
                    wbDetail = buildWriteDetail(generateBills);
                }
                // 生成备核销单据记录
                records.add(writeOffRecord(writeOffQueueList, wbDetail, schemeContextConfig));
            }
        }
        // 处理并保存备核销记录
        handleRecords(schemeContextConfig, records);
        logger.info("核销类别【" + getTypeConfig().getName() + "】结束执行" + this.getClass().getSimpleName() + "核销策略逻辑。");
    }

    /**
     * 核销分单处理
     * 
     * @param schemeContextConfig 核销方案上下文
     * @param writeOffQueues 核销对象队列
     * @return 组队队列
     */
    protected List<List<IWriteOffQueue>> wfRecordGroup(SchemeContextConfig schemeContextConfig,
        List<IWriteOffQueue> writeOffQueues) {

        List<List<IWriteOffQueue>> writeOffQueueGroups;
        // 主辅栏位匹配逻辑
        if (WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST == getTypeConfig().getWfRecordTemplateEnum()) {
            writeOffQueueGroups =
                WfRecordGroupHelper.buildMainAsstQueues(writeOffQueues, schemeContextConfig, getTypeConfig());
        } else {
            writeOffQueueGroups = groupByRecord(writeOffQueues, schemeContextConfig);
        }
        return writeOffQueueGroups;
    }

    /**
     * 自动生成单据的处理器，生成单据后按顺序执行；默认没有
     */
    protected List<IAutoBillHandler> getAutoBillHandlers() {
        return Collections.emptyList();
    }

    /**
     * A true result makes batchExecute skip the whole queue group without picking, splitting or
     * recording.
     */
    public abstract boolean isCompleted(List<IWriteOffQueue> candidateQueues);

    /**
     * 选择参与核销的核销对象集合 Pick Write off objects
     *
     * @param candidateQueues candidate queues
     * @return {@link List}<{@link IWriteOffQueue}>
     */
    public abstract List<IWriteOffQueue> pickWriteOffObjects(SchemeContextConfig schemeContextConfig,
        List<IWriteOffQueue> candidateQueues);

    /**
     * Group by record group config's key
     *
     * @param writeOffQueueList write off queue list
     * @param schemeContextConfig scheme context config
     * @return {@link List}<{@link List}<{@link IWriteOffQueue}>>
     */
    protected List<List<IWriteOffQueue>> groupByRecord(List<IWriteOffQueue> writeOffQueueList,
        SchemeContextConfig schemeContextConfig) {
        RecordGroupConfig recordGroupConfig = getExecuteContext().getConfigManager()
            .getRecordGroupConfigById(getTypeConfig().getId());
        if (recordGroupConfig == null) {
            return Collections.singletonList(writeOffQueueList);
        }

        IWriteOffQueue mainQueue = getWriteOffQueue(writeOffQueueList, recordGroupConfig);
        if (mainQueue == null) {
            return Collections.singletonList(writeOffQueueList);
        }
        List<IWriteOffQueue> groupedWriteOffQueues = groupByBillColumn(mainQueue, recordGroupConfig, schemeContextConfig);
        // only one group
        if (groupedWriteOffQueues.size() == 1) {
            return Collections.singletonList(writeOffQueueList);
        }

        // init groups
        List<List<IWriteOffQueue>> writeOffQueueGroups = new ArrayList<>(writeOffQueueList.size());
        // group every IWriteOffQueue
        for (IWriteOffQueue groupedQueue : groupedWriteOffQueues) {
            List<IWriteOffQueue> newQueue = new ArrayList<>(16);
            // group every queue, each at its own index, so index 0 stays the main queue
            for (IWriteOffQueue writeOffQueue : writeOffQueueList) {
                // The group queue is matched by identity. Its objects are already represented by
                // groupedQueue.
                if (writeOffQueue == mainQueue) {
                    newQueue.add(groupedQueue);
                    continue;
                }
                // Groups are served in key order and each call draws on the same source queue, so
                // earlier key groups are filled before later ones. How much is taken for a given
                // number is decided by pollQueue.
                newQueue.add(groupByRecordGroupQueus(writeOffQueue, groupedQueue));
            }
            writeOffQueueGroups.add(newQueue);
        }
        // clear origin queue
        mainQueue.pollAll();
        return writeOffQueueGroups;
    }

    /**
     * 按照栏位组队
     *
     * @param writeOffQueue writeOffQueue
     * @param recordGroupConfig recordGroupConfig
     * @return List<IWriteOffQueue>
     */
    private List<IWriteOffQueue> groupByBillColumn(IWriteOffQueue writeOffQueue, RecordGroupConfig recordGroupConfig,
                                                   SchemeContextConfig schemeContextConfig) {
        Map<String, IWriteOffQueue> groupMap = new LinkedHashMap<>(16);
        List<WriteOffObjectBase> objectList = writeOffQueue.peekAll();
        for (WriteOffObjectBase writeOffObject : objectList) {
            String groupkey = recordGroupConfig.buildKey(writeOffObject);
            if (!groupMap.containsKey(groupkey)) {
                groupMap.put(groupkey, new WriteOffObjectQueue(new ArrayList<>(1), schemeContextConfig, null));
            }
            groupMap.get(groupkey).add(writeOffObject);
        }

        List<IWriteOffQueue> writeOffQueues = new ArrayList<>(12);
        // Copies the grouped queues out in the map's insertion order.
        Iterator<Map.Entry<String, IWriteOffQueue>> iterator = groupMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, IWriteOffQueue> entry = iterator.next();
            writeOffQueues.add(entry.getValue());
        }
        return writeOffQueues;
    }

    /**
     * 获取与recordGroupQueue片段规则一致的核销对象队列
     * 
     * @param srcWriteOffQueue 源核销对象所在队列
     * @param writeOffQueue 主核销对象所在队列
     * @return writeOffQueue
     */
    protected IWriteOffQueue groupByRecordGroupQueus(IWriteOffQueue srcWriteOffQueue, IWriteOffQueue writeOffQueue) {
        // 其余核销对象队列从当前核销对象所在队列获取与主核销对象同数量数据
        BigDecimal writeOffNumber = writeOffQueue.getSumWriteOffNumber();
        return srcWriteOffQueue.pollQueue(false, writeOffNumber);
    }

    /**
     * 获取包含配置项单据类型的融合队列
     * @param recordGroupConfig 分单配置
     * @return 首个单据别名与分单单据类型一致的非空队列，无则为null
     */
    protected final IWriteOffQueue getWriteOffQueue(List<IWriteOffQueue> writeOffQueueList, RecordGroupConfig recordGroupConfig) {
        String groupBillType = recordGroupConfig.getGroupBillType();
        for (IWriteOffQueue writeOffQueue : writeOffQueueList) {
            if (writeOffQueue.isEmpty()) {
                continue;
            }
            // The primary key is cast to Long to look up the bill config.
            DynamicObject wfBillEntity =  writeOffQueue.peek().getWfBillEntity();
            String billAlias = getTypeConfig().getBillConfigsById((Long)wfBillEntity.getPkValue()).getBillAlias();
            if (groupBillType.equals(billAlias)) {
                return writeOffQueue;
            }
        }
        return null;
    }

    /**
     * 核销生成单据
     *
     * @param writeOffQueues writeOffQueues
     * @return 每个非空队列的生单结果
     */
    @Deprecated
    private List<GeneratorBillWf> generateBill(List<IWriteOffQueue> writeOffQueues) {
        List<GeneratorBillWf> bills = new ArrayList<>(12);
        WriteOffBillGenerator generator = new WriteOffBillGenerator();
        for (IWriteOffQueue writeOffQueue : writeOffQueues) {
            if (writeOffQueue.isEmpty()) {
                continue;
            }
            List<WriteOffObjectBase> writeOffObjects = writeOffQueue.peekAll();
            Long wfBillEntityId = (Long)writeOffObjects.get(0).getWfBillEntity().getPkValue();
            WriteOffBillConfig writeOffBillConfig = getTypeConfig().getBillConfigsById(wfBillEntityId);
            List<BillBotpConfig> billBotpConfigs = writeOffBillConfig.getBillBotpConfigs();
            GeneratorBillWf generateBills = new GeneratorBillWf();
            for (BillBotpConfig botp : billBotpConfigs) {
                AutoGeneratorParam param = new AutoGeneratorParam();
                param.setBotp(botp);
                param.setTypeConfig(getTypeConfig());
                param.setWriteOffObjects(writeOffObjects);
                AutoBill autoBill = generator.generate(param);
                if (autoBill != null) {
                    generateBills.add(autoBill);
                }
            }
            bills.add(generateBills);
        }
        generator.check();
        return bills;
    }


    /**
     * 处理后的生单数据进行生成核销对象处理
     * @param typeConfig 核销类型配置
     * @param generateBills 生单配置
     * @return 按生单单据类型分组的核销对象
     */
    protected final Map<String, List<WriteOffObjectBase>> buildAutoBillWFObjects(WriteOffTypeConfig typeConfig,
        List<GeneratorBillWf> generateBills) {
        Map<String, List<WriteOffObjectBase>> writeOffObjectMap = new HashMap<>(16);
        List<WriteOffBillConfig> billConfigs = typeConfig.getBillConfigs();
        for (GeneratorBillWf wf : generateBills) {
            List<AutoBill> autoBillList = wf.getAutoBillList();
            for (AutoBill autoBill : autoBillList) {
                if (!autoBill.getNeedGenerate()) {
                    continue;
                }
                List<DynamicObject> autoBillObjects = autoBill.getAutoBill();
                WriteOffBillConfig writeOffBillConfig = billConfigs.stream().filter(n -> n.getBillAlias().equals(autoBill.getBillTypeKey())).findFirst().orElse(null);
                // 构建生单核销对象
                String mainFieldEntry = writeOffBillConfig.getWriteOffColumnConfig().mainFieldCalClass().mainFieldEntry();
                autoBill.setEntryKey(mainFieldEntry);
                List<WriteOffObjectBase> writeOffObjects = getAutoObjects(typeConfig, autoBillObjects, writeOffBillConfig);
                List<WriteOffObjectBase> objectList = writeOffObjectMap.get(autoBill.getBillTypeKey());
                // 融合相同类型生单
                if (objectList != null) {
                    // The first list stored for a key is the ArrayList built by getAutoObjects, so
                    // later lists of that type are appended to it.
                    objectList.addAll(writeOffObjects);
                } else {
                    writeOffObjectMap.put(autoBill.getBillTypeKey(), writeOffObjects);
                }
            }
        }
        return writeOffObjectMap;
    }

    /**
     * 获取自动生成核销详情
     *
     * @param generateBills 生成账单
     * @return {@link String}
     */
    private String buildWriteDetail(List<GeneratorBillWf> generateBills) {
        BackWriteOffDetail detail = new BackWriteOffDetail();
        for (GeneratorBillWf generateBill : generateBills) {
            List<AutoBill> autoBillList = generateBill.getAutoBillList();
            for (AutoBill autoBill : autoBillList) {
                List<DynamicObject> objects = autoBill.getAutoBill();
                // 无生成单据时跳过
                if (objects == null) {
                    continue;
                }
                Boolean delete = autoBill.getDelete();
                String filterString = autoBill.getFilterString();
                String botpRule = autoBill.getBotpRule();
                for (DynamicObject object : objects) {
                    BackWriteOffDetail.AutoGeneration autoGeneration = new BackWriteOffDetail.AutoGeneration();
                    String name = object.getDataEntityType().getName();
                    autoGeneration.setBillId((Long)object.getPkValue());
                    autoGeneration.setBillType(name);
                    // The bill number field name is read from the entity type, which is cast to
                    // BillEntityType, and its value is then read from the object.
                    String billNo = ((BillEntityType)object.getDataEntityType()).getBillNo();
                    autoGeneration.setBillNo(object.getString(billNo));
                    autoGeneration.setDelete(delete);
                    autoGeneration.setFilterString(filterString);
                    autoGeneration.setBotpRule(botpRule);
                    detail.addAutoBill(autoGeneration);
                }
            }
        }
        return JSONObject.toJSONString(detail);
    }

    /**
     * Each generated bill is expanded into write-off objects by the group helper. When the
     * snapshot's merge flag is set, each object is tied to the head found in the snapshot mapping
     * under a key built from bill type and primary key. That head may be null when the key is
     * absent.
     */
    private List<WriteOffObjectBase> getAutoObjects(WriteOffTypeConfig typeConfig, List<DynamicObject> autoBillObjects, WriteOffBillConfig writeOffBillConfig) {
        List<WriteOffObjectBase> writeOffObjects = new ArrayList<>(16);
        Map<String, DynamicObject> autoBillHeadMapping = getSnapShootHolder().getAutoBillHeadMapping();
        boolean mergeAutoBill = getSnapShootHolder().isMergeAutoBill();
        for (DynamicObject autoBillObj : autoBillObjects) {
            String billKey = CommonUtils.getWfBillKey(writeOffBillConfig.getBillType(), autoBillObj.getPkValue());
            DynamicObject bill = autoBillHeadMapping.get(billKey);
            List<WriteOffObject> writeOffObjectList = WriteOffGroupHelper.buildAutoWriteOffObjects(typeConfig, writeOffBillConfig, autoBillObj);
            for (WriteOffObject wfObj : writeOffObjectList) {
                WriteOffObjectBase writeOffObjectBase = wfObj.getWriteOffObjectBase();
                if (mergeAutoBill) {
                    writeOffObjectBase.setMergeAutoBill(bill);
                }
                writeOffObjects.add(writeOffObjectBase);
            }
        }
        return writeOffObjects;
    }

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return null;
    }

    /**
     * Maps each main object, keyed as primary key plus "_" plus write-off number, to the
     * same-position object of every other queue. Assist objects beyond the last main index are
     * appended to the last main key. Example: main m0, m1 and assist a0 to a3 give m0 to [a0] and
     * m1 to [a1, a2, a3]. Main objects with equal keys share one list, and an empty main queue
     * gives an empty map.
     */
    private Map<String, List<String>> getWfQueueMapping(List<IWriteOffQueue> writeOffQueueList) {
        Map<String, List<String>> result = new HashMap<>(16);
        int size = writeOffQueueList.size();
        // 主核销队列数量
        int queueSize = writeOffQueueList.get(0).size();
        List<WriteOffObjectBase> mainWriteOffObjectList = writeOffQueueList.get(0).peekAll();
        for (int j = 0; j < queueSize; j++) {
            String mainWfObjKey = mainWriteOffObjectList.get(j).getPkValue().toString() + "_" + mainWriteOffObjectList.get(j).getWriteOffNumber();
            for (int i = 1; i < size; i++) {
                List<String> assistWfObjStr = result.getOrDefault(mainWfObjKey, new ArrayList<>(16));
                List<WriteOffObjectBase> assistWriteOffObjectList = writeOffQueueList.get(i).peekAll();
                int assistWriteOffQueueSize = assistWriteOffObjectList.size();
                if (assistWriteOffQueueSize > j) {
                    assistWfObjStr.add(assistWriteOffObjectList.get(j).getPkValue().toString() + "_" + assistWriteOffObjectList.get(j).getWriteOffNumber().toString());
                }
                if (j == queueSize - 1 && j < assistWriteOffQueueSize - 1) {
                    dealAssistWfObj(assistWfObjStr, assistWriteOffObjectList, j + 1);
                }
                result.put(mainWfObjKey, assistWfObjStr);
            }
        }
        return result;
    }

    /**
     * Appends every assist object from index to the end in the same primary key and number format.
     * Only the local copy of index advances.
     */
    private void dealAssistWfObj(List<String> assistWfObjList, List<WriteOffObjectBase> assistWriteOffObjectList, int index) {
        for (; index < assistWriteOffObjectList.size(); index++) {
            WriteOffObjectBase writeOffObjectBase = assistWriteOffObjectList.get(index);
            assistWfObjList.add(writeOffObjectBase.getPkValue().toString() + "_" + writeOffObjectBase.getWriteOffNumber().toString());
        }
    }
}
