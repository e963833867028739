/*
 * Keeps the parent's equal-amount matching but narrows which objects count. The first queue offers
 * only objects whose logic write-off number is negative, every other queue only those with a
 * positive number, and zero-number objects never take part. Both isCompleted and the picked amount
 * therefore see only these objects.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.manager.WriteOffObjectManager;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 委外退料核销策略：第一个队列（退料、红冲）的红字对象与其余队列（发料）的蓝字对象按同一数量核销。
 */
public class PurOmReturnWriteOffStrategy extends PurOmWriteOffStrategy {

	@Override
	public Set<Long> getWriteOffTypeIds() {
		return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_PUR_OMRETURN, WriteOffTypeIdConst.HXLB_PUR_OMREDBLUE,
				WriteOffTypeIdConst.HXLB_PUR_OMOUTREDBLUE);
	}

	@Override
	protected List<WriteOffObjectBase> getTakingObjects(int queueIndex, IWriteOffQueue queue) {
		// Example: first-queue numbers -4 and 2 give only the -4 object, so that queue's taking
		// sum is 4.
		int signum = queueIndex == 0 ? -1 : 1;
		return queue.peekAll().stream().filter(object -> WriteOffObjectManager.getLogicWriteOffNumber(object).signum() == signum).collect(Collectors.toList());
	}

	@Override
	public String getStrategyName() {
		return ResManager.loadKDString("委外退料核销策略", "strategyName_puromreturn", "mpscmm-mscommon-writeoff");
	}
}
