/*
 * Hooks flow write-off into the end of an operation's transaction and passes the operation's data
 * entities and operation key to the flow engine.
 */
package kd.mpscmm.mscommon.writeoff.business.engine;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * 流程核销的操作业务规则（WriteoffOp）：核销方案集注册到单据的核销操作上，操作在事务内保存单据后，
 * 对本次操作的单据执行流程核销。核销失败不影响操作本身：失败的核销类型回滚其核销数据，在执行日志中记下异常类型。
 * 操作参数 WF 为 false 时（核销插件自己提交、审核生成的单据）不核销
 */
public class FlowWriteOffOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Only the exact string false skips write-off; a missing option or any other value still
        // runs it.
        if ("false".equals(getOption().getVariableValue("WF"))) {
            return;
        }
        FlowWriteOffEngine.execute(e.getDataEntities(), e.getOperationKey());
    }
}
