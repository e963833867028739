/*
 * Opens the manual write-off page for scheme 95501 through the stub launcher, with bill ids and a
 * scripted list of events. It then checks both grids, the saved write-off records, the payable's
 * verified quantity, the page log and the write-off log. Test data comes from one resource file
 * loaded in key order. One test adds a query-limit parameter and removes it afterwards, so the
 * other tests do not see the limit.
 */
package kd.mpscmm.mscommon.writeoff.form.manual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.stub.FormView;
import kd.bos.stub.Launcher;

/**
 * Manual write-off page (scheme 95501: purchase inbound against payable by material): the page lists open balances
 * less snapshots; writing off takes the selected rows with the page's values and refuses a one-sided selection;
 * manual-auto writes off the page's bills by their open balances.
 */
class WfManualPluginTest {

	@BeforeAll
	static void data() throws IOException {
		try (InputStream in = WfManualPluginTest.class.getResourceAsStream("/manual-writeoff.json")) {
			// OrderedField keeps the JSON keys in file order, so rows load in the order they are
			// written.
			Launcher.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField));
		}
	}

	private static FormView open(String billIds, String events) {
		JSONObject form = JSON.parseObject("{'entity': 'msmod_wfmanual', 'params': {'wfscheme': 95501, 'billids': " + billIds + "}, 'events': " + events + "}",
				Feature.OrderedField);
		// Page output goes to an in-memory buffer and is not checked.
		return Launcher.runForm(form, new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
	}

	/** The grid's rows as billno:balance. */
	private static List<String> grid(FormView view, String suffix) {
		List<String> rows = new ArrayList<>();
		// The suffix "_a" or "_b" picks one grid and the matching column names.
		for (DynamicObject row : view.getModel().getEntryEntity("entry" + suffix)) {
			rows.add(row.getString("billno" + suffix) + ":" + row.getBigDecimal("curwfdata" + suffix).stripTrailingZeros().toPlainString());
		}
		return rows;
	}

	/** Record rows (billno:qty) of the records covering the bill. */
	private static List<String> recordRows(long billId) {
		// Finds the write-off records of type 95201 that contain the bill. Their rows are then
		// read ordered by entry.seq.
		List<Object> ids = QueryServiceHelper.queryPrimaryKeys("msmod_updownwfrecordt_inh",
				new QFilter[] { new QFilter("writeofftypeid", "=", 95201L), new QFilter("entry.billid", "=", billId) }, "id", -1);
		List<String> rows = new ArrayList<>();
		for (DynamicObject row : QueryServiceHelper.query("msmod_updownwfrecordt_inh", "entry.billno, entry.qty", new QFilter[] { new QFilter("id", "in", ids) },
				"entry.seq")) {
			rows.add(row.getString("entry.billno") + ":" + row.getBigDecimal("entry.qty").stripTrailingZeros().toPlainString());
		}
		return rows;
	}

	private static String verified(long entryId) {
		// Reads the payable detail row's e_verifiedqty.
		BigDecimal qty = QueryServiceHelper.queryOne("ap_finapbill", "detailentry.e_verifiedqty", new QFilter[] { new QFilter("detailentry.id", "=", entryId) })
				.getBigDecimal("detailentry.e_verifiedqty");
		return qty.stripTrailingZeros().toPlainString();
	}

	@Test
	void openBalancesLessSnapshots() {
		FormView view = open("[95901, 95601, 95602]", "[]");

		// Only the open balance is listed for the one inbound bill.
		assertEquals(List.of("MAN-PI-A1:10"), grid(view, "_a"));
		// 956021 has 3 of 8 written off; 956022 is written off in full and is not listed
		assertEquals(List.of("MAN-AP-A1:6", "MAN-AP-A2:5"), grid(view, "_b"));
	}

	@Test
	void schemeChosenOnThePageGetsTheDateAndTheTypesQueryLimit() {
		// This parameter limits the page's query for type 95201 to 2 rows.
		Launcher.load(JSON.parseObject("{'msmod_wf_dbparam': [{'id': 95991, 'writeofftype': 95201, 'key': 'wfmanualtopquery', 'value': '2'}],"
				+ " 'im_purinbill': [{'id': 95931, 'billno': 'MAN-PI-D1', 'billentry': [{'id': 959311, 'material': 95011, 'qty': 1}]},"
				+ " {'id': 95932, 'billno': 'MAN-PI-D2', 'billentry': [{'id': 959321, 'material': 95011, 'qty': 2}]},"
				+ " {'id': 95933, 'billno': 'MAN-PI-D3', 'billentry': [{'id': 959331, 'material': 95011, 'qty': 3}]}]}"));
		// The finally block deletes the parameter even when an assertion fails.
		try {
			FormView view = Launcher.runForm(JSON.parseObject("{'entity': 'msmod_wfmanual', 'params': {'billids': [95931, 95932, 95933]},"
					+ " 'events': [{'set': 'wfscheme', 'value': 95501}, {'operation': 'query'}]}", Feature.OrderedField),
					new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));

			// Three bills are asked for, but only 2 are listed, which is the parameter's limit.
			assertEquals(2, grid(view, "_a").size());
			assertNotNull(view.getModel().getValue("wfdate"));
		} finally {
			DeleteServiceHelper.delete("msmod_wf_dbparam", new Object[] { 95991L });
		}
	}

	@Test
	void manualWriteOffOfSelectedRowsAndOneSidedRefusal() {
		// The first wfmanual takes one inbound row and two payable rows, with the second payable
		// row's value set to 4. The second wfmanual selects no payable rows.
		FormView view = open("[95911, 95912, 95611, 95612]", "[{'selectRows': 'entry_a', 'rows': [0]}, {'selectRows': 'entry_b', 'rows': [0, 1]},"
				+ " {'set': 'curwfdata_b', 'value': 4, 'row': 1}, {'operation': 'wfmanual'},"
				+ " {'selectRows': 'entry_a', 'rows': [0]}, {'selectRows': 'entry_b', 'rows': []}, {'operation': 'wfmanual'}]");

		// The second payable row gives the 4 set on the page, not its full balance.
		assertEquals(List.of("MAN-PI-B1:10", "MAN-AP-B1:6", "MAN-AP-B2:4"), recordRows(95911));
		// That 4 is written back as the verified quantity on payable row 956121.
		assertEquals("4", verified(956121));
		assertEquals(List.of("MAN-PI-B2:2"), grid(view, "_a"));
		assertEquals(List.of("MAN-AP-B2:4"), grid(view, "_b"));
		// The one-sided selection ends in an error as the last log line.
		assertEquals("error: 当前核销方案“By material”下无匹配的数据，请重新选择核销方案或重新选择数据核销。", view.getLog().get(view.getLog().size() - 1));
		// The one-sided selection leaves no records for bill 95912.
		assertEquals(List.of(), recordRows(95912));
	}

	@Test
	void manualAutoWritesOffOpenBalances() {
		FormView view = open("[95921, 95621]", "[{'selectRows': 'entry_a', 'rows': [0]}, {'operation': 'wfauto'}]");

		// The open balance of 7 is covered by 4 and 3 from two rows of the same payable.
		assertEquals(List.of("MAN-PI-C1:7", "MAN-AP-C1:4", "MAN-AP-C1:3"), recordRows(95921));
		assertEquals(List.of("MAN-AP-C1:2"), grid(view, "_b"));
		// The write-off log row for the wfauto operation records mode "A".
		assertEquals("A", QueryServiceHelper.queryOne("msmod_wf_nlog", "wfmode", new QFilter[] { new QFilter("operate", "=", "wfauto") }).getString("wfmode"));
	}
}
