/*
 * Runs the mapping entity's disable, delete and enable operations on a fixed dataset. Each test
 * checks which ids succeed, the error messages, and the stored isenable flags. Settlement configs
 * exist for im_saloutbill and ar_finarbill, so enabled mappings from those bills to ism_billmapcfg
 * cannot all be removed. Mappings to msbd_quotamodel allow at most one enabled mapping per source
 * bill.
 */
package kd.mpscmm.mscommon.billfieldmap.oppo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Launcher;

/**
 * Disable, delete and enable of bill field mappings, as the entity's operations run them.
 */
class BillFieldMappingOpTest {

	@BeforeAll
	static void data() {
		// 611 and 612 are the two enabled settlement mappings from im_saloutbill, and 613 is the
		// only one from ar_finarbill. 621 is the enabled quota mapping from im_saloutbill and 622
		// a disabled twin. 623 and 624 are disabled quota mappings sharing one source.
		Launcher.load(JSON.parseObject("{'bos_billmainentity': [{'id': 'im_saloutbill', 'number': 'im_saloutbill'}, {'id': 'ar_finarbill', 'number': 'ar_finarbill'},"
				+ "  {'id': 'ism_billmapcfg', 'number': 'ism_billmapcfg'}, {'id': 'msbd_quotamodel', 'number': 'msbd_quotamodel'}],"
				+ "'ism_interorgsettlecfg': [{'id': 701, 'bill': 'im_saloutbill'}, {'id': 702, 'bill': 'ar_finarbill'}],"
				+ "'sbs_billfieldmapping': [{'id': 611, 'targetobj': 'ism_billmapcfg', 'sourcebill': 'im_saloutbill', 'isenable': true},"
				+ "  {'id': 612, 'targetobj': 'ism_billmapcfg', 'sourcebill': 'im_saloutbill', 'isenable': true},"
				+ "  {'id': 613, 'targetobj': 'ism_billmapcfg', 'sourcebill': 'ar_finarbill', 'isenable': true},"
				+ "  {'id': 614, 'targetobj': 'msbd_quotamodel', 'sourcebill': 'ar_finarbill', 'isenable': true},"
				+ "  {'id': 621, 'targetobj': 'msbd_quotamodel', 'sourcebill': 'im_saloutbill', 'isenable': true},"
				+ "  {'id': 622, 'targetobj': 'msbd_quotamodel', 'sourcebill': 'im_saloutbill'},"
				+ "  {'id': 623, 'targetobj': 'msbd_quotamodel', 'sourcebill': 'ism_billmapcfg'}, {'id': 624, 'targetobj': 'msbd_quotamodel', 'sourcebill': 'ism_billmapcfg'}]}"));
	}

	private static OperationResult operate(String key, String ids) {
		// ids goes into the JSON array unquoted, so pass comma-separated numbers such as "611,
		// 613".
		return Launcher.operate(JSON.parseObject("{'entity': 'sbs_billfieldmapping', 'key': '" + key + "', 'ids': [" + ids + "]}"));
	}

	private static boolean enabled(long id) {
		// Reads the stored flag again after the operation rather than trusting the operation
		// result.
		return BusinessDataServiceHelper.loadSingle(id, "sbs_billfieldmapping").getBoolean("isenable");
	}

	@Test
	void settlementSourcesKeepOneEnabledMapping() {
		// 611 can go because 612 stays enabled for im_saloutbill. 614 targets the quota model, so
		// it is not guarded. 613 is refused as the last enabled settlement mapping of
		// ar_finarbill.
		OperationResult disable = operate("disable", "611, 613, 614");
		assertEquals(List.of(611L, 614L), disable.getSuccessPkIds());
		assertEquals(List.of("禁用失败，“Receivable bill”有结算判定配置，要保留一条启用的结算单据映射配置。"),
				disable.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).toList());
		assertFalse(enabled(611));
		assertTrue(enabled(613));

		// With 611 disabled above, 612 is now the only enabled one for im_saloutbill. The delete
		// is refused and the row still exists.
		OperationResult delete = operate("delete", "612");
		assertEquals("删除失败，“Sales outbound”有结算判定配置，要保留一条启用的结算单据映射配置。", delete.getAllErrorInfo().get(0).getMessage());
		assertTrue(QueryServiceHelper.exists("sbs_billfieldmapping", new kd.bos.orm.query.QFilter("id", "=", 612L).toArray()));
	}

	@Test
	void aQuotaSourceHasOneEnabledMappingAtMost() {
		// 622 is refused because 621 is already enabled. 623 enables, and 624 is then refused as a
		// second enabled mapping from ism_billmapcfg, which gives two identical messages.
		OperationResult enable = operate("enable", "622, 623, 624");

		assertEquals(List.of(623L), enable.getSuccessPkIds());
		assertEquals(2, enable.getAllErrorInfo().stream().filter(i -> i.getMessage().equals("来源单据与配额基础模型的可用映射已存在，不允许启用。")).count());
		assertTrue(enabled(623));
		assertFalse(enabled(622));
	}
}
