package kd.mpscmm.mscommon.mservice.common.kdtx.backwfservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Launcher;

/**
 * A bill's reverse operation undoes the flow write-offs of its scheme: the op-biz rule registered by the
 * scheme set runs the flow un-write-off, whose kdtx calls delete the auto-generated bills and the records and
 * write the bill back.
 */
class FlowBackWriteOffTest {

	/**
	 * The record entity the fixtures here write to; it is package-visible because
	 * WriteOffRecordDeleteServiceTest reuses it for its own records.
	 */
	static final String RECORD = "msmod_updownwfrecordt_inh";

	/** Bill 50051 (qty 10) was written off by 5 in record 50031, which auto-generated transfer-in 50041. */
	static final String DATA = "{'bos_org': [{'id': 50001, 'number': 'O1'}],"
			+ "'bos_entityobject': [{'id': 'msmod_updownwfrecordt_inh', 'number': 'msmod_updownwfrecordt_inh'}, {'id': 'im_transoutbill', 'number': 'im_transoutbill'}],"
			+ "'bos_billmainentity': [{'id': 'im_transoutbill', 'number': 'im_transoutbill'}],"
			+ "'msmod_wfbillalias': [{'id': 50011, 'wfbill': 'im_transoutbill'}],"
			+ "'msmod_writeofftype': [{'id': 50001, 'name': 'Transfer out-in', 'writeofftype': 'A', 'writeoffrecordbill': 'msmod_updownwfrecordt_inh',"
			+ " 'writeoffbillentry': [{'writeoffbilltype': 'im_transoutbill', 'wfbillalias': 50011}]}],"
			+ "'im_transoutbill': [{'id': 50051, 'billno': 'TO-1', 'org': 50001, 'billstatus': 'C', 'billentry': [{'id': 50052, 'qty': 10, 'verifiedqty': 5, 'unverifiedqty': 5}]}],"
			+ "'im_transinbill': [{'id': 50041, 'billno': 'TI-1', 'org': 50001, 'billstatus': 'C', 'billentry': [{'id': 50042, 'qty': 5}]}],"
			+ "'msmod_updownwfrecordt_inh': [{'id': 50031, 'billno': 'R-1', 'wfseq': 'WF50031', 'writeofftypeid': 50001,"
			+ " 'headwfinfo_tag': '{\"autoList\":[{\"billId\":50041,\"billNo\":\"TI-1\",\"billType\":\"im_transinbill\",\"delete\":true}]}',"
			+ " 'entry': [{'billtype': 'im_transoutbill', 'billno': 'TO-1', 'billid': 50051, 'billentryid': 50052, 'qty': 5, 'wfinfo_tag': '{\"backWriteDetailList\":["
			+ "{\"dbRoute\":\"scm\",\"table\":\"t_im_transoutbillentry\",\"field\":\"fverifiedqty\",\"pkField\":\"fentryid\",\"pkValue\":50052,\"value\":\"5\"},"
			+ "{\"dbRoute\":\"scm\",\"table\":\"t_im_transoutbillentry\",\"field\":\"funverifiedqty\",\"pkField\":\"fentryid\",\"pkValue\":50052,\"value\":\"-5\"}]}'}]}]}";

	@Test
	void reverseOperationDeletesRecordsAndAutoBillsAndWritesTheBillBack() {
		// The record's headwfinfo_tag lists transfer-in 50041 in autoList with delete true. Its
		// entry's wfinfo_tag holds two write-back details on entry 50052, fverifiedqty with value
		// 5 and funverifiedqty with value -5. The assertions below expect the 50041 deletion and
		// both write-backs to be undone.
		Launcher.load(JSON.parseObject(DATA));
		// saving the scheme set registers BackWriteoffOp on the bill's unaudit
		assertTrue(Launcher.operate(JSON.parseObject("{'entity': 'msmod_schemeset', 'key': 'save', 'rows': [{'id': 50021, 'enable': true,"
				+ " 'writeofftype': 50001, 'msmod_scheme_bill': [{'writeoffbill': 50011, 'writeoffop': 'audit', 'rewriteoffop': 'unaudit'}]}]}")).isSuccess());

		// Only the unaudit runs here, so the deleted record and transfer-in and the restored
		// quantities below are all reached through the rule the save hooked onto it.
		OperationResult result = Launcher.operate(JSON.parseObject("{'entity': 'im_transoutbill', 'key': 'unaudit', 'ids': [50051]}"));

		assertTrue(result.isSuccess(), result.getMessage());
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(50051L, "im_transoutbill");
		DynamicObject entry = bill.getDynamicObjectCollection("billentry").get(0);
		// B instead of the loaded C shows the unaudit itself went through, apart from the
		// un-write-off.
		assertEquals("B", bill.getString("billstatus"));
		// Worked numbers: verifiedqty 5 less the recorded 5 gives 0, and unverifiedqty 5 less the
		// recorded -5 gives 10, the row's full qty again; signum does not depend on the scale of
		// the zero.
		assertEquals(0, entry.getBigDecimal("verifiedqty").signum());
		assertEquals(10, entry.getBigDecimal("unverifiedqty").intValue());
		// The record is deleted outright here, unlike the charge-off case in
		// WriteOffRecordDeleteServiceTest, which keeps it and adds a negated copy.
		assertNull(BusinessDataServiceHelper.loadSingle(50031L, RECORD));
		assertNull(BusinessDataServiceHelper.loadSingle(50041L, "im_transinbill"));
		// Map.equals compares entries whatever the map class, so the TreeMap from tasks matches
		// only if exactly these three services ran and each ended S; an extra or failed task
		// breaks it.
		assertEquals(Map.of("AutoGenerateBillDeleteService", "S", "WriteOffRecordDeleteService", "S", "ReWfBackWriteService", "S"), tasks("50051"));
		// the write-back task names the sub-scene its call runs in
		assertEquals("msmod_backwf_writeback", QueryServiceHelper.queryOne("msmod_unwflog", "entryentity.subscene", new QFilter[] { new QFilter("srcbillid", "=", "50051"),
				new QFilter("entryentity.service", "=", "ReWfBackWriteService") }).getString("entryentity.subscene"));
	}

	/** A red-flush record without a red row is not an offset pair: the check plug-in refuses and nothing changes. */
	@Test
	void aRefusedCheckChangesNothingAndGivesTheMessage() {
		// DATA is loaded first because the rows added next refer to its bill alias 50011 and org
		// 50001.
		Launcher.load(JSON.parseObject(DATA));
		// The rule row is loaded directly instead of saving the scheme set, so no save operation
		// runs; record 50063 has a single entry with one write-back detail and no row to pair it
		// with.
		Launcher.load(JSON.parseObject("{'msmod_writeofftype': [{'id': 1363782500303768576, 'name': 'Receipt red flush', 'writeofftype': 'A',"
				+ " 'writeoffrecordbill': 'msmod_updownwfrecordt_inh', 'writeoffbillentry': [{'writeoffbilltype': 'im_transoutbill', 'wfbillalias': 50011}]}],"
				+ "'msmod_schemeset': [{'id': 50022, 'enable': true, 'writeofftype': 1363782500303768576, 'msmod_scheme_bill': [{'writeoffbill': 50011, 'rewriteoffop': 'unaudit'}]}],"
				+ "'bos_opbizruleset': [{'id': 50023, 'objecttype': 'im_transoutbill', 'opbizrule': 'BackWriteoffOp', 'operations': 'unaudit'}],"
				+ "'im_transoutbill': [{'id': 50061, 'billno': 'TO-2', 'org': 50001, 'billstatus': 'C', 'billentry': [{'id': 50062, 'qty': 10, 'verifiedqty': 5}]}],"
				+ "'msmod_updownwfrecordt_inh': [{'id': 50063, 'wfseq': 'WF50063', 'writeofftypeid': 1363782500303768576,"
				+ " 'entry': [{'billtype': 'im_transoutbill', 'billid': 50061, 'billentryid': 50062, 'qty': 5, 'wfinfo_tag': '{\"backWriteDetailList\":["
				+ "{\"dbRoute\":\"scm\",\"table\":\"t_im_transoutbillentry\",\"field\":\"fverifiedqty\",\"pkField\":\"fentryid\",\"pkValue\":50062,\"value\":\"5\"}]}'}]}]}"));

		OperationResult result = Launcher.operate(JSON.parseObject("{'entity': 'im_transoutbill', 'key': 'unaudit', 'ids': [50061]}"));

		assertFalse(result.isSuccess());
		// The exact text is compared, so any change to the check's message fails this test.
		assertEquals("反核销校验失败。", result.getMessage());
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(50061L, "im_transoutbill");
		// The status stays C: the refused check stops the unaudit as a whole, not only its
		// un-write-off.
		assertEquals("C", bill.getString("billstatus"));
		assertEquals(5, bill.getDynamicObjectCollection("billentry").get(0).getBigDecimal("verifiedqty").intValue());
		assertNotNull(BusinessDataServiceHelper.loadSingle(50063L, RECORD));
		// No log header exists for 50061, so the refusal came before any task was logged; tasks
		// cannot be used here because it requires a log.
		assertNull(QueryServiceHelper.queryOne("msmod_unwflog", "id", new QFilter("srcbillid", "=", "50061").toArray()));
	}

	/**
	 * The un-write-off releases the snapshots of the rows it undoes: inbound 30911 (10 of M1) takes payable rows 306011 (6)
	 * and 306021 (4 of 8), inbound 30912 then takes 3 more of 306021; unaudited, 30911 leaves 306021 with 30912's 3, and
	 * audited again it is written off as the first time.
	 */
	@Test
	void unauditReleasesTheSnapshotsSoTheBillIsWrittenOffAgain() throws IOException {
		// getResourceAsStream gives null for a missing resource and try-with-resources accepts a
		// null resource, so a missing file shows up as a NullPointerException at readAllBytes.
		try (InputStream in = FlowBackWriteOffTest.class.getResourceAsStream("/flow-writeoff.json")) {
			// Feature.OrderedField keeps the JSON keys in file order, so Launcher.load receives
			// the entities in the order the file lists them.
			Launcher.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField));
		}
		assertTrue(Launcher.operate(JSON.parseObject("{'entity': 'msmod_schemeset', 'key': 'save', 'rows': [{'id': 30551, 'enable': true,"
				+ " 'writeofftype': 30201, 'msmod_scheme_bill': [{'writeoffbill': 30101, 'writeoffop': 'audit', 'rewriteoffop': 'unaudit'}]}]}")).isSuccess());
		// 30911 is audited before 30912, so 30911 takes payable rows first and 30912 gets what is
		// left of 306021.
		for (long id : new long[] { 30911, 30912 }) {
			// Each entry id is the bill id with 1 appended (30911 gives 309111), which is the id
			// writtenOff reports; 30911 gets qty 10 and 30912 qty 3.
			assertTrue(Launcher.operate(JSON.parseObject("{'entity': 'im_purinbill', 'key': 'audit', 'rows': [{'id': " + id + ", 'billno': 'PI-" + id
					+ "', 'billentry': [{'id': " + id + "1, 'material': 30011, 'qty': " + (id == 30911 ? 10 : 3) + "}]}]}")).isSuccess());
		}
		List<String> first = writtenOff(30911);
		// Worked numbers: 30911's 10 come from 306011's 6 and 4 of 306021's 8; 306021's
		// written-back 7 is those 4 plus the 3 that 30912 took afterwards.
		assertEquals(List.of("im_purinbill:309111:10:10", "ap_finapbill:306011:6:6", "ap_finapbill:306021:4:7"), first);

		assertTrue(Launcher.operate(JSON.parseObject("{'entity': 'im_purinbill', 'key': 'unaudit', 'ids': [30911]}")).isSuccess());
		assertEquals(List.of(), writtenOff(30911));
		// 306021's snapshot drops from 7 to 3, keeping only 30912's share; stripTrailingZeros then
		// toPlainString turns a stored 3.00 into "3".
		assertEquals("3", QueryServiceHelper.queryOne("msmod_wf_sp", "verifyqty", new QFilter("verifybilleid", "=", 306021L).toArray())
				.getBigDecimal("verifyqty").stripTrailingZeros().toPlainString());
		// 309111 and 306011 were used only by 30911, so their snapshots go entirely instead of
		// being reduced.
		assertEquals(0, QueryServiceHelper.query("msmod_wf_sp", "id", new QFilter("verifybilleid", "in", List.of(309111L, 306011L)).toArray()).size());

		assertTrue(Launcher.operate(JSON.parseObject("{'entity': 'im_purinbill', 'key': 'audit', 'ids': [30911]}")).isSuccess());
		// The list must be equal to first and in the same order: the released snapshots let 30911
		// take 306011 and 306021 as before, and 306021 reaches 7 again.
		assertEquals(first, writtenOff(30911));
	}

	/** Rows (bill entity:entry id:qty:written-back quantity of the bill row) of the records that cover the inbound. */
	private static List<String> writtenOff(long billId) {
		List<String> rows = new ArrayList<>();
		// Loads each record that has an entry with this billid and lists all of that record's
		// entries, so the payable rows on the same record are listed too.
		for (DynamicObject record : BusinessDataServiceHelper.load("msmod_updownwfrecordt_inh", "id", new QFilter("entry.billid", "=", billId).toArray())) {
			for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
				String entity = (String) row.getDynamicObject("billtype").getPkValue();
				// Inbound rows are read from billentry.verifyqty and any other entity from
				// detailentry.e_verifiedqty, so every entity other than im_purinbill must have
				// that entry and field.
				String field = "im_purinbill".equals(entity) ? "billentry.verifyqty" : "detailentry.e_verifiedqty";
				// The filter field is the entry name before the dot plus ".id", matched to the
				// record row's billentryid; if no row matches, queryOne gives null and this line
				// throws.
				Object backQty = QueryServiceHelper.queryOne(entity, field, new QFilter(field.split("\\.")[0] + ".id", "=", row.getLong("billentryid")).toArray())
						.getBigDecimal(field).stripTrailingZeros().toPlainString();
				// Trailing zeros are stripped so the strings do not depend on stored scale, giving
				// for example "ap_finapbill:306021:4:7".
				rows.add(entity + ":" + row.getLong("billentryid") + ":" + row.getBigDecimal("qty").stripTrailingZeros().toPlainString() + ":" + backQty);
			}
		}
		return rows;
	}

	/** The un-write-off log of a source bill: its status, then each task's service and status. */
	static Map<String, String> tasks(String srcBillId) {
		// A missing log leaves log null and the next line throws; the header status must be S
		// before any task is read.
		DynamicObject log = QueryServiceHelper.queryOne("msmod_unwflog", "id,status", new QFilter("srcbillid", "=", srcBillId).toArray());
		assertEquals("S", log.getString("status"));
		// A TreeMap orders entries by service name; a service logged twice keeps only its last
		// status.
		Map<String, String> tasks = new TreeMap<>();
		// The query gives one row per task entry of that log, with the entry fields aliased to
		// service and status.
		for (DynamicObject task : QueryServiceHelper.query("msmod_unwflog", "entryentity.service as service, entryentity.taskstatus as status",
				new QFilter("id", "=", log.get("id")).toArray())) {
			tasks.put(task.getString("service"), task.getString("status"));
		}
		return tasks;
	}
}
