package kd.mpscmm.mscommon.writeoff.business.engine.core;

import java.util.List;

import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;

/**
 * 核销队列组：一次核销策略执行的候选队列
 */
public class WriteOffQueueGroup {

    private List<IWriteOffQueue> candidateQueues;

    /**
     * The list is kept by reference, so the strategy works on the caller's queues.
     */
    public WriteOffQueueGroup(List<IWriteOffQueue> candidateQueues) {
        this.candidateQueues = candidateQueues;
    }

    /**
     * 候选核销队列
     */
    public List<IWriteOffQueue> getCandidateQueues() {
        return candidateQueues;
    }
}
