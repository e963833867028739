/*
 * Pairs each main-queue object with an object of equal logic amount from every assist queue and
 * emits one group per match. Main objects lacking an equal in any assist queue are left out.
 * isCompleted and wfRecordGroup both search with peekEquals on the main object's logic amount;
 * wfRecordGroup then consumes the matches with pollEquals.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.manager.WriteOffObjectManager;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.queue.WriteOffObjectQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

public class ValueEqualsWriteOffStrategy extends AbstractWriteOffStrategy {

	@Override
	public boolean isCompleted(List<IWriteOffQueue> candidateQueues) {

		IWriteOffQueue writeOffQueue = candidateQueues.get(0);
		List<WriteOffObjectBase> writeOffObjects = writeOffQueue.peekAll();
		for (WriteOffObjectBase writeOffObject : writeOffObjects) {

			// Completion is denied as soon as a single assist queue holds an object equal to any
			// main object.
			for (int i = 1; i < candidateQueues.size(); i++) {
				IWriteOffQueue candidateQueue = candidateQueues.get(i);
				// 主单单据行金额为参照，能找到辅助单对应单据行 ，说明还可获取对象
				WriteOffObjectBase equalsObject = candidateQueue
						.peekEquals(WriteOffObjectManager.getLogicWriteOffNumber(writeOffObject));
				if (equalsObject != null) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public List<IWriteOffQueue> pickWriteOffObjects(SchemeContextConfig schemeContextConfig,
			List<IWriteOffQueue> candidateQueues) {

		return candidateQueues;
	}

	@Override
	protected List<List<IWriteOffQueue>> wfRecordGroup(SchemeContextConfig schemeContextConfig,
			List<IWriteOffQueue> candidateQueues) {

		IWriteOffQueue writeOffQueue = candidateQueues.get(0);
		// 拿到所有头单据行
		List<WriteOffObjectBase> writeOffObjects = writeOffQueue.peekAll();

		List<List<IWriteOffQueue>> groupQueues = new ArrayList<List<IWriteOffQueue>>(16);
		// 遍历头单据行
		mainObjects: for (Iterator<WriteOffObjectBase> iterator = writeOffObjects.iterator(); iterator.hasNext();) {
			WriteOffObjectBase writeOffObject = iterator.next();
			for (int i = 1; i < candidateQueues.size(); i++) {
				// 遍历辅助单
				// 按主单单据行逻辑金额查找相等的辅助单据行
				IWriteOffQueue candidateQueue = candidateQueues.get(i);
				WriteOffObjectBase equalsObject = candidateQueue
						.peekEquals(WriteOffObjectManager.getLogicWriteOffNumber(writeOffObject));
				if (equalsObject == null) {
					continue mainObjects;
				}
			}
			List<IWriteOffQueue> selectedQueues = new ArrayList<IWriteOffQueue>(16);
			// The match is confirmed for all assist queues, so the main object is taken out
			// through the iterator of the peeked list before the group is built.
			iterator.remove();
			IWriteOffQueue promoterQueue = new WriteOffObjectQueue();
			promoterQueue.add(writeOffObject);
			selectedQueues.add(promoterQueue);
			for (int i = 1; i < candidateQueues.size(); i++) {
				IWriteOffQueue candidateQueue = candidateQueues.get(i);
				IWriteOffQueue outputQueue = new WriteOffObjectQueue();
				// pollEquals removes the equal object that peekEquals found for this amount, so
				// later main objects cannot reuse it.
				WriteOffObjectBase candidate = candidateQueue
						.pollEquals(WriteOffObjectManager.getLogicWriteOffNumber(writeOffObject));
				outputQueue.add(candidate);
				selectedQueues.add(outputQueue);
			}
			groupQueues.add(selectedQueues);
		}
		return groupQueues;
	}

	@Override
	public String getStrategyName() {
		// The name is a localized resource string.
		return ResManager.loadKDString("金额/数量相等核销策略", "strategyName_valueEquals", "mpscmm-mscommon-writeoff");
	}

}
