/*
 * Base for share strategies. init binds one type context and one scheme share rule and must run
 * before any getter. The type context serves both as the source of the execute context and type
 * config and as the holder where records and snapshots are registered. Two helpers turn engine
 * objects into plugin-visible bases: extractObjs does it without copying, cloneObjs with copying.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.feeshare.impl;

import java.util.ArrayList;
import java.util.List;

import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.ShareRuleConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.FeeShareExecuteContext;
import kd.mpscmm.mscommon.feeshare.business.engine.FeeShareTypeContext;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareObject;
import kd.sdk.mpscmm.mscommon.feeshare.extpoint.IFeeShareStrategyPlugin;
import kd.sdk.mpscmm.mscommon.feeshare.params.FeeShareObjectBase;

/**
 * 分摊策略模板：持有分摊类型上下文与分摊方案的分摊规则，具体策略把待分摊组分摊并登记分摊记录
 */
public abstract class AbstractTemplateFeeShareStrategy implements IFeeShareStrategyPlugin {

    /**
     * Null until init; every getter except getShareRuleConfig dereferences it, so calling one
     * earlier throws NullPointerException.
     */
    private FeeShareTypeContext typeContext;

    private ShareRuleConfig shareRuleConfig;

    /**
     * 执行前设置
     *
     * @param typeContext 分摊类型上下文
     * @param shareRuleConfig 分摊方案的分摊规则
     */
    public void init(FeeShareTypeContext typeContext, ShareRuleConfig shareRuleConfig) {
        this.typeContext = typeContext;
        this.shareRuleConfig = shareRuleConfig;
    }

    protected FeeShareExecuteContext getExecuteContext() {
        // Read through the type context on each call, not cached.
        return typeContext.getExecuteContext();
    }

    protected FeeShareTypeConfig getTypeConfig() {
        return typeContext.getTypeConfig();
    }

    protected ShareRuleConfig getShareRuleConfig() {
        return shareRuleConfig;
    }

    /**
     * 分摊类型上下文：登记分摊记录和快照
     */
    protected FeeShareTypeContext getSnapShootHolder() {
        // Returns the same object as the type context given to init.
        return typeContext;
    }

    /**
     * 逐个复制分摊对象，计算分摊额时不改动原对象
     */
    protected List<FeeShareObjectBase> cloneObjs(List<FeeShareObjectBase> objs) {
        // Same size and order as the input; each element is replaced by its own clone.
        List<FeeShareObjectBase> clones = new ArrayList<>(objs.size());
        for (FeeShareObjectBase obj : objs) {
            clones.add(obj.clone());
        }
        return clones;
    }

    /**
     * 取出引擎分摊对象中插件可见的分摊对象
     */
    protected List<FeeShareObjectBase> extractObjs(List<FeeShareObject> objs) {
        // Unlike cloneObjs no copy is made, so changes to the returned bases reach the engine
        // objects.
        List<FeeShareObjectBase> bases = new ArrayList<>(objs.size());
        for (FeeShareObject obj : objs) {
            bases.add(obj.getFeeShareObjectBase());
        }
        return bases;
    }
}
