/*
 * Calls single standard plug-ins directly with hand-built records and stub data. Each test covers
 * one plug-in group: main field, strategy, check, write-off, kdtx with end write-back, and match.
 * Effects are read back with queries. newRow builds entry rows from JSON, and query renders the
 * chosen fields as a JSON list that can be compared as one string.
 */
package kd.mpscmm.mscommon.writeoff.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Launcher;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.queue.WriteOffObjectQueue;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.helper.BackSqlHelper;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin.ArOriginalWFRecordWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.PurOmReturnWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.BOTPLinkMatcherNewPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.WriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.WriteBackMainBillPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.WriteBackVerifyStatusPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.plugin.SalContractMainFieldPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.plugin.SalContractWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.CktsThreeBillWfMainFieldPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.MainWriteOffPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffGroupArgs;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * The rules of the standard plug-ins the factory lists: one per group (main field, strategy, check, write-off,
 * KDTX with end write-back, match).
 */
class StandardPluginGroupsTest {

	/**
	 * Appends a new row to the record's "entry" collection and sets each JSON key on it as a
	 * field. Repeated calls keep adding rows to the same record.
	 */
	private static DynamicObject newRow(DynamicObject record, String values) {
		DynamicObject row = record.getDynamicObjectCollection("entry").addNew();
		JSON.parseObject(values).forEach(row::set);
		return row;
	}

	/**
	 * Fields are split on commas and trimmed. A BigDecimal becomes its plain string without
	 * trailing zeros, so 226.00 is rendered "226". Other values, such as an empty status string,
	 * are kept as they are.
	 */
	private static String query(String entity, String fields, Object id) {
		DynamicObject row = QueryServiceHelper.queryOne(entity, fields, new QFilter("id", "=", id).toArray());
		return JSON.toJSONString(Arrays.stream(fields.split(",")).map(f -> row.get(f.trim()))
				.map(v -> v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v).collect(Collectors.toList()));
	}

	@Test
	void mainFieldPluginsComputeTheirValueFromTheBillFields() {
		// BigDecimal equality includes scale, so each result must carry exactly the expected
		// scale: 7 and -3 at scale 0, and 333.33 at scale 2. The last one equals 1000 × 33.3333 /
		// 100 kept to two places.
		assertEquals(new BigDecimal("7"), new MainWriteOffPlugin().dynamicMainFieldCal(Map.of("entryentity.fdsl1", 0, "entryentity.fdsl2", 7)));
		assertEquals(new BigDecimal("-3"), new CktsThreeBillWfMainFieldPlugin().dynamicMainFieldCal(Map.of("num", 3, "detail_amount", "-10")));
		assertEquals(new BigDecimal("333.33"), new SalContractMainFieldPlugin().dynamicMainFieldCal(Map.of("totalallamount", 1000, "prerecratio", "33.3333")));
	}

	/**
	 * The strategy only reads write-off numbers, so an object with just a number is enough.
	 */
	private static WriteOffObjectBase object(String number) {
		WriteOffObjectBase object = new WriteOffObjectBase();
		object.setWriteOffNumber(new BigDecimal(number));
		return object;
	}

	@Test
	void returnStrategyOffsetsRedReturnsAgainstBlueIssuesBySameQuantity() {
		// Returns hold a blue 2 and a red -3, and issues hold a blue 5.
		IWriteOffQueue returns = new WriteOffObjectQueue();
		returns.addAll(Arrays.asList(object("2"), object("-3")));
		IWriteOffQueue issues = new WriteOffObjectQueue();
		issues.addAll(Arrays.asList(object("5")));
		// Expects the red -3 to be picked together with 3 taken from the issue of 5.
		List<IWriteOffQueue> picked = new PurOmReturnWriteOffStrategy().pickWriteOffObjects(null, Arrays.asList(returns, issues));
		assertEquals("[[-3], [3]]", picked.stream().map(q -> q.peekAll().stream().map(o -> o.getWriteOffNumber().toPlainString()).collect(Collectors.toList()))
				.collect(Collectors.toList()).toString());
		// The picked amounts leave their queues: returns keep [2], and the issue sum falls from 5
		// to 2.
		assertEquals("[2]", returns.peekAll().stream().map(o -> o.getWriteOffNumber().toPlainString()).collect(Collectors.toList()).toString());
		assertEquals(new BigDecimal("2"), issues.getSumWriteOffNumber());
	}

	@Test
	void contractCheckRefusesReceiptsBeyondTheContractAmount() {
		// The contract total is 1000 and 900 is already received, so 100 is left.
		Launcher.load(JSON.parseObject("{'conm_salcontract': [{'id': 40500, 'billno': 'HT-1', 'totalallamount': 1000, 'receiptallamount': 900}]}"));
		DynamicObject record = BusinessDataServiceHelper.newDynamicObject("sm_somatch");
		// A receipt of 60 fits within the 100 left, so the check passes.
		newRow(record, "{'billid': 40500, 'curwfamount': 60}");
		SalContractWriteOffPlugin plugin = new SalContractWriteOffPlugin();
		assertTrue(plugin.batchCheck(Collections.singletonList(record)));
		// The second row adds 50 to the same record. Together 60 + 50 = 110 exceeds 100, so the
		// check throws.
		newRow(record, "{'billid': 40500, 'curwfamount': 50}");
		assertThrows(KDBizException.class, () -> plugin.batchCheck(Collections.singletonList(record)));
	}

	@Test
	void arOriginalWriteOffAddsInvoicedAndPushedAmountsForCoreTypesOnly() {
		// The AR bill has 1000 uninvoiced and a row with 10 uninvoiced qty. The original bill has
		// 500 unpushed and an item with 10 unpushed.
		Launcher.load(JSON.parseObject("{'ar_finarbill': [{'id': 40300, 'uninvoicedamt': 1000, 'entry': [{'id': 40301, 'e_uninvoicedqty': 10}]}],"
				+ "'sim_original_bill': [{'id': 40400, 'unpushamount': 500, 'items': [{'id': 40401, 'unpushnum': 10}]}]}"));
		List<DynamicObject> records = new ArrayList<>();
		// Builds one record per type id, each with the same row: qty 2 at 226 against the AR row,
		// and qty 3 at 100 against the original bill item.
		for (long typeId : new long[] { 1678144407779420160L, 1693748335779055616L }) {
			DynamicObject record = BusinessDataServiceHelper.newDynamicObject("ar_originalwfrecord");
			record.set("writeofftypeid", typeId);
			newRow(record, "{'billid': 40300, 'billentryid': 40301, 'verifyqty': 2, 'verifypricetax': 226, 'assbillid': 40400,"
					+ "'assbillentryid': 40401, 'assverifyqty': 3, 'assverifypricetax': 100}");
			records.add(record);
		}
		// buildBackSql returns SQL grouped by route, and BackSqlHelper runs it against the stub
		// data.
		BackSqlHelper.execute(new ArOriginalWFRecordWriteOffPlugin().buildBackSql(records));
		// Expected: 226 invoiced and 1000 - 226 = 774 uninvoiced. Entry qty 2 invoiced, 10 - 2 = 8
		// left, 3 issued. Pushed 100 of 500 (400 left) and 3 of 10 items (7 left).
		assertEquals("[\"226\",\"774\",\"100\"]", query("ar_finarbill", "invoicedamt, uninvoicedamt, issueinvrecamt", 40300));
		assertEquals("[\"2\",\"8\",\"3\"]", query("ar_finarbill", "entry.e_invoicedqty, entry.e_uninvoicedqty, entry.e_issueinvqty", 40300));
		assertEquals("[\"100\",\"400\",\"3\",\"7\"]", query("sim_original_bill", "pushamount, unpushamount, items.pushnum, items.unpushnum", 40400));
	}

	@Test
	void kdtxWriteBackThenEndWriteBackSetsTheStatusOfItsRoute() {
		// The inbound row has base qty 10, all of it unverified. The payable has 4 unverified.
		Launcher.load(JSON.parseObject("{'bos_entityobject': [{'id': 'im_purinbill', 'number': 'im_purinbill'}, {'id': 'ap_finapbill', 'number': 'ap_finapbill'}],"
				+ "'im_purinbill': [{'id': 40100, 'billentry': [{'id': 40101, 'baseqty': 10, 'unverifybaseqty': 10}]}],"
				+ "'ap_finapbill': [{'id': 40200, 'unverifyamount': 4}]}"));
		// The head names the payable with 4 verified, and the single entry names inbound row 40101
		// with 4 verified.
		DynamicObject record = BusinessDataServiceHelper.newDynamicObject("ap_verifyrecord");
		JSON.parseObject("{'billtype': 'ap_finapbill', 'billid': 40200, 'verifybaseqty': 4}").forEach(record::set);
		record.getDynamicObjectCollection("entry").addNew();
		JSON.parseObject("{'e_billtype': 'im_purinbill', 'e_billid': 40100, 'e_billentryid': 40101, 'e_verifybaseqty': 4}")
				.forEach(record.getDynamicObjectCollection("entry").get(0)::set);
		List<DynamicObject> records = Collections.singletonList(record);
		// Run in this order: bill-by write-back, then main-bill write-back, then end write-back
		// for one route at a time.
		new WriteBackBillByPlugin().kdtxWfPlugin(records, null);
		new WriteBackMainBillPlugin().kdtxWfPlugin(records, null);
		new WriteBackVerifyStatusPlugin().endWriteBack("scm", records);
		// After the "scm" route the inbound row shows 4 verified and 10 - 4 = 6 left, so it is
		// partly verified. The payable's amounts are updated, but its status stays empty until the
		// "fi" route runs.
		assertEquals("[\"4\",\"6\",\"partverified\"]", query("im_purinbill", "billentry.verifybaseqty, billentry.unverifybaseqty, billentry.verifystatus", 40100));
		assertEquals("[\"4\",\"0\",\"\"]", query("ap_finapbill", "verifyamount, unverifyamount, verifystatus", 40200));
		new WriteBackVerifyStatusPlugin().endWriteBack("fi", records);
		assertEquals("[\"verified\"]", query("ap_finapbill", "verifystatus", 40200));
	}

	@Test
	void botpLinkMatcherKeepsLinkedRowsOnly() {
		// Sale-out row 40701 links to AR row 40901 and row 40702 has no link. Type 40600 gives
		// bill row 0 the alias saleout and bill row 1 the alias arbill.
		Launcher.load(JSON.parseObject("{'bos_entityobject': [{'id': 'im_saloutbill', 'number': 'im_saloutbill'}, {'id': 'ar_finarbill', 'number': 'ar_finarbill'}],"
				+ "'msmod_wfbillalias': [{'id': 40601, 'falias': 'saleout'}, {'id': 40602, 'falias': 'arbill'}],"
				+ "'msmod_writeofftype': [{'id': 40600, 'writeoffbillentry': [{'id': 40611, 'writeoffbilltype': 'im_saloutbill', 'wfbillalias': 40601},"
				+ "{'id': 40612, 'writeoffbilltype': 'ar_finarbill', 'wfbillalias': 40602}]}],"
				+ "'ar_finarbill': [{'id': 40900, 'entry': [{'id': 40901}]}],"
				+ "'im_saloutbill': [{'id': 40700, 'billentry': [{'id': 40701, 'billentry_lk': [{'billentry_lk_sbillid': 40900, 'billentry_lk_sid': 40901}]},"
				+ "{'id': 40702}]}]}"));
		DynamicObject type = BusinessDataServiceHelper.loadSingle(40600L, "msmod_writeofftype");
		DynamicObject saleOut = BusinessDataServiceHelper.loadSingle(40700L, "im_saloutbill");
		DynamicObject arBill = BusinessDataServiceHelper.loadSingle(40900L, "ar_finarbill");
		List<WriteOffGroupArgs> groups = new ArrayList<>();
		// One group per sale-out row, with keys 0 and 1, both on bill row 0 of the type.
		for (int i = 0; i < 2; i++) {
			groups.add(group(i, type, 0, saleOut.getDynamicObjectCollection("billentry").get(i), "billentry.id"));
		}
		new BOTPLinkMatcherNewPlugin().batchSetMatchFilter("saleout", groups);
		// Matching from the sale-out side gives the linked row the AR row ids, while the unlinked
		// row is marked as not matching.
		assertEquals("[40901]", groups.get(0).getExtMatchInfos().get("arbill").getIds().toString());
		assertTrue(groups.get(1).getExtMatchInfos().get("arbill").isNotMatch());

		// From the AR side the group uses bill row 1, and the plug-in returns a filter over
		// sale-out rows instead of ids. Querying with it finds 40701.
		WriteOffGroupArgs arGroup = group(2, type, 1, arBill.getDynamicObjectCollection("entry").get(0), "entry.id");
		new BOTPLinkMatcherNewPlugin().batchSetMatchFilter("arbill", Collections.singletonList(arGroup));
		QFilter filter = arGroup.getExtMatchInfos().get("saleout").getFilter();
		assertEquals("[40701]", QueryServiceHelper.query("im_saloutbill", "billentry.id as id", filter.toArray()).stream()
				.map(row -> row.get("id")).collect(Collectors.toList()).toString());
	}

	/**
	 * Wraps one entry row as the group's only object, with its type, the type's bill row at
	 * billRow and its id key. The key keeps groups apart.
	 */
	private static WriteOffGroupArgs group(int key, DynamicObject type, int billRow, DynamicObject row, String idKey) {
		WriteOffObjectBase object = new WriteOffObjectBase();
		object.setWriteOffObject(row);
		object.setWfTypeEntity(type);
		object.setWfBillEntity(type.getDynamicObjectCollection("writeoffbillentry").get(billRow));
		object.setMainWFFieldIdKey(idKey);
		return new WriteOffGroupArgs(key, Collections.singletonList(object), new ArrayList<>());
	}
}
