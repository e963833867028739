/*
 * Immutable bundle of a match group, its direction flag and the opposite-side objects found for
 * it; the match step builds it and share strategies receive it in batches per scheme.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core;

import java.util.List;

import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareMatchGroup;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareObject;

/**
 * 待分摊组：匹配组及其匹配到的对方对象。费用单触发时对方为被分摊对象，被分摊单据触发时对方为费用单对象
 */
public class FeeShareHandleGroup {

    private final FeeShareMatchGroup group;

    private final boolean mainMatch;

    /**
     * Stored as given, not copied; when built by the match step it is never empty.
     */
    private final List<FeeShareObject> matchedQueues;

    public FeeShareHandleGroup(FeeShareMatchGroup group, boolean mainMatch, List<FeeShareObject> matchedQueues) {
        this.group = group;
        this.mainMatch = mainMatch;
        this.matchedQueues = matchedQueues;
    }

    /**
     * 是否由费用单（主方）匹配被分摊单据
     */
    public boolean isMainMatch() {
        return mainMatch;
    }

    public FeeShareMatchGroup getGroup() {
        return group;
    }

    public List<FeeShareObject> getMatchedQueues() {
        return matchedQueues;
    }
}
