/*
 * Leaves the candidate queues unchanged and reports completion once the main queue at index 0 is
 * empty, whatever remains in the assist queues. Grouping comes from the parent, and the strategy
 * name is a localized string.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

public class SingleWriteOffStrategy extends AbstractWriteOffStrategy {

	@SuppressWarnings("unused")
	private static final Log logger = LogFactory.getLog(SingleWriteOffStrategy.class);

	@Override
	public boolean isCompleted(List<IWriteOffQueue> candidateQueues) {
		return candidateQueues.get(0).isEmpty();
	}

	@Override
	public List<IWriteOffQueue> pickWriteOffObjects(SchemeContextConfig schemeContextConfig,
			List<IWriteOffQueue> candidateQueues) {
		return candidateQueues;
	}

	@Override
	public String getStrategyName() {
		return ResManager.loadKDString("单项核销策略", "strategyName_single", "mpscmm-mscommon-writeoff");
	}

}
