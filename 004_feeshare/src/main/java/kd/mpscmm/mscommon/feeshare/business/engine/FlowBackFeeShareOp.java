/*
 * Operation plug-in that, at the end of the operation transaction, passes the operated entities,
 * the operation key and a copy of the option variables to ReverseFeeShareEngine.
 */
package kd.mpscmm.mscommon.feeshare.business.engine;

import java.util.HashMap;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * 反分摊的操作业务规则（BackFeeShareOp）：分摊方案集注册到单据的反分摊操作上，操作在事务内保存单据后，
 * 对本次操作的单据执行反分摊；分摊记录上的反分摊操作直接反分摊这些记录。反分摊出错时抛出异常，操作整体回滚
 */
public class FlowBackFeeShareOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // The variables are copied into a new HashMap, so the engine gets its own map.
        ReverseFeeShareEngine.execute(e.getDataEntities(), e.getOperationKey(), new HashMap<>(getOption().getVariables()));
    }
}
