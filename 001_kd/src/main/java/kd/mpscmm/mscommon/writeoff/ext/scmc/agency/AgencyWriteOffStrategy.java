/*
 * Picks the objects for one agency write-off round. It removes red objects from every candidate
 * queue, finds the summed write-off number with the smallest absolute value across the queues, and
 * polls that amount from each queue in list order. isCompleted ends matching as soon as any queue
 * is empty. getAutoBillHandlers chooses the handlers that run on generated bills from the
 * configured write-off type id.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.agency;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.generate.handler.AutoBillArrangeHandler;
import kd.mpscmm.mscommon.writeoff.business.engine.core.generate.handler.IAutoBillHandler;
import kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl.AbstractNewWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffQueueHelper;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

public class AgencyWriteOffStrategy extends AbstractNewWriteOffStrategy {

	private static final Log logger = LogFactory.getLog(AgencyWriteOffStrategy.class);
	
	@Override
	public Map<String, Set<String>> preparePropKey() {
		// Only sm_salesagency is declared, with the tax flag and the two amount fields that decide
		// which amount a row carries.
		Set<String> agencyFields = new HashSet<>();
		agencyFields.add("istax");
		agencyFields.add("amountandtax");
		agencyFields.add("amount");
		return Collections.singletonMap("sm_salesagency", agencyFields);
	}
	
	@Override
	public boolean isCompleted(List<IWriteOffQueue> candidateQueues) {
		// A single empty queue stops matching; with no queues at all the loop never runs and the
		// result is false.
		for (IWriteOffQueue writeOffQueue : candidateQueues) {
			if(writeOffQueue.isEmpty()) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public List<IWriteOffQueue> pickWriteOffObjects(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> candidateQueues){
		logger.info("委托代销核销AgencyWriteOffStrategy");
		for (IWriteOffQueue candidateQueue : candidateQueues) {
			// Red objects are removed first, before countWriteOffNumber reads each queue's sum.
			WriteOffQueueHelper.removeAllRedObject(candidateQueue);
		}

		List<IWriteOffQueue> selectedQueues = new ArrayList<>(10);
		// The same amount is polled from every queue, so each selected queue is asked for the same
		// number.
		BigDecimal needWriteOffNumber = countWriteOffNumber(candidateQueues);
		for (IWriteOffQueue candidateQueue : candidateQueues) {
			selectedQueues.add(candidateQueue.pollQueue(false, needWriteOffNumber));
		}
		return selectedQueues;
	}
	
	/**
	 * 总的核销数量是候选队列中绝对值最小的核销数量
	 */
	private BigDecimal countWriteOffNumber(List<IWriteOffQueue> candidateQueues){
		// Starting at Integer.MAX_VALUE lets the first ordinary sum win, and the sign of the
		// chosen sum is kept: sums 5 and -3 give -3. If the list is empty, or every sum's absolute
		// value is at least 2147483647, the start value itself is returned.
		BigDecimal sumWriteOffNumber = BigDecimal.valueOf(Integer.MAX_VALUE);
		for (IWriteOffQueue writeOffQueue : candidateQueues) {
			BigDecimal thisSumWriteOffNumber = writeOffQueue.getSumWriteOffNumber();
			if(thisSumWriteOffNumber.abs().compareTo(sumWriteOffNumber.abs())<0){
				sumWriteOffNumber = thisSumWriteOffNumber;
			}
		}
		return sumWriteOffNumber;
	}
	@Override
	protected List<IAutoBillHandler> getAutoBillHandlers() {
		List<IAutoBillHandler> handlers = new ArrayList<>(2);
		// The split handler is added only for the two agency type ids, with true for the return
		// type; AutoBillArrangeHandler is appended last in every case.
		if(WriteOffTypeIdConst.HXLB_WTDX_SALES.equals(this.getTypeConfig().getId())) {//委托代销核销
			// 自己的合并拆分逻辑
			handlers.add(new AgencyRowSplitHandler(false));
		}else if(WriteOffTypeIdConst.HXLB_WTDX_SALES_RETURN.equals(this.getTypeConfig().getId())) {//退货委托代销核销
			// 自己的合并拆分逻辑
			handlers.add(new AgencyRowSplitHandler(true));
		}
		// 自动排序逻辑
		handlers.add(new AutoBillArrangeHandler());
		return handlers;
	}
	@Override
	public String getStrategyName() {
		return ResManager.loadKDString("委托代销核销策略", "strategyName_agency", "mpscmm-mscommon-writeoff", new Object[0]);
	}

}
