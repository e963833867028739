/*
 * Matches candidates material by material, taking materials in the order they first appear in the
 * first queue. For each material, every candidate queue hands its objects of that material to a
 * temporary queue. The smallest absolute sum of write-off numbers across those temporaries becomes
 * the amount, each temporary yields that amount into the result queue at the same index, and
 * whatever is left goes back to its candidate queue. The whole pick is dropped, as an empty list,
 * when any result queue ends up empty, and isCompleted stops once any candidate queue is empty.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.queue.WriteOffObjectQueue;
import kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl.AbstractWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 按物料核销策略（赠品核销）：只有同一物料的对象互相核销。按第一个队列中物料出现的顺序，
 * 每个物料取各队列该物料数量合计（绝对值）的最小值，各队列从该物料的对象中取出该数量。
 */
public class MateralWriteOffStrategy extends AbstractWriteOffStrategy {

	@Override
	public Set<Long> getWriteOffTypeIds() {
		return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_ZPHX_XXFP, WriteOffTypeIdConst.HXLB_ZPHX_SEHX);
	}

	private static Object getMaterial(WriteOffObjectBase object) {
		return DynamicObjectUtil.getObjectPk(object.getValue("material"));
	}

	@Override
	public boolean isCompleted(List<IWriteOffQueue> candidateQueues) {
		// A single empty queue makes the minimum zero for every material, so nothing more can be
		// matched.
		for (IWriteOffQueue candidateQueue : candidateQueues) {
			if (candidateQueue.isEmpty()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public List<IWriteOffQueue> pickWriteOffObjects(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> candidateQueues) {
		List<IWriteOffQueue> writeOffQueues = new ArrayList<>(candidateQueues.size());
		for (int i = 0; i < candidateQueues.size(); i++) {
			writeOffQueues.add(new WriteOffObjectQueue());
		}
		Set<Object> materials = new LinkedHashSet<>(16);
		// Only materials present in the first queue are tried; objects in other queues with any
		// other material stay in their queues.
		candidateQueues.get(0).peekAll().forEach(object -> materials.add(getMaterial(object)));
		for (Object material : materials) {
			List<IWriteOffQueue> materialQueues = new ArrayList<>(candidateQueues.size());
			BigDecimal number = null;
			for (IWriteOffQueue candidateQueue : candidateQueues) {
				List<WriteOffObjectBase> objects = new ArrayList<>(16);
				Iterator<WriteOffObjectBase> iterator = candidateQueue.peekAll().iterator();
				while (iterator.hasNext()) {
					WriteOffObjectBase object = iterator.next();
					if (Objects.equals(material, getMaterial(object))) {
						objects.add(object);
						iterator.remove();
					}
				}
				IWriteOffQueue materialQueue = new WriteOffObjectQueue(objects, schemeContextConfig, null);
				materialQueues.add(materialQueue);
				BigDecimal queueNumber = materialQueue.getSumWriteOffNumber().abs();
				// Example: material M sums to 5 in one queue and -3 in another, so the amount is
				// min(5, 3) = 3.
				number = number == null ? queueNumber : number.min(queueNumber);
			}
			for (int i = 0; i < candidateQueues.size(); i++) {
				// A zero amount, such as when one queue has none of this material, skips polling,
				// and all of each queue's objects of that material are returned to its candidate
				// queue.
				if (number.signum() > 0) {
					writeOffQueues.get(i).addAll(materialQueues.get(i).pollQueue(false, number).pollAll());
				}
				candidateQueues.get(i).addAll(materialQueues.get(i).pollAll());
			}
		}
		for (IWriteOffQueue writeOffQueue : writeOffQueues) {
			if (writeOffQueue.isEmpty()) {
				return new ArrayList<>(0);
			}
		}
		return writeOffQueues;
	}

	@Override
	public String getStrategyName() {
		return ResManager.loadKDString("按物料核销策略", "strategyName_material", "mpscmm-mscommon-writeoff");
	}
}
