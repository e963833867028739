/*
 * Drives WriteOffRecordDeleteService without a bill operation, sending the task the kdtx
 * un-write-off sends. call adds one task entry to a fresh UnWriteOffLog and puts that entry's id
 * on the param. It then runs the service through ECServiceHelper.execute, saves the log even when
 * the call throws, and reads the task's status back. recordParam fills in the record entity, type
 * 50001 and the record ids, and tests change the type or entity as they need. The tests cover
 * charge-off, a type's before-delete plug-ins and a refused delete.
 */
package kd.mpscmm.mscommon.mservice.common.kdtx.backwfservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Launcher;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfParam;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.helper.ECServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.UnWriteOffLogHelper;
import kd.mpscmm.mscommon.writeoff.common.lock.MutexLockUtils;
import kd.mpscmm.mscommon.writeoff.common.log.UnWriteOffLog;

/**
 * The record delete service reached by the kdtx call of the un-write-off; with charge-off on it keeps the
 * records and adds negated copies linked to them.
 */
class WriteOffRecordDeleteServiceTest {

	/** Sends the record task as KdtxUnWriteOffService does and returns the task's status in the log. */
	static String call(String service, String subScene, BackWfParam param) {
		UnWriteOffLog log = new UnWriteOffLog();
		// The task id has to be on the param before execute, because the param is what the service
		// receives and what taskStatus later uses to find the entry.
		param.setTaskId(UnWriteOffLogHelper.addTaskEntry(log, "task", subScene, service, "k", param));
		try {
			ECServiceHelper.execute("msmod_backwriteoff", subScene, "mpscmm", "mscommon", "scm", service, List.of("k"), param, "k", false);
		} finally {
			UnWriteOffLogHelper.saveLog(log);
		}
		return taskStatus(param.getTaskId());
	}

	static String taskStatus(Long taskId) {
		// Finds the entry by its own id; if no entry matches, queryOne gives null and getString
		// throws.
		return QueryServiceHelper.queryOne("msmod_unwflog", "entryentity.taskstatus as status",
				new QFilter("entryentity.id", "=", taskId).toArray()).getString("status");
	}

	static BackWfParam recordParam(Object... ids) {
		BackWfParam param = new BackWfParam();
		param.setBillNumber(FlowBackWriteOffTest.RECORD);
		param.setTypeId(50001L);
		// Arrays.asList gives a fixed-size list backed by the varargs array; callers pass Long ids
		// such as 50101L.
		param.setRecordIds(Arrays.asList(ids));
		return param;
	}

	@Test
	void chargeOffKeepsTheRecordAndAddsANegatedCopyLinkedToIt() {
		Launcher.load(JSON.parseObject("{'msmod_updownwfrecordt_inh': [{'id': 50101, 'billno': 'R-101', 'wfseq': 'WF50101', 'writeofftypeid': 50001,"
				+ " 'entry': [{'billid': 50102, 'billentryid': 50103, 'qty': 4}]}]}"));
		BackWfParam param = recordParam(50101L);
		param.setChargeOff(true);
		// The lock key joins the record entity, the record's wfseq WF50101 and isNotReEntry with
		// &&; it is taken before the call, and the last assertion checks that it can be taken
		// again afterwards.
		param.setWfRecordSeqLocks(Set.of("msmod_updownwfrecordt_inh&&WF50101&&isNotReEntry"));
		MutexLockUtils.doLock(param.getWfRecordSeqLocks(), true);

		assertEquals("S", call("WriteOffRecordDeleteService", "msmod_backwf_record_delete", param));

		DynamicObject record = BusinessDataServiceHelper.loadSingle(50101L, FlowBackWriteOffTest.RECORD);
		assertTrue(record.getBoolean("hadwrittenoff"));
		// The copy is found through its link row pointing at 50101; the [0] throws if no copy was
		// added.
		DynamicObject copy = BusinessDataServiceHelper.load(FlowBackWriteOffTest.RECORD, "id",
				new QFilter("billhead_lk.billhead_lk_sbillid", "=", 50101L).toArray())[0];
		assertTrue(copy.getBoolean("iswrittenoff"));
		assertFalse(copy.getBoolean("hadwrittenoff"));
		// Worked numbers: the entry's qty 4 becomes -4 in the copy.
		assertEquals(-4, copy.getDynamicObjectCollection("entry").get(0).getBigDecimal("qty").intValue());
		// the sequence lock is released: it can be taken again
		assertTrue(MutexLockUtils.doLock(param.getWfRecordSeqLocks(), false));
	}

	/** The contract type's plug-in takes the matched amount back from the contract before the record goes. */
	@Test
	void deleteRunsTheBeforeDeletePluginsOfTheType() {
		// The contract starts at 300 in both amounts, and the match record's one entry holds
		// curwfamount 100 against it.
		Launcher.load(JSON.parseObject("{'conm_salcontract': [{'id': 50501, 'billno': 'C-1', 'receiptallamount': 300, 'prereceiptallamount': 300}],"
				+ "'sm_somatch': [{'id': 50511, 'wfseq': 'WF50511', 'writeofftypeid': 1387751999499404288, 'entry': [{'billid': 50501, 'curwfamount': 100}]}]}"));
		BackWfParam param = recordParam(50511L);
		param.setBillNumber("sm_somatch");
		// HXLB_REC_PLAN replaces type 50001 so that the plug-ins of that type run on the delete.
		param.setTypeId(WriteOffTypeIdConst.HXLB_REC_PLAN);

		assertEquals("S", call("WriteOffRecordDeleteService", "msmod_backwf_record_delete", param));

		DynamicObject contract = BusinessDataServiceHelper.loadSingle(50501L, "conm_salcontract");
		// Worked numbers: 300 less the matched 100 gives 200, for both amounts.
		assertEquals(200, contract.getBigDecimal("receiptallamount").intValue());
		assertEquals(200, contract.getBigDecimal("prereceiptallamount").intValue());
		assertNull(BusinessDataServiceHelper.loadSingle(50511L, "sm_somatch"));
	}

	/** Cost accounting refuses: the bill's cost is calculated, so the sales record stays and the task fails. */
	@Test
	void aRefusedDeleteMarksTheTaskFailedAndKeepsTheRecord() {
		// The cost record marks bill 50122 (SO-122) as calculated, which is the case the cost
		// check refuses.
		Launcher.load(JSON.parseObject("{'bos_entityobject': [{'id': 'im_saloutbill', 'number': 'im_saloutbill'}],"
				+ "'cal_costrecord': [{'id': 50121, 'calculated': true, 'billentry': [{'bizentityobject': 'im_saloutbill', 'bizbillid': 50122, 'bizbillno': 'SO-122'}]}],"
				+ "'msmod_updownwfrecordt_inh': [{'id': 50111, 'wfseq': 'WF50111', 'writeofftypeid': 1363792412954068992,"
				+ " 'entry': [{'billtype': 'im_saloutbill', 'billid': 50122, 'billno': 'SO-122', 'qty': 2}]}]}"));
		BackWfParam param = recordParam(50111L);
		// HXLB_SALE replaces 50001 so the sales type's delete check applies.
		param.setTypeId(WriteOffTypeIdConst.HXLB_SALE);
		RuntimeException e = assertThrows(RuntimeException.class, () -> call("WriteOffRecordDeleteService", "msmod_backwf_record_delete", param));
		// The message must name bill number SO-122; the second argument prints the actual message
		// on failure.
		assertTrue(e.getMessage().contains("SO-122"), e.getMessage());
		// The task id was set before execute, so the entry can still be found after the throw.
		assertEquals("F", taskStatus(param.getTaskId()));
		assertNotNull(BusinessDataServiceHelper.loadSingle(50111L, FlowBackWriteOffTest.RECORD));
	}
}
