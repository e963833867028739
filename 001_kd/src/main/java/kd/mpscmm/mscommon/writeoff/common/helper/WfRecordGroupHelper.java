/*
 * Splits the queues picked for a main/assistant record into one group per main object. The first
 * queue is drained, and each of its objects becomes a one-element queue. Every other queue then
 * gives up objects sized by that main object's logical write-off number. Groups are built in the
 * main queue's order and consume the assistant queues as they go, so earlier main objects are
 * served first.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.manager.WriteOffObjectManager;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.queue.WriteOffObjectQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 主辅模板核销记录的分组：一条核销记录一个主方对象，辅方对象按主方数量分配
 */
public class WfRecordGroupHelper {

    /**
     * 主方队列（第一个队列）的每个对象一组，每个辅方队列按该对象的逻辑核销数量弹出对应数量的对象
     *
     * @param writeOffQueues 已选出的核销队列，第一个为主方
     * @param schemeContextConfig 方案上下文
     * @param typeConfig 核销类型
     * @return 每组：主方对象队列在前，辅方队列按原顺序在后
     */
    public static List<List<IWriteOffQueue>> buildMainAsstQueues(List<IWriteOffQueue> writeOffQueues, SchemeContextConfig schemeContextConfig,
            WriteOffTypeConfig typeConfig) {
        return splitByMain(writeOffQueues, schemeContextConfig, false);
    }

    /**
     * 末次整单：分组同 {@link #buildMainAsstQueues}，但最后一个主方对象取走辅方队列剩余的全部对象
     */
    public static List<List<IWriteOffQueue>> buildLastWholeMainAsstQueues(List<IWriteOffQueue> writeOffQueues, WriteOffTypeConfig typeConfig) {
        // No scheme context is passed here, so the one-object main queues are built with null.
        return splitByMain(writeOffQueues, null, true);
    }

    private static List<List<IWriteOffQueue>> splitByMain(List<IWriteOffQueue> writeOffQueues, SchemeContextConfig schemeContextConfig,
            boolean restToLast) {
        List<WriteOffObjectBase> mainObjects = writeOffQueues.get(0).pollAll();
        List<List<IWriteOffQueue>> groups = new ArrayList<>(mainObjects.size());
        for (int i = 0; i < mainObjects.size(); i++) {
            WriteOffObjectBase mainObject = mainObjects.get(i);
            List<IWriteOffQueue> group = new ArrayList<>(writeOffQueues.size());
            group.add(new WriteOffObjectQueue(new ArrayList<>(Collections.singletonList(mainObject)), schemeContextConfig, null));
            // Only the last main object asks for the rest, and only in the last-whole variant. For
            // example, with three main objects, groups 0 and 1 take their counted share and group
            // 2 takes whatever is left.
            boolean takeRest = restToLast && i == mainObjects.size() - 1;
            for (int j = 1; j < writeOffQueues.size(); j++) {
                group.add(writeOffQueues.get(j).pollQueue(takeRest, WriteOffObjectManager.getLogicWriteOffNumber(mainObject)));
            }
            groups.add(group);
        }
        return groups;
    }
}
