/*
 * Before red-flush write-off runs, checks each queue group for at least one red object and one
 * blue object across all its candidate queues. A group lacking either has every queue drained via
 * pollAll, so nothing in it gets written off.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.List;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.WriteOffQueueGroup;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;

/**
 * 红字冲抵核销前处理：队列组中没有红字对象或没有蓝字对象时无可冲抵，清空该组的队列，不生成核销记录。
 */
public class RedBlueBeforeWriteOffPlugin implements IWriteOffPlugin {

	private static final Log logger = LogFactory.getLog(RedBlueBeforeWriteOffPlugin.class);

	@Override
	public Set<Long> getWriteOffTypeIds() {
		return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_PUR_RED_FLUSH, WriteOffTypeIdConst.HXLB_INVOICE_RED_FLUSH,
				WriteOffTypeIdConst.HXLB_PURRECEIVE_RED_FLUSH, WriteOffTypeIdConst.HXLB_OUT_RED_FLUSH,
				WriteOffTypeIdConst.HXLB_REVCF_RED_FLUSH, WriteOffTypeIdConst.HXLB_PRODUCT_OM_RED,
				WriteOffTypeIdConst.HXLB_SIMPLE_OM_RED);
	}

	@Override
	public void beforeWriteOff(List<WriteOffQueueGroup> queueGroup) {
		for (WriteOffQueueGroup group : queueGroup) {
			boolean hasRed = false;
			boolean hasBlue = false;
			// Red and blue may sit in different queues of the same group and still count. Once a
			// flag is true, the short-circuit skips further peeks of that colour.
			for (IWriteOffQueue queue : group.getCandidateQueues()) {
				hasRed = hasRed || queue.peekRedObject() != null;
				hasBlue = hasBlue || queue.peekBlueObject() != null;
			}
			// Example: one queue holds only red and another only blue, so the group is kept. If
			// every queue holds only blue, all queues are polled empty. A group with no queues
			// ends with both flags false, but the forEach has nothing to poll.
			if (!hasRed || !hasBlue) {
				logger.info("RedBlueBeforeWriteOffPlugin:队列组没有可冲抵的红蓝对象，清空队列");
				group.getCandidateQueues().forEach(IWriteOffQueue::pollAll);
			}
		}
	}
}
