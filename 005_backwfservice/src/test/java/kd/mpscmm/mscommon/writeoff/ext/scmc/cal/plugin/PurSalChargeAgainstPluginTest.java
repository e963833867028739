/*
 * Charges purchase verify records off instead of deleting them. The first test calls
 * ChargeAganistRecordStrategy.mainAssRecordCaDeal directly, and the second starts
 * FlowBackWriteOffEngine on an inbound for unaudit. Both pass a map with caDate, caType,
 * caBillType and caBillIdMapping, which maps the blue payable id to the red one. Both then check
 * the stored copy, both payables through payable, and the cal_costrecord whose srccostrecordid is
 * the original cost record.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Launcher;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfParam;
import kd.mpscmm.mscommon.writeoff.business.engine.core.ca.ChargeAganistRecordStrategy;
import kd.mpscmm.mscommon.writeoff.business.engine.unwf.FlowBackWriteOffEngine;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;

/**
 * Charging off a purchase verify record: the charge-off copy gets the charge-off date, payables verifies the blue
 * payable against its red copy, and the reverse write-off plug-in service replays cost accounting's charge-off of the
 * record's ledger row with the latest charge-off date.
 */
class PurSalChargeAgainstPluginTest {

	@Test
	void chargeOffStampsTheDateVerifiesRedAgainstBlueAndChargesOffCosting() throws Exception {
		// Fixture: blue payable 60402 (500) and red 60403 (-500) are both fully unverified; verify
		// record 60410 matches inbound 60401 against 60402 for 5, and cost record 60420 belongs to
		// 60410.
		Launcher.load(JSON.parseObject("{'bos_entityobject': [{'id': 'ap_finapbill', 'number': 'ap_finapbill'}, {'id': 'im_purinbill', 'number': 'im_purinbill'}],"
				+ "'ap_finapbill': [{'id': 60402, 'billno': 'AP-60402', 'pricetaxtotal': 500, 'unverifyamount': 500, 'verifyamount': 0},"
				+ "{'id': 60403, 'billno': 'AP-60403', 'pricetaxtotal': -500, 'unverifyamount': -500, 'verifyamount': 0}],"
				+ "'ap_verifyrecord': [{'id': 60410, 'billno': 'PI-60401', 'billtype': 'im_purinbill', 'billid': 60401, 'verifybaseqty': 5,"
				+ "'entry': [{'e_billtype': 'ap_finapbill', 'e_billid': 60402, 'e_billno': 'AP-60402', 'e_verifybaseqty': 5}]}],"
				+ "'cal_costrecord': [{'id': 60420, 'verifyentity': 'ap_verifyrecord', 'verifyrecordid': 60410,"
				+ "'billentry': [{'bizentityobject': 'im_purinbill', 'bizbillid': 60401, 'bizbillno': 'PI-60401'}]}],"
				+ "'sbs_intersystemcallconf': [{'id': 60430, 'number': 'KC0001', 'enable': true}]}"));
		// The date is parsed in the default time zone; the assertions compare Date values, so only
		// the instant has to match.
		Date caDate = new SimpleDateFormat("yyyy-MM-dd").parse("2024-05-20");
		BackWfParam param = new BackWfParam();
		param.setBillNumber("ap_verifyrecord");
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("caDate", caDate);
		paramMap.put("caBillType", "ap_finapbill");
		paramMap.put("caType", "ca_fi");
		// Keys and values are Long, so a lookup with an Integer id would not find 60402.
		paramMap.put("caBillIdMapping", Map.of(60402L, 60403L));
		// This remark is expected on the cost charge-off record checked below.
		paramMap.put("remark", "returned");
		param.setParamMap(paramMap);

		List<DynamicObject> copies = ChargeAganistRecordStrategy.mainAssRecordCaDeal(param,
				List.of(BusinessDataServiceHelper.loadSingle(60410L, "ap_verifyrecord")), WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST);

		// The copy is reloaded by id so the check reads what was stored, not the returned object.
		DynamicObject copy = BusinessDataServiceHelper.loadSingle(copies.get(0).getPkValue(), "ap_verifyrecord");
		assertEquals(caDate, copy.getDate("verifydate"));
		// Worked numbers: each payable is verified in full against the other, 500 and -500,
		// leaving 0 unverified on both; joining them into one string reports both in one failure.
		assertEquals("0:500:verified 0:-500:verified", payable(60402L) + " " + payable(60403L));
		DynamicObject chargeOff = BusinessDataServiceHelper.load("cal_costrecord", "id", new QFilter[] { new QFilter("srccostrecordid", "=", 60420L) })[0];
		// verifyrecordid stays 60410, the original record, not the copy.
		assertEquals("60410:true:returned", chargeOff.getLong("verifyrecordid") + ":" + chargeOff.getBoolean("chargeoff") + ":" + chargeOff.getString("remark"));
		assertEquals(caDate, chargeOff.getDate("verifydate"));
	}

	/**
	 * The other application's start: the un-write-off engine handed a charge-off map charges the records of the inbound
	 * off instead of deleting them, writes the inbound back, and the charge-off plug-in verifies and charges costing off.
	 */
	@Test
	void engineWithAChargeOffMapChargesTheRecordsOfTheBillOff() throws Exception {
		// The record's headwfinfo_tag holds its write-back under detail, setting fverifyqty of
		// entry 605011 to 5; the inbound starts with verifyqty 5.
		Launcher.load(JSON.parseObject("{'bos_entityobject': [{'id': 'ap_finapbill', 'number': 'ap_finapbill'}, {'id': 'im_purinbill', 'number': 'im_purinbill'},"
				+ " {'id': 'ap_verifyrecord', 'number': 'ap_verifyrecord'}], 'bos_billmainentity': [{'id': 'im_purinbill', 'number': 'im_purinbill'}],"
				+ "'msmod_wfbillalias': [{'id': 60511, 'number': 'PI', 'wfbill': 'im_purinbill'}],"
				+ "'msmod_writeofftype': [{'id': 1363765058710014976, 'name': 'Purchase', 'writeofftype': 'A', 'writeoffrecordbill': 'ap_verifyrecord',"
				+ " 'writeoffbillentry': [{'writeoffbilltype': 'im_purinbill', 'wfbillalias': 60511}]}],"
				+ "'msmod_schemeset': [{'id': 60512, 'enable': true, 'writeofftype': 1363765058710014976, 'msmod_scheme_bill': [{'writeoffbill': 60511, 'rewriteoffop': 'unaudit'}]}],"
				+ "'im_purinbill': [{'id': 60501, 'billno': 'PI-60501', 'billentry': [{'id': 605011, 'qty': 5, 'verifyqty': 5}]}],"
				+ "'ap_finapbill': [{'id': 60502, 'billno': 'AP-60502', 'pricetaxtotal': 500, 'unverifyamount': 500, 'verifyamount': 0},"
				+ "{'id': 60503, 'billno': 'AP-60503', 'pricetaxtotal': -500, 'unverifyamount': -500, 'verifyamount': 0}],"
				+ "'ap_verifyrecord': [{'id': 60510, 'billno': 'PI-60501', 'writeofftypeid': 1363765058710014976, 'billtype': 'im_purinbill', 'billid': 60501,"
				+ " 'billentryid': 605011, 'verifybaseqty': 5, 'headwfinfo_tag': '{\"detail\": {\"backWriteDetailList\": [{\"dbRoute\": \"scm\","
				+ " \"table\": \"t_im_purinbill_billentry\", \"field\": \"fverifyqty\", \"pkField\": \"fentryid\", \"pkValue\": 605011, \"value\": \"5\"}]}}',"
				+ " 'entry': [{'e_billtype': 'ap_finapbill', 'e_billid': 60502, 'e_billno': 'AP-60502', 'e_verifybaseqty': 5}]}],"
				+ "'cal_costrecord': [{'id': 60520, 'verifyentity': 'ap_verifyrecord', 'verifyrecordid': 60510,"
				+ " 'billentry': [{'bizentityobject': 'im_purinbill', 'bizbillid': 60501, 'bizbillno': 'PI-60501'}]}],"
				+ "'sbs_intersystemcallconf': [{'id': 60430, 'number': 'KC0001', 'enable': true}]}"));
		Date caDate = new SimpleDateFormat("yyyy-MM-dd").parse("2024-06-30");

		// Map.of rejects null keys and values, so a key cannot be passed as null instead of being
		// left out; unlike the first test, no remark is passed.
		new FlowBackWriteOffEngine(new DynamicObject[] { BusinessDataServiceHelper.loadSingle(60501L, "im_purinbill") }, "unaudit",
				Map.of("caDate", caDate, "caType", "ca_fi", "caBillType", "ap_finapbill", "caBillIdMapping", Map.of(60502L, 60503L))).start();

		// The original record is kept and marked on its entry instead of being deleted.
		assertTrue(BusinessDataServiceHelper.loadSingle(60510L, "ap_verifyrecord").getDynamicObjectCollection("entry").get(0).getBoolean("e_hadwrittenoff"));
		DynamicObject copy = BusinessDataServiceHelper.load("ap_verifyrecord", "id", new QFilter[] { new QFilter("billhead_lk.billhead_lk_sbillid", "=", 60510L) })[0];
		// Worked numbers: the copy's verifybaseqty is the negated 5; both sides format the date
		// with Date.toString, so equal text means the same instant.
		assertEquals("-5:" + caDate, copy.getBigDecimal("verifybaseqty").stripTrailingZeros().toPlainString() + ":" + copy.getDate("verifydate"));
		// Worked numbers: the 5 written back from the record, taken from the inbound's 5, leaves
		// 0.
		assertEquals(0, BusinessDataServiceHelper.loadSingle(60501L, "im_purinbill").getDynamicObjectCollection("billentry").get(0).getBigDecimal("verifyqty").signum());
		assertEquals("0:500:verified 0:-500:verified", payable(60502L) + " " + payable(60503L));
		assertTrue(BusinessDataServiceHelper.load("cal_costrecord", "chargeoff", new QFilter[] { new QFilter("srccostrecordid", "=", 60520L) })[0].getBoolean("chargeoff"));
	}

	/**
	 * stripTrailingZeros alone turns 500 into 5E+2; toPlainString makes it "500" again, and a
	 * stored 0.00 gives "0".
	 */
	private static String payable(long id) {
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, "ap_finapbill");
		return bill.getBigDecimal("unverifyamount").stripTrailingZeros().toPlainString() + ":"
				+ bill.getBigDecimal("verifyamount").stripTrailingZeros().toPlainString() + ":" + bill.getString("verifystatus");
	}
}
