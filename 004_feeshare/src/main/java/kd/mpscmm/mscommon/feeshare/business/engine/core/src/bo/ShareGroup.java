/*
 * Pairs one share rule bill config with a main queue of fee objects and the assist queue they are
 * shared onto, so one share step can read both sides under one rule. The constructor stores the
 * three references as given, and the getters return them directly, so any holder of the group sees
 * changes made to a queue.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo;

import java.util.Arrays;
import java.util.List;

import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.ShareRuleBillConfig;
import kd.sdk.mpscmm.mscommon.feeshare.params.FeeShareObjectBase;

/**
 * 分摊组：按一个分摊标准，把主方队列（费用）分摊到辅方队列
 */
public class ShareGroup {

    private final ShareRuleBillConfig shareRuleBillConfig;

    private final List<FeeShareObjectBase> mainQueue;

    private final List<FeeShareObjectBase> assistQueue;

    public ShareGroup(ShareRuleBillConfig shareRuleBillConfig, List<FeeShareObjectBase> mainQueue, List<FeeShareObjectBase> assistQueue) {
        this.shareRuleBillConfig = shareRuleBillConfig;
        this.mainQueue = mainQueue;
        this.assistQueue = assistQueue;
    }

    public ShareRuleBillConfig getShareRuleBillConfig() {
        return shareRuleBillConfig;
    }

    public List<FeeShareObjectBase> getMainQueue() {
        return mainQueue;
    }

    public List<FeeShareObjectBase> getAssistQueue() {
        return assistQueue;
    }

    /**
     * 生成记录的队列：主方队列在前
     */
    public List<List<FeeShareObjectBase>> getQueues() {
        // The outer list has a fixed size of two. Index 0 is always the main queue and index 1 the
        // assist queue, and both are the live lists held by this group.
        return Arrays.asList(mainQueue, assistQueue);
    }
}
