/*
 * Splits the candidate write-off queues into groups, one group per write-off record. Index 0 holds
 * the main document and the other indexes hold assist documents. The path is chosen from the
 * scheme's last-whole flag, its write-off mode and the whole flags of the queued objects. The
 * whole paths drain every queue in step until some candidate queue is empty, adding to one output
 * queue per index. They then pass these output queues to groupWhole, which either hands
 * main/assist templates to a helper or splits them by record-group key. The manual and normal
 * paths instead poll each queue once. Candidate queues are consumed in place.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.RecordGroupConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.manager.WriteOffObjectManager;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.queue.WriteOffObjectQueue;
import kd.mpscmm.mscommon.writeoff.common.consts.CommonConst;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.helper.WfRecordGroupHelper;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffQueueList;

public class SequenceWriteOffStrategy extends AbstractWriteOffStrategy {

	@Override
	public boolean isCompleted(List<IWriteOffQueue> candidateQueues) {
		// A write-off needs an object from every queue, so the run ends as soon as any one queue
		// is empty.
		for (IWriteOffQueue writeOffQueue : candidateQueues) {
			if (writeOffQueue.isEmpty()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public List<IWriteOffQueue> pickWriteOffObjects(SchemeContextConfig schemeContextConfig,
			List<IWriteOffQueue> candidateQueues) {
		// Nothing is filtered here; the actual selection and draining happen in wfRecordGroup.
		return candidateQueues;
	}

	@Override
	protected List<List<IWriteOffQueue>> wfRecordGroup(SchemeContextConfig schemeContextConfig,
			List<IWriteOffQueue> candidateQueues) {
		// The type string only picks a branch. "otherWf" and any unmatched value fall through to
		// the default normal path.
		String writeOffExecuteType = getWriteOffExecuteType(schemeContextConfig, candidateQueues);
		switch (writeOffExecuteType) {
			case "manualOrAutoLastWfAll" :
				return doManualLastWhole(candidateQueues, schemeContextConfig);
			case "flowLastWf" :
				return doLastWhole(candidateQueues, schemeContextConfig);
			case "flowOrAutoWf" :
				return doWholeWriteOff(candidateQueues, schemeContextConfig);
			case "manualWf" :
				return doManualWholeWriteOff(candidateQueues, schemeContextConfig);
			default :
				return doNormalWriteOff(candidateQueues, schemeContextConfig);
		}
	}

	private String getWriteOffExecuteType(SchemeContextConfig schemeContextConfig,
			List<IWriteOffQueue> candidateQueues) {
		boolean isLastWhole = schemeContextConfig.isLastWhole();
		String writeOffType = schemeContextConfig.getWfMode();
		boolean isWhole = schemeContextConfig.isWhole();

		// With last-whole set, manual mode or mode "3" gives the manual variant and flow mode
		// gives the flow variant. Any other mode drops to "otherWf". Without last-whole, manual
		// mode wins before the whole check is made.
		if (isLastWhole) {
			if (CommonConst.WF_MODE_MANUAL.equals(writeOffType) || "3".equals(writeOffType)) {
				return "manualOrAutoLastWfAll";
			} else if (CommonConst.WF_MODE_FLOW.equals(writeOffType)) {
				return "flowLastWf";
			}
		} else {
			if (CommonConst.WF_MODE_MANUAL.equals(writeOffType)) {
				return "manualWf";
			} else if (isWhole && queueIsWhole(candidateQueues)) {
				return "flowOrAutoWf";
			}
		}
		return "otherWf";
	}

	/**
	 * Scans every queued object, not just the heads, and returns true on the first whole one.
	 * Empty queues contribute nothing.
	 */
	private boolean queueIsWhole(List<IWriteOffQueue> writeOffQueues) {
		for (IWriteOffQueue writeOffQueue : writeOffQueues) {
			List<WriteOffObjectBase> writeOffObjectBases = writeOffQueue.peekAll();
			for (WriteOffObjectBase writeOffObject : writeOffObjectBases) {
				if (writeOffObject.getWhole()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 求最小的本次核销金额
	 * 
	 * @param candidateQueues
	 * @return
	 */
	private BigDecimal countWriteOffNumber(List<IWriteOffQueue> candidateQueues) {
		// Integer.MAX_VALUE is the starting sentinel. The queue sum with the smallest absolute
		// value wins and keeps its sign; for example, sums -50, 80 and 120 give -50.
		BigDecimal sumWriteOffNumber = BigDecimal.valueOf(Integer.MAX_VALUE);
		for (IWriteOffQueue writeOffQueue : candidateQueues) {
			BigDecimal thisSumWriteOffNumber = writeOffQueue.getSumWriteOffNumber();
			if (thisSumWriteOffNumber.abs().compareTo(sumWriteOffNumber.abs()) < 0) {
				sumWriteOffNumber = thisSumWriteOffNumber;
			}
		}
		return sumWriteOffNumber;
	}

	/**
	 * 单据在核销方案上配置末次整单且用户核销时，只保留推单（传照单上游）的末次整单，其他辅助单取剩余额。
	 * 
	 * @param candidateQueues
	 * @param schemeContextConfig
	 * @return
	 */
	private List<List<IWriteOffQueue>> doManualLastWhole(List<IWriteOffQueue> candidateQueues,
			SchemeContextConfig schemeContextConfig) {

		// Only the queue at index 0 is flagged as the main queue for manual last-whole handling.
		// All queues then share the automatic last-whole path.
		for (int i = 0; i < candidateQueues.size(); i++) {
			candidateQueues.get(i).manualLastWholeQueue(i == 0);
		}

		return doLastWhole(candidateQueues, schemeContextConfig);
	}

	/**
	 * 单据、辅助单配置末次整单。自动核销方式逻辑
	 * 
	 * @param candidateQueues
	 * @param schemeContextConfig
	 * @return
	 */
	private List<List<IWriteOffQueue>> doLastWhole(List<IWriteOffQueue> candidateQueues,
			SchemeContextConfig schemeContextConfig) {
		WriteOffQueueList selectedQueues = new WriteOffQueueList();
		selectedQueues.setLastWholeWF(true);
		int queueSize = candidateQueues.size();
		IWriteOffQueue[] writeOffQueueArr = new IWriteOffQueue[queueSize];
		// Each round takes the head info again, so whole and partial rounds can alternate as heads
		// change.
		while (!isCompleted(candidateQueues)) {
			Map<String, Object> headInfo = getMinWriteOffNumberAndIsWhole(candidateQueues);
			boolean isWhole = (boolean) headInfo.get("isWhole");
			// When every non-empty head is whole, one intact object moves from each queue.
			// Otherwise each queue gives up the smallest head amount; for example, whole head 100
			// with partial head 60 makes both queues poll 60 by count.
			if (isWhole) {
				for (int i = 0; i < queueSize; i++) {
					IWriteOffQueue candidateQueue = candidateQueues.get(i);
					// Output queues are created lazily per index and stored back. Every round
					// therefore adds to the same output queue for that candidate position.
					IWriteOffQueue writeOffQueue = writeOffQueueArr[i] == null
							? new WriteOffObjectQueue(new ArrayList<WriteOffObjectBase>(1), schemeContextConfig, null)
							: writeOffQueueArr[i];

					WriteOffObjectBase writeOffObject = candidateQueue.poll();
					if (writeOffObject != null) {
						writeOffQueue.add(writeOffObject);
					}
					writeOffQueueArr[i] = writeOffQueue;
				}
			} else {
				BigDecimal minWriteOffNumber = (BigDecimal) headInfo.get("writeOffNumber");
				for (int i = 0; i < queueSize; i++) {
					IWriteOffQueue candidateQueue = candidateQueues.get(i);
					IWriteOffQueue writeOffQueue = writeOffQueueArr[i] == null
							? new WriteOffObjectQueue(new ArrayList<WriteOffObjectBase>(1), schemeContextConfig, null)
							: writeOffQueueArr[i];

					candidateQueue.pollQueueByCount(writeOffQueue, minWriteOffNumber);
					writeOffQueueArr[i] = writeOffQueue;
				}
			}
		}
		for (IWriteOffQueue writeOffQueue : writeOffQueueArr) {
			selectedQueues.add(writeOffQueue);
		}
		// The accumulated per-index queues are grouped as one last-whole list.
		return groupWhole(selectedQueues, schemeContextConfig);
	}


	/**
	 * 自动核销，非末次整单逻辑
	 * 
	 * @param candidateQueues
	 * @param schemeContextConfig
	 * @return
	 */
	private List<List<IWriteOffQueue>> doWholeWriteOff(List<IWriteOffQueue> candidateQueues,
			SchemeContextConfig schemeContextConfig) {
		WriteOffQueueList selectedQueues = new WriteOffQueueList();
		selectedQueues.setLastWholeWF(true);
		int queueSize = candidateQueues.size();
		IWriteOffQueue[] writeOffQueueArr = new IWriteOffQueue[queueSize];
		while (!isCompleted(candidateQueues)) {
			// 主单队列
			IWriteOffQueue mainQueue = candidateQueues.get(0);
			// The main head decides how this round moves; peek does not remove it.
			WriteOffObjectBase firstMainWriteOffObj = mainQueue.peek();
			boolean mainWhole = firstMainWriteOffObj.getWhole();

			BigDecimal mainWriteOffCount = firstMainWriteOffObj.getWriteOffNumber();

			// 单个辅助单核销金额 <= 主单，且传整单 或者 辅助单头队列中只有一个对象≤单个主单
			// 或者 整体回写模式

			BigDecimal minWriteOffCount = (BigDecimal) getMinWriteOffNumberAndIsWhole(candidateQueues)
					.get("writeOffNumber");

			// Since && binds tighter than ||, the whole branch is taken in four cases: the main
			// head is whole and its amount is no larger in magnitude than the smallest logic head
			// amount; the main head is partial but every assist head is whole; the main head is
			// whole and every assist queue holds exactly one object; or the mode is manual.
			boolean isWhole = (mainWriteOffCount.abs().compareTo(minWriteOffCount.abs()) <= 0 && mainWhole)
					|| !mainWhole && assistQueueFirstIsWhole(candidateQueues)
					|| assistQueueOnlyOne(candidateQueues) && mainWhole || CommonConst.WF_MODE_MANUAL.equals(schemeContextConfig.getWfMode());

			for (int i = 0; i < queueSize; i++) {
				IWriteOffQueue candidateQueue = candidateQueues.get(i);
				IWriteOffQueue writeOffQueue = writeOffQueueArr[i] == null
						? new WriteOffObjectQueue(new ArrayList<WriteOffObjectBase>(1), schemeContextConfig, null)
						: writeOffQueueArr[i];

				// Whole rounds move one intact object per queue. Partial rounds cut the smallest
				// logic head amount from every queue.
				if (isWhole) {
					writeOffQueue.add(candidateQueue.poll());
				} else {
					candidateQueue.pollQueueByCount(writeOffQueue, minWriteOffCount);
				}
				writeOffQueueArr[i] = writeOffQueue;
			}
		}

		for (IWriteOffQueue writeOffQueue : writeOffQueueArr) {
			selectedQueues.add(writeOffQueue);
		}
		return groupWhole(selectedQueues, schemeContextConfig);
	}

	/**
	 * 核销方式==用户核销，最小本次核销金额均为0
	 * 
	 * @param candidateQueues
	 * @param schemeContextConfig
	 * @return
	 */
	private List<List<IWriteOffQueue>> doManualWholeWriteOff(List<IWriteOffQueue> candidateQueues,
			SchemeContextConfig schemeContextConfig) {
		// A single pass with the whole flag and zero amount per queue yields exactly one group.
		List<IWriteOffQueue> selectedQueues = new ArrayList<IWriteOffQueue>(3);
		for (IWriteOffQueue candidateQueue : candidateQueues) {
			selectedQueues.add(candidateQueue.pollQueue(true, BigDecimal.ZERO));
		}
		return Collections.singletonList(selectedQueues);
	}

	/**
	 * 取头队列最小那个
	 * 
	 * @param candidateQueues
	 * @param schemeContextConfig
	 * @return
	 */
	private List<List<IWriteOffQueue>> doNormalWriteOff(List<IWriteOffQueue> candidateQueues,
			SchemeContextConfig schemeContextConfig) {
		List<IWriteOffQueue> selectedQueues = new ArrayList<IWriteOffQueue>(3);
		// Every queue is cut by the smallest-magnitude queue sum. The parent then groups the
		// resulting queues.
		BigDecimal needWriteOffNumber = countWriteOffNumber(candidateQueues);
		for (IWriteOffQueue candidateQueue : candidateQueues) {
			selectedQueues.add(candidateQueue.pollQueue(false, needWriteOffNumber));
		}
		return super.wfRecordGroup(schemeContextConfig, selectedQueues);
	}

	/**
	 * 辅助单都是整单
	 * 
	 * @param candidateQueues
	 * @return
	 */
	private boolean assistQueueFirstIsWhole(List<IWriteOffQueue> candidateQueues) {
		// Only the heads of the assist queues (from index 1) are checked. With only the main queue
		// present, the result is true.
		int size = candidateQueues.size();
		for (int i = 1; i < size; i++) {
			IWriteOffQueue candidateQueue = candidateQueues.get(i);
			if (!candidateQueue.peek().getWhole()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 辅助单头队列只有一个对象
	 * 
	 * @param candidateQueues
	 * @return
	 */
	private boolean assistQueueOnlyOne(List<IWriteOffQueue> candidateQueues) {
		// Each assist queue must hold exactly one object. The result is true when there are no
		// assist queues.
		int size = candidateQueues.size();
		for (int i = 1; i < size; i++) {
			IWriteOffQueue candidateQueue = candidateQueues.get(i);
			if (candidateQueue.size() != 1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 返回isWhole值和头队列中最小的核销金额
	 * 
	 * @param candidateQueues
	 * @return
	 */
	private Map<String, Object> getMinWriteOffNumberAndIsWhole(List<IWriteOffQueue> candidateQueues) {
		// Empty queues are skipped. isWhole stays true only if every non-empty head is whole, and
		// it is also true when all queues are empty. The minimum uses each head's logic amount,
		// compared by magnitude with its sign kept.
		Map<String, Object> headInfo = new HashMap<String, Object>(2);
		BigDecimal minWriteOffNumber = BigDecimal.valueOf(Integer.MAX_VALUE);
		boolean isWhole = true;
		for (IWriteOffQueue writeOffQueue : candidateQueues) {
			WriteOffObjectBase writeOffObject = writeOffQueue.peek();
			if (writeOffObject != null) {
				isWhole = (isWhole && writeOffObject.getWhole());

				BigDecimal writeOffNumber = WriteOffObjectManager.getLogicWriteOffNumber(writeOffObject);
				if (writeOffNumber.abs().compareTo(minWriteOffNumber.abs()) < 0) {
					minWriteOffNumber = writeOffNumber;
				}
			}
		}
		headInfo.put("isWhole", isWhole);
		headInfo.put("writeOffNumber", minWriteOffNumber);
		return headInfo;
	}

	/**
	 * 生成核销记录组
	 * 
	 * @param writeOffQueues
	 * @param schemeContextConfig
	 */
	private final List<List<IWriteOffQueue>> groupWhole(List<IWriteOffQueue> writeOffQueues, SchemeContextConfig schemeContextConfig) {
		// Main/assist templates are built by the helper. Every other template is split by the
		// record-group config.
		if (WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST == getTypeConfig().getWfRecordTemplateEnum()) {
			return WfRecordGroupHelper.buildLastWholeMainAsstQueues(writeOffQueues, getTypeConfig());
		} else {
			return groupWholeByRecord(writeOffQueues, schemeContextConfig);
		}
	}

	/**
	 * 按照核销记录分组进行分组
	 * 
	 * @param writeOffQueues
	 * @param schemeContextConfig
	 * @return
	 */
	private List<List<IWriteOffQueue>> groupWholeByRecord(List<IWriteOffQueue> writeOffQueues, SchemeContextConfig schemeContextConfig) {
		RecordGroupConfig recordGroupConfig = getExecuteContext().getConfigManager()
				.getRecordGroupConfigById(getTypeConfig().getId());
		// Without a record-group config, or without a queue that matches it, all queues form one
		// group.
		if (recordGroupConfig == null) {
			// 没有配置的话，就当做正常处理
			return Collections.singletonList(writeOffQueues);
		}
		// 找到分组头队列
		IWriteOffQueue groupQueue = getWriteOffQueue(writeOffQueues, recordGroupConfig);
		// 没有找到，返回单个的列表
		if (groupQueue == null) {
			return Collections.singletonList(writeOffQueues);
		}
		// LinkedHashMap keeps the groups in the order their keys first appear.
		Map<String, List<IWriteOffQueue>> groupedQueues = new LinkedHashMap<>();
		// Every object polled from the group queue pulls the object at the same position from each
		// other queue, so queues pair by position. For example, keys A, B, A give two groups: A
		// holds the 1st and 3rd objects of every queue, and B holds the 2nd.
		while (!groupQueue.isEmpty()) {
			WriteOffObjectBase groupObject = groupQueue.poll();
			String groupKey = recordGroupConfig.buildKey(groupObject);
			List<IWriteOffQueue> queues = groupedQueues.get(groupKey);
			if (queues == null) {
				queues = new ArrayList<IWriteOffQueue>(writeOffQueues.size());
				for (int i = 0; i < writeOffQueues.size(); i++) {
					queues.add(new WriteOffObjectQueue(new ArrayList<WriteOffObjectBase>(1), schemeContextConfig, null));
				}
				groupedQueues.put(groupKey, queues);
			}
			// Every queue's object goes to that queue's own index, so index 0 stays the main queue
			// even when the group queue is an assist queue.
			queues.get(writeOffQueues.indexOf(groupQueue)).add(groupObject);
			// index mirrors the position in writeOffQueues. The group queue is skipped because its
			// object was already placed above.
			int index = 0;
			for (IWriteOffQueue writeOffQueue : writeOffQueues) {
				if (writeOffQueue == groupQueue) {
					index++;
					continue;
				}
				queues.get(index).add(writeOffQueue.poll());
				index++;
			}
		}
		return new ArrayList<>(groupedQueues.values());
	}

	@Override
	public String getStrategyName() {
		// The name is a localized resource string.
		return ResManager.loadKDString("标准核销策略", "strategyName_sequence", "mpscmm-mscommon-writeoff");
	}

}
