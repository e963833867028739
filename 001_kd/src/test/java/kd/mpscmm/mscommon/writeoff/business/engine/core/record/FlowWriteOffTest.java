package kd.mpscmm.mscommon.writeoff.business.engine.core.record;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Launcher;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IMatchPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffGroupArgs;

/**
 * Flow write-off: auditing a purchase inbound writes it off against open payables of the same material (up-down
 * records), writes the written-off quantities back to both bills, saves snapshots and the log, and generates a
 * payable business bill from the inbound; the kdtx branches end their task entries after the audit, a failing one F;
 * a bill that matches nothing leaves log B; an over-write-off (a concurrent write-off takes the payable row meanwhile)
 * is refused with log C and nothing of the write-off saved.
 */
class FlowWriteOffTest {

	@BeforeAll
	static void data() throws IOException {
		try (InputStream in = FlowWriteOffTest.class.getResourceAsStream("/flow-writeoff.json")) {
			Launcher.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField));
		}
		assertTrue(Launcher.operate(JSON.parseObject("{'entity': 'msmod_schemeset', 'key': 'save', 'rows': [{'id': 30551, 'enable': true,"
				+ " 'writeofftype': 30201, 'msmod_scheme_bill': [{'writeoffbill': 30101, 'writeoffop': 'audit'}]}]}")).isSuccess());
	}

	private static void audit(long id, long material, int qty) {
		assertTrue(Launcher.operate(JSON.parseObject("{'entity': 'im_purinbill', 'key': 'audit', 'rows': [{'id': " + id + ", 'billno': 'FLW-PI-" + id
				+ "', 'billentry': [{'id': " + id + "1, 'material': " + material + ", 'qty': " + qty + "}]}]}")).isSuccess());
	}

	/** Audits the bill with the extension plug-in registered under the key. */
	private static void audit(String extKey, Class<?> plugin, long id, long material, int qty) {
		System.setProperty("extplugin." + extKey, plugin.getName());
		try {
			audit(id, material, qty);
		} finally {
			System.clearProperty("extplugin." + extKey);
		}
	}

	/** The log of the write-off type for the audited bill: error type and status. */
	private static String log(long billId) {
		DynamicObject log = QueryServiceHelper.queryOne("msmod_wf_nlog", "errortype, status",
				new QFilter[] { new QFilter("wftype", "=", 30201L), new QFilter("srcbillid", "=", String.valueOf(billId)) });
		return log.getString("errortype") + log.getString("status");
	}

	/** The task entries (service:status, then the message of a failed one) of the log for the audited bill. */
	private static List<String> tasks(long billId) {
		List<String> tasks = new ArrayList<>();
		for (DynamicObject task : QueryServiceHelper.query("msmod_wf_nlog", "entryentity.service, entryentity.taskstatus, entryentity.taskexeucteinfo",
				new QFilter[] { new QFilter("wftype", "=", 30201L), new QFilter("srcbillid", "=", String.valueOf(billId)) }, "entryentity.seq")) {
			String status = task.getString("entryentity.taskstatus");
			tasks.add(task.getString("entryentity.service") + ":" + status + ("F".equals(status) ? " " + task.getString("entryentity.taskexeucteinfo") : ""));
		}
		return tasks;
	}

	/** Record rows (bill entity:entry id:qty:material) of the records that cover the bill. */
	private static List<String> recordRows(long billId) {
		List<String> rows = new ArrayList<>();
		for (DynamicObject record : BusinessDataServiceHelper.load("msmod_updownwfrecordt_inh", "id", new QFilter[] { new QFilter("writeofftypeid", "=", 30201L),
				new QFilter("entry.billid", "=", billId) })) {
			for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
				rows.add(row.getDynamicObject("billtype").getPkValue() + ":" + row.getLong("billentryid") + ":" + row.getBigDecimal("qty").stripTrailingZeros().toPlainString()
						+ ":" + row.getDynamicObject("material").getPkValue());
			}
		}
		return rows;
	}

	private static BigDecimal qty(String entity, String field, long entryId) {
		String entry = field.substring(0, field.indexOf('.'));
		return QueryServiceHelper.queryOne(entity, field, new QFilter[] { new QFilter(entry + ".id", "=", entryId) }).getBigDecimal(field);
	}

	private static void assertQty(String expected, String entity, String field, long entryId) {
		assertEquals(0, new BigDecimal(expected).compareTo(qty(entity, field, entryId)), entity + " " + entryId);
	}

	@Test
	void auditWritesOffAgainstOpenPayablesAndWritesBack() {
		audit(30901, 30011, 10);

		assertEquals(List.of("im_purinbill:309011:10:30011", "ap_finapbill:306011:6:30011", "ap_finapbill:306021:4:30011"), recordRows(30901));
		assertQty("10", "im_purinbill", "billentry.verifyqty", 309011);
		assertQty("6", "ap_finapbill", "detailentry.e_verifiedqty", 306011);
		assertQty("4", "ap_finapbill", "detailentry.e_verifiedqty", 306021);
		assertQty("0", "ap_finapbill", "detailentry.e_verifiedqty", 306022);
		List<String> snapshots = new ArrayList<>();
		for (DynamicObject sp : QueryServiceHelper.query("msmod_wf_sp", "verifybilleid, verifyqty, status",
				new QFilter[] { new QFilter("verifybilleid", "in", Arrays.asList(309011L, 306011L, 306021L)) }, "verifybilleid")) {
			snapshots.add(sp.getLong("verifybilleid") + ":" + sp.getBigDecimal("verifyqty").stripTrailingZeros().toPlainString() + ":" + sp.getString("status"));
		}
		assertEquals(List.of("306011:6:B", "306021:4:B", "309011:10:B"), snapshots);
		assertEquals("NS", log(30901));
		// each kdtx branch runs after the audit's transaction and ends its task entry (write-back ends W)
		assertEquals(List.of("WriteOffRecordService:S", "WriteOffWriteBackService:W", "WriteOffWriteBackService:W", "AutoGenerateBillService:S"), tasks(30901));
		// the payable business bill generated from the inbound row is saved and named in the record's write-off detail
		DynamicObject busBill = BusinessDataServiceHelper.load("ap_busbill", "id", new QFilter[] { new QFilter("billno", "=", "FLW-PI-30901") })[0];
		assertEquals(0, BigDecimal.TEN.compareTo(busBill.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_quantity")));
		String detail = QueryServiceHelper.queryOne("msmod_updownwfrecordt_inh", "headwfinfo_tag", new QFilter[] { new QFilter("entry.billid", "=", 30901L) })
				.getString("headwfinfo_tag");
		assertTrue(detail.contains("\"billId\":" + busBill.getPkValue()) && detail.contains("\"billType\":\"ap_busbill\""), detail);
	}

	@Test
	void aFailingKdtxBranchEndsItsTaskFAndKeepsTheWriteOff() {
		Launcher.load(JSON.parseObject("{'bd_material': [{'id': 30015, 'number': 'FLW-M5', 'masterid': 30015}],"
				+ "'ap_finapbill': [{'id': 30621, 'billno': 'FLW-AP-5', 'detailentry': [{'id': 306211, 'e_material': 30015, 'e_quantity': 2}]}]}"));
		audit("SCMC_WRITEOFF_KDTX", RefusingKdtxPlugin.class, 30904, 30015, 2);

		assertEquals("NS", log(30904));
		assertEquals(List.of("WriteOffRecordService:S", "WriteOffWriteBackService:W", "WriteOffWriteBackService:W",
				"WriteOffPluginService:F IllegalStateException:refused", "AutoGenerateBillService:S"), tasks(30904));
		assertQty("2", "ap_finapbill", "detailentry.e_verifiedqty", 306211);
	}

	@Test
	void billWithoutOpenPayableLeavesLogB() {
		audit(30902, 30013, 3);

		assertEquals(List.of(), recordRows(30902));
		assertEquals("BF", log(30902));
	}

	@Test
	void overWriteOffIsRefusedWithNothingHalfSaved() {
		audit("SCMC_WRITEOFF_CHECK", ConcurrentWriteOff.class, 30903, 30012, 3);

		assertEquals("CF", log(30903));
		assertEquals(List.of(), recordRows(30903));
		assertQty("0", "im_purinbill", "billentry.verifyqty", 309031);
		assertQty("0", "ap_finapbill", "detailentry.e_verifiedqty", 306022);
		assertEquals(0, QueryServiceHelper.query("msmod_wf_sp", "id", new QFilter[] { new QFilter("verifybilleid", "=", 309031L) }).size());
		assertEquals(0, QueryServiceHelper.query("ap_busbill", "id", new QFilter[] { new QFilter("billno", "=", "FLW-PI-30903") }).size());
		assertEquals("C", QueryServiceHelper.queryOne("im_purinbill", "billstatus", new QFilter[] { new QFilter("id", "=", 30903L) }).getString("billstatus"));
	}

	@Test
	void matchPluginIdFilterKeepsOnlyTheNamedRows() {
		// the plug-in names row 306022 of payable FLW-AP-2: row 306021 of the same bill (the inbound's material, quantity left) and FLW-AP-1 are not matched
		audit("SCMC_WRITEOFF_MATCH", OnlyRow306022.class, 90001, 30011, 1);

		assertEquals(List.of(), recordRows(90001));
		assertEquals("BF", log(90001));
	}

	/** A kdtx plug-in whose branch fails. */
	public static class RefusingKdtxPlugin implements IKdtxWfPlugin {

		@Override
		public Set<Long> getWriteOffTypeIds() {
			return Set.of(30201L);
		}

		@Override
		public void kdtxWfPlugin(List<DynamicObject> records, Map<String, Object> param) {
			throw new IllegalStateException("refused");
		}
	}

	/** Lets the payables match only on their row 306022. */
	public static class OnlyRow306022 implements IMatchPlugin {

		@Override
		public Set<Long> getWriteOffTypeIds() {
			return Set.of(30201L);
		}

		@Override
		public void batchSetMatchFilter(String srcAlias, List<WriteOffGroupArgs> writeOffQueues) {
			writeOffQueues.forEach(group -> group.setIdFilter("ap_finapbill", 306022L));
		}
	}

	/** A write-off of another run takes the whole payable row of a record while this run is matching. */
	public static class ConcurrentWriteOff implements IWriteOffCheckPlugin {

		@Override
		public Set<Long> getWriteOffTypeIds() {
			return Set.of(30201L);
		}

		@Override
		public boolean check(DynamicObject record) {
			for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
				if ("ap_finapbill".equals(row.getDynamicObject("billtype").getPkValue())) {
					DynamicObject sp = BusinessDataServiceHelper.newDynamicObject("msmod_wf_sp");
					sp.set("status", "B");
					sp.set("verifyform", "ap_finapbill");
					sp.set("verifybillid", row.getLong("billid"));
					sp.set("verifyentrysign", "detailentry");
					sp.set("verifybilleid", row.getLong("billentryid"));
					sp.set("verifyfield", "detailentry.e_quantity");
					sp.set("verifyqty", qty("ap_finapbill", "detailentry.e_quantity", row.getLong("billentryid")));
					SaveServiceHelper.save(new DynamicObject[] { sp });
				}
			}
			return true;
		}
	}
}
