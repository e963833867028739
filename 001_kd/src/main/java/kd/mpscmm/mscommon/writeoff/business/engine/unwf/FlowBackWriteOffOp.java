/*
 * Starts flow unwrite-off once the operation's transaction work is done, for the bills that the
 * operation itself handled.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.unwf;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * 流程反核销的操作业务规则（BackWriteoffOp）：核销方案注册到单据的反核销操作上，
 * 操作在事务内保存单据后，对本次操作的单据执行流程反核销；反核销出错时抛出异常，操作整体回滚。
 * 反核销删除自动生成单据时（操作参数 backwriteoff_tag 为 true）不再触发反核销。
 */
public class FlowBackWriteOffOp extends AbstractOperationServicePlugIn {

	/**
	 * 反核销按单据组织判断核销方案
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("org");
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		// Skips the engine when no bill came through, or when the option backwriteoff_tag is the
		// text "true". A missing option defaults to "false", so the engine runs.
		if (e.getDataEntities().length == 0 || "true".equals(getOption().getVariableValue("backwriteoff_tag", "false"))) {
			return;
		}
		// The engine gets the operation's own entity array and its operation key.
		new FlowBackWriteOffEngine(e.getDataEntities(), e.getOperationKey()).start();
	}
}
