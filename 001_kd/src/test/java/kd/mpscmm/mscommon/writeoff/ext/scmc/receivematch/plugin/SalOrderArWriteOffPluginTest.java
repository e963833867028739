/*
 * Drives the sales-order-to-advance-receipt write-off plugins against stub data that is loaded
 * once for the class. The forward plugin runs batchCheck, afterWfRecordStrategy and buildBackSql,
 * in that order, on one saved match record. The reverse plugin then runs check,
 * beforeWfRecordDelete and buildBackSql on the same record. The write-back SQL from each
 * buildBackSql is applied through DB.executeBatch. The receipt rows and the contract amounts are
 * then read back as strings and compared.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Launcher;

/**
 * A sales order matched to an opening advance receipt: receivables validates and splits the matched amount off the
 * receipt row, the record keeps the new row, the sales contract's received amounts go up; the reverse gives the amount
 * back and takes the contract amounts down. The hooks get the saved match records, as the engine hands them.
 */
class SalOrderArWriteOffPluginTest {

	@BeforeAll
	static void data() {
		// The three match records share order row 60221 but draw on different receipt rows. Record
		// 60240 takes 400 from the 1000 row. Record 60250 asks for 2000 from the 300 row. Record
		// 60260 names the row that already carries order 60220 with 50 settled.
		Launcher.load(JSON.parseObject("{'conm_salcontract': [{'id': 60210, 'prereceiptallamount': 0, 'receiptallamount': 0}],"
				+ "'sm_salorder': [{'id': 60220, 'billno': 'SO-60220', 'billentry': [{'id': 60221, 'conbillid': 60210}]}],"
				+ "'ar_prerecbill': [{'id': 60230, 'billno': 'PR-60230', 'entry': [{'id': 60231, 'amount': 1000}, {'id': 60232, 'amount': 300},"
				+ "{'id': 60233, 'amount': 50, 'settledamount': 50, 'corebillid': 60220, 'corebillentryid': 60221, 'corebillno': 'SO-60220'}]}],"
				+ "'sm_somatch': [" + record(60240, 60231, 400) + "," + record(60250, 60232, 2000) + "," + record(60260, 60233, 50) + "]}"));
	}

	private static String record(long id, long receiptRow, int amount) {
		// Builds a one-row match record. The amount fills both asscurwfamount and curwfamount, and
		// wfseq is "W" followed by the id.
		return "{'id': " + id + ", 'wfseq': 'W" + id + "', 'entry': [{'billid': 60220, 'billentryid': 60221, 'entryseq': 1, 'billno': 'SO-60220',"
				+ "'assbillid': 60230, 'assbillentryid': " + receiptRow + ", 'asscurwfamount': " + amount + ", 'curwfamount': " + amount + "}]}";
	}

	private static List<DynamicObject> records(long id) {
		// Reloads the record from the store on every call, so each hook sees what the earlier
		// hooks saved and not a stale object.
		return List.of(BusinessDataServiceHelper.loadSingle(id, "sm_somatch"));
	}

	@Test
	void matchingSplitsTheReceiptRowAndUnmatchingGivesItBack() {
		SalOrderArWriteOffPlugin plugin = new SalOrderArWriteOffPlugin();
		assertTrue(plugin.batchCheck(records(60240L)));
		plugin.afterWfRecordStrategy(records(60240L));
		// Only applying the returned statements changes the contract amounts; the hooks before it
		// do not touch them.
		execute(plugin.buildBackSql(records(60240L)));

		// The split-off row id is read back from the record after the hooks ran, because the
		// expected receipt string needs it.
		long newRow = records(60240L).get(0).getDynamicObjectCollection("entry").get(0).getLong("assbillentryid");
		// 1000 - 400 = 600 stays on row 60231 with no order (printed as 0). The 400 sits on a new
		// row tied to order 60220.
		assertEquals("60231:600:0, 60232:300:0, 60233:50:60220, " + newRow + ":400:60220", receipt());
		// Both contract figures, prereceiptallamount and receiptallamount, go up by the 400
		// matched.
		assertEquals("400:400", contract());

		SalOrderArBackWriteOffPlugin back = new SalOrderArBackWriteOffPlugin();
		back.check(records(60240L));
		back.beforeWfRecordDelete(records(60240L));
		execute(back.buildBackSql(records(60240L)));
		// The reverse gives the 400 back to row 60231 (600 + 400 = 1000), and the split row no
		// longer appears.
		assertEquals("60231:1000:0, 60232:300:0, 60233:50:60220", receipt());
		// The contract figures drop by the same 400, back to 0.
		assertEquals("0:0", contract());
	}

	@Test
	void refusedValidationsStopWithTheReceivablesMessage() {
		// Asking for 2000 from a 300 row is refused in batchCheck, before anything is written.
		assertEquals("Advance receipt PR-60230 row 2 has 300, less than the 2000 matched from it.",
				assertThrows(KDBizException.class, () -> new SalOrderArWriteOffPlugin().batchCheck(records(60250L))).getMessage());
		// The already-matched row is refused in afterWfRecordStrategy. Its message carries a
		// prefix in front of the receivables text.
		assertEquals("匹配失败：Advance receipt PR-60230 row 3 is already matched to order SO-60220.",
				assertThrows(KDBizException.class, () -> new SalOrderArWriteOffPlugin().afterWfRecordStrategy(records(60260L))).getMessage());
		// Row 60233 has settledamount 50, so the reverse check refuses to unmatch it.
		assertEquals("Advance receipt PR-60230 row 3 has 50 settled against order SO-60220; it cannot be unmatched.",
				assertThrows(KDBizException.class, () -> new SalOrderArBackWriteOffPlugin().check(records(60260L))).getMessage());
	}

	private static void execute(Map<String, Map<String, List<Object[]>>> sqls) {
		// Each route key becomes a DBRoute, and each statement runs once as a batch over its
		// parameter rows.
		sqls.forEach((route, byRoute) -> byRoute.forEach((sql, params) -> DB.executeBatch(new DBRoute(route), sql, params)));
	}

	private static String receipt() {
		StringBuilder rows = new StringBuilder();
		for (DynamicObject row : BusinessDataServiceHelper.loadSingle(60230L, "ar_prerecbill").getDynamicObjectCollection("entry")) {
			// Amounts lose trailing zeros so they compare as "600". Rows with no linked order
			// print 0, as the expected strings show.
			rows.append(rows.length() == 0 ? "" : ", ").append(row.getPkValue()).append(':').append(row.getBigDecimal("amount").stripTrailingZeros().toPlainString())
					.append(':').append(row.getLong("corebillid"));
		}
		return rows.toString();
	}

	private static String contract() {
		DynamicObject contract = BusinessDataServiceHelper.loadSingle(60210L, "conm_salcontract");
		return contract.getBigDecimal("prereceiptallamount").stripTrailingZeros().toPlainString() + ":"
				+ contract.getBigDecimal("receiptallamount").stripTrailingZeros().toPlainString();
	}
}
