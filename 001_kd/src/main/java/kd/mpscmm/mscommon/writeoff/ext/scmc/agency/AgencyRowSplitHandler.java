/*
 * Runs after write-off generates bills. It indexes the generated bills by primary key, reads the
 * base quantity of each generated entry and of each agency list entry in the selected queues,
 * allocates list quantities to generated entries in order, and splits the generated entries in
 * place through AgencyWriteOffHelper. The return flag fixed at construction makes the allocated
 * quantities negative. The split result is only logged; the changes live on the bill objects held
 * by generateBills.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.agency;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.generate.handler.IAutoBillHandler;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.AgencyWriteOffHelper;
import kd.sdk.mpscmm.mscommon.writeoff.params.GeneratorBillWf;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;

/**
 * 委托代销生成单据的行拆分：自动生成的销售出库单分录按委托代销清单的核销数量拆分，
 * 每行只对应一条清单分录，金额按清单计算并平衡尾差。
 */
public class AgencyRowSplitHandler implements IAutoBillHandler {

	private static final Log logger = LogFactory.getLog(AgencyRowSplitHandler.class);

	/**
	 * 是否退货委托代销
	 */
	private final boolean isReturn;

	public AgencyRowSplitHandler(boolean isReturn) {
		this.isReturn = isReturn;
	}

	@Override
	public void handle(WriteOffTypeConfig typeConfig, List<IWriteOffQueue> writeOffQueues, List<GeneratorBillWf> generateBills) {
		if (writeOffQueues == null || writeOffQueues.isEmpty() || generateBills == null || generateBills.isEmpty()) {
			return;
		}
		Map<Long, DynamicObject> autoBills = new HashMap<>(16);
		for (GeneratorBillWf generateBill : generateBills) {
			for (DynamicObject bill : generateBill.getAutoDynamic()) {
				// A later bill with the same primary key replaces an earlier one.
				autoBills.put((Long) bill.getPkValue(), bill);
			}
		}
		// 生成单分录、清单分录的核销数量
		Map<Long, BigDecimal> autoBillWfQty = AgencyWriteOffHelper.autoBillWfQty(generateBills);
		Map<Long, BigDecimal> agencyWfQty = AgencyWriteOffHelper.getQueueWfQty(writeOffQueues, "sm_salesagency");
		// Nothing is split when the queues hold no agency list objects or no entries were
		// generated.
		if (agencyWfQty.isEmpty() || autoBillWfQty.isEmpty()) {
			return;
		}
		Map<Long, Map<Long, BigDecimal>> groupWriteOffRes = AgencyWriteOffHelper.groupWriteOff(agencyWfQty, autoBillWfQty, isReturn);
		Map<Long, Map<String, String>> splitRes = AgencyWriteOffHelper.spiltRow(groupWriteOffRes, autoBills);
		logger.info("委托代销生成单拆分：" + groupWriteOffRes + "，拆分结果：" + splitRes);
	}
}
