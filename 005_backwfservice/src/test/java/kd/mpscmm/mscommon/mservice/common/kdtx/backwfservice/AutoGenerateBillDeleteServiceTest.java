/*
 * Checks the service that removes bills generated by a write-off when that write-off is reversed.
 * Each test builds a BackWfParam whose auto-bill group names a bill type, the agency sales type
 * and bill ids, runs it through the shared call helper, and then checks which bills remain. The
 * first test also shows that the delete starts no un-write-off of its own, and the last one shows
 * that a failing delete leaves the task at F.
 */
package kd.mpscmm.mscommon.mservice.common.kdtx.backwfservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Launcher;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.AutoBilParam;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfParam;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;

/**
 * The auto-generated bill delete service runs the type's plug-ins (agency: unaudit the generated sales outbound) and
 * deletes the bills with the reverse write-off tag, so their own reverse operation does not start another un-write-off.
 */
class AutoGenerateBillDeleteServiceTest {

	/**
	 * Builds one group only; its bill type is also set as the parameter's bill number, which the
	 * second test overrides to show that the group's type decides.
	 */
	static BackWfParam param(String billType, Long... ids) {
		BackWfParam param = new BackWfParam();
		param.setBillNumber(billType);
		param.setAutoBilParams(List.of(new AutoBilParam(billType, WriteOffTypeIdConst.HXLB_WTDX_SALES, List.of(ids))));
		return param;
	}

	@Test
	void generatedBillsAreUnauditedAndDeletedWithoutAnotherUnWriteOff() {
		Launcher.load(JSON.parseObject(FlowBackWriteOffTest.DATA));
		// This data makes delete the reverse operation of im_saloutbill and ties SO-1 to record
		// 50311. Without the reverse write-off tag, deleting SO-1 would therefore be a reverse
		// operation for that record.
		Launcher.load(JSON.parseObject("{'bos_billmainentity': [{'id': 'im_saloutbill', 'number': 'im_saloutbill'}],"
				+ "'bos_entityobject': [{'id': 'im_saloutbill', 'number': 'im_saloutbill'}],"
				+ "'msmod_wfbillalias': [{'id': 50312, 'wfbill': 'im_saloutbill'}],"
				+ "'msmod_schemeset': [{'id': 50313, 'enable': true, 'writeofftype': 50001, 'msmod_scheme_bill': [{'writeoffbill': 50312, 'rewriteoffop': 'delete'}]}],"
				+ "'bos_opbizruleset': [{'id': 50314, 'objecttype': 'im_saloutbill', 'opbizrule': 'BackWriteoffOp', 'operations': 'delete'}],"
				+ "'im_saloutbill': [{'id': 50301, 'billno': 'SO-1', 'billstatus': 'C'}],"
				+ "'msmod_updownwfrecordt_inh': [{'id': 50311, 'wfseq': 'WF50311', 'writeofftypeid': 50001,"
				+ " 'entry': [{'billtype': 'im_saloutbill', 'billid': 50301, 'qty': 1}]}]}"));

		assertEquals("S", WriteOffRecordDeleteServiceTest.call("AutoGenerateBillDeleteService", "msmod_backwf_autobill_delete",
				param("im_saloutbill", 50301L)));

		assertNull(BusinessDataServiceHelper.loadSingle(50301L, "im_saloutbill"));
		// The record survives and no un-write-off log exists for SO-1, which shows that the tagged
		// delete did not reverse it.
		assertNotNull(BusinessDataServiceHelper.loadSingle(50311L, FlowBackWriteOffTest.RECORD));
		assertNull(QueryServiceHelper.queryOne("msmod_unwflog", "id", new QFilter("srcbillid", "=", "50301").toArray()));
	}

	/** Each group is deleted in its own bill type, not in the parameter's bill number. */
	@Test
	void eachGroupIsDeletedInItsOwnBillType() {
		// The same id exists in both entities, so only the entity the service actually uses can
		// lose its bill.
		Launcher.load(JSON.parseObject("{'im_saloutbill': [{'id': 50331, 'billno': 'SO-31', 'billstatus': 'C'}],"
				+ "'im_transinbill': [{'id': 50331, 'billno': 'TI-31', 'billstatus': 'C'}]}"));
		BackWfParam param = param("im_saloutbill", 50331L);
		param.setBillNumber("im_transinbill");

		assertEquals("S", WriteOffRecordDeleteServiceTest.call("AutoGenerateBillDeleteService", "msmod_backwf_autobill_delete", param));

		assertNull(BusinessDataServiceHelper.loadSingle(50331L, "im_saloutbill"));
		assertNotNull(BusinessDataServiceHelper.loadSingle(50331L, "im_transinbill"));
	}

	@Test
	void aBillThatCannotBeDeletedFailsTheTask() {
		Launcher.load(JSON.parseObject("{'sm_salesagency': [{'id': 50321, 'billno': 'SA-1'}]}"));
		BackWfParam param = param("sm_salesagency", 50321L);
		// The call throws, and afterwards the task has status F and the bill is still in place.
		assertThrows(RuntimeException.class,
				() -> WriteOffRecordDeleteServiceTest.call("AutoGenerateBillDeleteService", "msmod_backwf_autobill_delete", param));
		assertEquals("F", WriteOffRecordDeleteServiceTest.taskStatus(param.getTaskId()));
		assertNotNull(BusinessDataServiceHelper.loadSingle(50321L, "sm_salesagency"));
	}
}
