/*
 * Operation plug-in that, once the operation's transaction ends, hands the operated entities and
 * the operation key to FlowFeeShareEngine.execute.
 */
package kd.mpscmm.mscommon.feeshare.business.engine;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * 流程分摊的操作业务规则（FeeShareOp）：分摊方案集注册到单据的分摊操作上，操作在事务内保存单据后，
 * 对本次操作的单据执行流程分摊。分摊失败不影响操作本身：失败的分摊类型回滚其分摊数据，在执行日志中记下异常类型
 */
public class FlowFeeShareOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        FlowFeeShareEngine.execute(e.getDataEntities(), e.getOperationKey());
    }
}
