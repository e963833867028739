/*
 * Lets a plugin run a write-off strategy over queue groups. batchExecute visits each
 * WriteOffQueueGroup in order and passes that group's candidate queues to the deprecated execute.
 * An implementation that overrides only execute therefore still runs once per group, while one
 * that overrides batchExecute replaces that loop entirely.
 */
package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.engine.core.WriteOffQueueGroup;
import kd.sdk.annotation.SdkPublic;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

/**
 * 核销过程中使用到的部分算法定义
 */
@SdkPublic
public interface IWriteOffStrategyPlugin extends IWriteOffBasePlugin {


    /**
     * 对每个队列组的候选队列执行策略
     * @param schemeContextConfig 方案上下文
     * @param queuesGroup 队列组
     */
    default void batchExecute(SchemeContextConfig schemeContextConfig, List<WriteOffQueueGroup> queuesGroup) {
        for (WriteOffQueueGroup queue: queuesGroup
             ) {
            execute(schemeContextConfig,queue.getCandidateQueues());
        }
    }

    @Deprecated
    default void execute(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> queues) {

    }

    /**
     * 返回策略名称，默认为实现类的简单类名
     * @return 策略名称
     */
    default String  getStrategyName(){
        // Uses the runtime class, so the name is that of the implementing class, not of this
        // interface.
        return this.getClass().getSimpleName();
    }
}
