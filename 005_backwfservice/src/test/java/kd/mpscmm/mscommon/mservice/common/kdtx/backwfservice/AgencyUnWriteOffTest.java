/*
 * Exercises the reverse of a consignment settlement listing. The test loads a sales order, its
 * sending outbound, a listing that settled 6 of the order row, a generated outbound and the
 * write-off record linking them, then unaudits the listing. When the order is short of the settled
 * quantity, the unaudit is refused and nothing moves. When the order holds enough, the unaudit
 * returns the quantity to the order and deletes both the generated outbound and the record.
 */
package kd.mpscmm.mscommon.mservice.common.kdtx.backwfservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Launcher;

/**
 * Reverse plug-ins of the consignment type (AgencyUnWFPlugin): the listing's unaudit refuses when the order no longer
 * holds the settled quantity; otherwise it gives the quantity back to the order and removes the generated outbound.
 */
class AgencyUnWriteOffTest {

	/** Listing 50431 settled 6 of order row 50402 (sent by outbound 50411) and generated outbound 50421. */
	static String data(int settled) {
		// The order row has qty 10, with the settled entrusted quantity and the remaining back
		// quantity summing to 10; for example, settled 6 gives remaining 4. The scheme and the
		// operation rule make unaudit of sm_salesagency the reverse write-off operation, and the
		// record's head tag lists outbound 50421 for deletion.
		return "{'bos_org': [{'id': 50001, 'number': 'O1'}], 'bd_measureunits': [{'id': 50400, 'number': 'pcs', 'precision': 2}],"
				+ "'bos_billtype': [{'id': 688857787480045568, 'number': 'send'}],"
				+ "'bos_entityobject': [{'id': 'msmod_updownwfrecordt_inh', 'number': 'msmod_updownwfrecordt_inh'},"
				+ " {'id': 'sm_salesagency', 'number': 'sm_salesagency'}, {'id': 'im_saloutbill', 'number': 'im_saloutbill'}],"
				+ "'bos_billmainentity': [{'id': 'sm_salesagency', 'number': 'sm_salesagency'}], 'msmod_wfbillalias': [{'id': 50403, 'wfbill': 'sm_salesagency'}],"
				+ "'msmod_writeofftype': [{'id': 1112085633012131840, 'name': 'Consignment', 'writeofftype': 'A', 'writeoffrecordbill': 'msmod_updownwfrecordt_inh',"
				+ " 'writeoffbillentry': [{'writeoffbilltype': 'sm_salesagency', 'wfbillalias': 50403}]}],"
				+ "'msmod_schemeset': [{'id': 50404, 'enable': true, 'writeofftype': 1112085633012131840, 'msmod_scheme_bill': [{'writeoffbill': 50403, 'rewriteoffop': 'unaudit'}]}],"
				+ "'bos_opbizruleset': [{'id': 50405, 'objecttype': 'sm_salesagency', 'opbizrule': 'BackWriteoffOp', 'operations': 'unaudit'}],"
				+ "'sm_salorder': [{'id': 50401, 'billentry': [{'id': 50402, 'unit': 50400, 'baseunit': 50400, 'qty': 10, 'baseqty': 10,"
				+ " 'remainbackqty': " + (10 - settled) + ", 'remainbasebackqty': " + (10 - settled) + ", 'entrustverifyqty': " + settled + ", 'entrustverifybaseqty': " + settled + "}]}],"
				+ "'im_saloutbill': [{'id': 50411, 'billtype': 688857787480045568, 'billstatus': 'C',"
				+ " 'billentry': [{'id': 50412, 'qty': 10, 'baseqty': 10, 'mainbillentity': 'sm_salorder', 'mainbillentryid': 50402}]},"
				+ " {'id': 50421, 'billno': 'SO-GEN', 'billstatus': 'C', 'billentry': [{'id': 50422, 'qty': 6, 'baseqty': 6}]}],"
				+ "'sm_salesagency': [{'id': 50431, 'billno': 'SA-1', 'org': 50001, 'billstatus': 'C', 'billentry': [{'id': 50432, 'baseqty': 6}]}],"
				+ "'msmod_updownwfrecordt_inh': [{'id': 50441, 'wfseq': 'WF50441', 'writeofftypeid': 1112085633012131840,"
				+ " 'headwfinfo_tag': '{\"autoList\":[{\"billId\":50421,\"billNo\":\"SO-GEN\",\"billType\":\"im_saloutbill\",\"delete\":true}]}',"
				+ " 'entry': [{'billtype': 'sm_salesagency', 'billid': 50431, 'billentryid': 50432, 'qty': 6},"
				+ " {'billtype': 'im_saloutbill', 'billid': 50411, 'billentryid': 50412, 'qty': 6}]}]}";
	}

	/**
	 * Goes through the operation entry point, so the BackWriteoffOp rule bound to unaudit in the
	 * data takes part.
	 */
	static OperationResult unaudit() {
		return Launcher.operate(JSON.parseObject("{'entity': 'sm_salesagency', 'key': 'unaudit', 'ids': [50431]}"));
	}

	static DynamicObject orderRow() {
		return BusinessDataServiceHelper.loadSingle(50401L, "sm_salorder").getDynamicObjectCollection("billentry").get(0);
	}

	@Test
	void unAuditGivesTheSettledQuantityBackAndDeletesTheGeneratedOutbound() {
		// With settled 5, the order holds less than the 6 the record gives back, so the check
		// refuses and the order keeps its 5.
		Launcher.load(JSON.parseObject(data(5)));
		OperationResult refused = unaudit();
		assertFalse(refused.isSuccess());
		assertEquals("反核销校验失败。", refused.getMessage());
		assertEquals(5, orderRow().getBigDecimal("entrustverifybaseqty").intValue());

		// Loading with settled 6 lets the same unaudit pass: 6 goes back, taking entrusted 6 to 0
		// and remaining 4 to 10.
		Launcher.load(JSON.parseObject(data(6)));
		OperationResult result = unaudit();
		assertTrue(result.isSuccess(), result.getMessage());
		assertEquals(0, orderRow().getBigDecimal("entrustverifybaseqty").signum());
		assertEquals(10, orderRow().getBigDecimal("remainbasebackqty").intValue());
		// Both the outbound named in the record's autoList and the record itself are gone
		// afterwards.
		assertNull(BusinessDataServiceHelper.loadSingle(50421L, "im_saloutbill"));
		assertNull(BusinessDataServiceHelper.loadSingle(50441L, FlowBackWriteOffTest.RECORD));
	}
}
