/*
 * Base for step actions: execute stores the type context, asks isSkipAction, and calls doAction
 * only when it returns false. Subclasses read the context through the getters.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.action;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.feeshare.business.engine.FeeShareExecuteContext;
import kd.mpscmm.mscommon.feeshare.business.engine.FeeShareTypeContext;

/**
 * 分摊执行步骤：一个分摊类型按顺序执行各步骤（匹配并分摊、反写单据），每步可按上下文跳过
 */
public abstract class AbstractFeeShareStepAction {

    protected static final Log log = LogFactory.getLog(AbstractFeeShareStepAction.class);

    private FeeShareTypeContext executeContext;

    /**
     * 在分摊类型上下文上执行本步骤，需要跳过时不执行
     */
    public void execute(FeeShareTypeContext typeContext) {
        // The context is stored before the skip check, so an overriding isSkipAction can read it.
        this.executeContext = typeContext;
        if (isSkipAction()) {
            return;
        }
        doAction();
    }

    /**
     * 分摊类型上下文
     */
    protected FeeShareTypeContext getExecuteContext() {
        return executeContext;
    }

    /**
     * 本次分摊的执行上下文
     */
    protected FeeShareExecuteContext getWFExecuteContext() {
        // Throws NullPointerException if called before execute has stored a context.
        return executeContext.getExecuteContext();
    }

    protected boolean isSkipAction() {
        return false;
    }

    protected abstract void doAction();
}
