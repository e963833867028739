/*
 * Matches all candidate queues against one common amount. For each queue, the logic write-off
 * numbers of its taking objects are summed and made absolute, and the smallest of these across
 * queues is the amount. Each queue's taking objects are moved to a temporary queue, that amount is
 * polled from it into the result, and the rest is put back. isCompleted is true once any queue's
 * taking sum is zero, and subclasses change which objects take part by overriding
 * getTakingObjects.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.manager.WriteOffObjectManager;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.queue.WriteOffObjectQueue;
import kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl.AbstractWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 委外采购核销策略：委外入库、委外订单、委外发料各队列按同一数量核销，
 * 核销数量取各队列参与对象数量合计（绝对值）的最小值，各队列从队头取出该数量。
 */
public class PurOmWriteOffStrategy extends AbstractWriteOffStrategy {

	@Override
	public Set<Long> getWriteOffTypeIds() {
		return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_OS_PURIN, WriteOffTypeIdConst.HXLB_PUR_OMIN);
	}

	/**
	 * 队列参与核销的对象；委外入库、订单、发料全部参与
	 */
	protected List<WriteOffObjectBase> getTakingObjects(int queueIndex, IWriteOffQueue queue) {
		return queue.peekAll();
	}

	private BigDecimal getTakingNumber(int queueIndex, IWriteOffQueue queue) {
		BigDecimal sum = BigDecimal.ZERO;
		for (WriteOffObjectBase object : getTakingObjects(queueIndex, queue)) {
			sum = sum.add(WriteOffObjectManager.getLogicWriteOffNumber(object));
		}
		// Summing before abs lets signs cancel: numbers 5 and -5 in one queue give 0 and end
		// matching.
		return sum.abs();
	}

	@Override
	public boolean isCompleted(List<IWriteOffQueue> candidateQueues) {
		for (int i = 0; i < candidateQueues.size(); i++) {
			if (getTakingNumber(i, candidateQueues.get(i)).signum() == 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public List<IWriteOffQueue> pickWriteOffObjects(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> candidateQueues) {
		BigDecimal number = null;
		for (int i = 0; i < candidateQueues.size(); i++) {
			BigDecimal queueNumber = getTakingNumber(i, candidateQueues.get(i));
			number = number == null ? queueNumber : number.min(queueNumber);
		}
		List<IWriteOffQueue> writeOffQueues = new ArrayList<>(candidateQueues.size());
		for (int i = 0; i < candidateQueues.size(); i++) {
			IWriteOffQueue candidateQueue = candidateQueues.get(i);
			// 参与的对象移到临时队列取数，取剩的放回候选队列
			List<WriteOffObjectBase> taking = new ArrayList<>(getTakingObjects(i, candidateQueue));
			// An identity set removes exactly the taken instances, whatever equals
			// WriteOffObjectBase defines.
			Set<WriteOffObjectBase> takingSet = Collections.newSetFromMap(new IdentityHashMap<>());
			takingSet.addAll(taking);
			candidateQueue.peekAll().removeIf(takingSet::contains);
			IWriteOffQueue takingQueue = new WriteOffObjectQueue(taking, schemeContextConfig, null);
			// Example: taking sums of 10 and 6 give an amount of 6, which every temporary queue
			// polls.
			writeOffQueues.add(takingQueue.pollQueue(false, number));
			// Objects left in the temporary queue, including any unpolled part, return to the
			// candidate queue for later rounds.
			candidateQueue.addAll(takingQueue.pollAll());
		}
		return writeOffQueues;
	}

	@Override
	public String getStrategyName() {
		return ResManager.loadKDString("委外采购核销策略", "strategyName_purom", "mpscmm-mscommon-writeoff");
	}
}
