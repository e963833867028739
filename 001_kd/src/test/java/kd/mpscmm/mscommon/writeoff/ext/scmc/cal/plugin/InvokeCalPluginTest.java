/*
 * Calls the cost-accounting plug-ins one after another on a seeded purchase verification record
 * and checks the cost record they leave. It then marks that cost record as calculated through SQL
 * and checks that both the check plug-in and the delete step refuse with the same message. A sales
 * record that already has a calculated cost record is refused by the sales delete step.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Launcher;

/**
 * Cost accounting is told of purchase write-off records once they are made, and is asked before they are reversed:
 * once it has calculated the cost of a bill of a record, the check and the delete step refuse with its message. The
 * hooks get the saved records, as the engine hands them.
 */
class InvokeCalPluginTest {

	@Test
	void costAccountingTakesRecordsInAndRefusesToReverseCalculatedOnes() {
		// Purchase record 60310 has head bill PI-60301 and entry bill AP-60302 and has no cost
		// record yet. Sales record 60320 already has cost record 60330, which is calculated.
		Launcher.load(JSON.parseObject("{'bos_entityobject': [{'id': 'im_purinbill', 'number': 'im_purinbill'}, {'id': 'ap_finapbill', 'number': 'ap_finapbill'},"
				+ "{'id': 'im_saloutbill', 'number': 'im_saloutbill'}],"
				+ "'ap_verifyrecord': [{'id': 60310, 'billtype': 'im_purinbill', 'billid': 60301, 'billno': 'PI-60301',"
				+ "'entry': [{'e_billtype': 'ap_finapbill', 'e_billid': 60302, 'e_billno': 'AP-60302'}]}],"
				+ "'cal_salwfrecord': [{'id': 60320, 'billtype': 'im_saloutbill', 'billid': 60321, 'billno': 'SO-60321'}],"
				+ "'cal_costrecord': [{'id': 60330, 'verifyentity': 'cal_salwfrecord', 'verifyrecordid': 60320, 'calculated': true,"
				+ "'billentry': [{'bizentityobject': 'im_saloutbill', 'bizbillid': 60321, 'bizbillno': 'SO-60321'}]}]}"));
		List<DynamicObject> purRecords = List.of(BusinessDataServiceHelper.loadSingle(60310L, "ap_verifyrecord"));

		// Creates the cost record for 60310, with action PURWRITEOFF and one bill line each for
		// the head bill and the entry bill.
		new PurWriteOffInvokeCalPlugin().afterWfRecordStrategy(purRecords);
		DynamicObject ledger = BusinessDataServiceHelper.load("cal_costrecord", "id", new QFilter[] { new QFilter("verifyrecordid", "=", 60310L) })[0];
		assertEquals("PURWRITEOFF:ap_verifyrecord:[im_purinbill 60301, ap_finapbill 60302]", ledger.getString("action") + ":" + ledger.getString("verifyentity")
				+ ":" + ledger.getDynamicObjectCollection("billentry").stream().map(b -> b.getString("bizentityobject") + " " + b.getLong("bizbillid")).toList());
		// The new cost record is not calculated yet, so neither step throws here.
		new PurUnWriteOffInvokeCalCheckPlugin().check(purRecords);
		new PurUnWriteOffInvokeCalPlugin().beforeWfRecordDelete(purRecords);

		// Marks the cost record as calculated directly in the table, on the fi route.
		DB.execute(new DBRoute("fi"), "update t_cal_costrecord set fcalculated = '1' where fverifyrecordid = ?", new Object[] { 60310L });
		String refused = "Cost accounting has calculated the cost of PI-60301, AP-60302; the write-off cannot be reversed.";
		// The message lists the numbers of both bills of the record.
		assertEquals(refused, assertThrows(KDBizException.class, () -> new PurUnWriteOffInvokeCalCheckPlugin().check(purRecords)).getMessage());
		// The delete step's message carries surrounding whitespace, so it is trimmed before
		// comparing.
		assertEquals(refused, assertThrows(KDBizException.class, () -> new PurUnWriteOffInvokeCalPlugin().beforeWfRecordDelete(purRecords))
				.getMessage().trim());
		List<DynamicObject> salRecords = List.of(BusinessDataServiceHelper.loadSingle(60320L, "cal_salwfrecord"));
		// The seeded sales cost record is already calculated, so the sales delete step refuses.
		assertThrows(KDBizException.class, () -> new SaleUnWriteOffInvokeCalPlugin().beforeWfRecordDelete(salRecords));
	}
}
