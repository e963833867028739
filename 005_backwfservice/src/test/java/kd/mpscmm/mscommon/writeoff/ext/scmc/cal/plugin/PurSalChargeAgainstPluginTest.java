package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;

/**
 * Charging off a purchase verify record: the charge-off copy gets the charge-off date, payables verifies the blue
 * payable against its red copy, and the reverse write-off plug-in service replays cost accounting's charge-off of the
 * record's ledger row with the latest charge-off date.
 */
class PurSalChargeAgainstPluginTest {

	@Test
	void chargeOffStampsTheDateVerifiesRedAgainstBlueAndChargesOffCosting() throws Exception {
		Launcher.load(JSON.parseObject("{'bos_entityobject': [{'id': 'ap_finapbill', 'number': 'ap_finapbill'}, {'id': 'im_purinbill', 'number': 'im_purinbill'}],"
				+ "'ap_finapbill': [{'id': 60402, 'billno': 'AP-60402', 'pricetaxtotal': 500, 'unverifyamount': 500, 'verifyamount': 0},"
				+ "{'id': 60403, 'billno': 'AP-60403', 'pricetaxtotal': -500, 'unverifyamount': -500, 'verifyamount': 0}],"
				+ "'ap_verifyrecord': [{'id': 60410, 'billno': 'PI-60401', 'billtype': 'im_purinbill', 'billid': 60401, 'verifybaseqty': 5,"
				+ "'entry': [{'e_billtype': 'ap_finapbill', 'e_billid': 60402, 'e_billno': 'AP-60402', 'e_verifybaseqty': 5}]}],"
				+ "'cal_costrecord': [{'id': 60420, 'verifyentity': 'ap_verifyrecord', 'verifyrecordid': 60410,"
				+ "'billentry': [{'bizentityobject': 'im_purinbill', 'bizbillid': 60401, 'bizbillno': 'PI-60401'}]}],"
				+ "'sbs_intersystemcallconf': [{'id': 60430, 'number': 'KC0001', 'enable': true}]}"));
		Date caDate = new SimpleDateFormat("yyyy-MM-dd").parse("2024-05-20");
		BackWfParam param = new BackWfParam();
		param.setBillNumber("ap_verifyrecord");
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("caDate", caDate);
		paramMap.put("caBillType", "ap_finapbill");
		paramMap.put("caType", "ca_fi");
		paramMap.put("caBillIdMapping", Map.of(60402L, 60403L));
		paramMap.put("remark", "returned");
		param.setParamMap(paramMap);

		List<DynamicObject> copies = ChargeAganistRecordStrategy.mainAssRecordCaDeal(param,
				List.of(BusinessDataServiceHelper.loadSingle(60410L, "ap_verifyrecord")), WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST);

		DynamicObject copy = BusinessDataServiceHelper.loadSingle(copies.get(0).getPkValue(), "ap_verifyrecord");
		assertEquals(caDate, copy.getDate("verifydate"));
		assertEquals("0:500:verified 0:-500:verified", payable(60402L) + " " + payable(60403L));
		DynamicObject chargeOff = BusinessDataServiceHelper.load("cal_costrecord", "id", new QFilter[] { new QFilter("srccostrecordid", "=", 60420L) })[0];
		assertEquals("60410:true:returned", chargeOff.getLong("verifyrecordid") + ":" + chargeOff.getBoolean("chargeoff") + ":" + chargeOff.getString("remark"));
		assertEquals(caDate, chargeOff.getDate("verifydate"));
	}

	private static String payable(long id) {
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, "ap_finapbill");
		return bill.getBigDecimal("unverifyamount").stripTrailingZeros().toPlainString() + ":"
				+ bill.getBigDecimal("verifyamount").stripTrailingZeros().toPlainString() + ":" + bill.getString("verifystatus");
	}
}
