/*
 * Template for one step: execute stores the type context, asks the skip hook, then runs doAction,
 * which reads the stored context through the getters.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;

/**
 * 核销执行步骤：一个核销类型按顺序执行各步骤（刷新核销数量、核销、回写单据），每步可按上下文跳过
 */
public abstract class AbstractWriteOffStepAction {

    protected static final Log log = LogFactory.getLog(AbstractWriteOffStepAction.class);

    private WriteOffTypeContext executeContext;

    /**
     * 在核销类型上下文上执行本步骤，需要跳过时不执行
     */
    public void execute(WriteOffTypeContext typeContext) {
        // The context is stored before isSkipAction so an overriding skip check can read it; an
        // instance keeps the last context it ran with.
        this.executeContext = typeContext;
        if (isSkipAction()) {
            return;
        }
        doAction();
    }

    /**
     * 核销类型上下文
     */
    protected WriteOffTypeContext getExecuteContext() {
        return executeContext;
    }

    /**
     * 本次核销的执行上下文
     */
    protected WriteOffExecuteContext getWFExecuteContext() {
        return executeContext.getExecuteContext();
    }

    protected boolean isSkipAction() {
        return false;
    }

    protected abstract void doAction();
}
