/*
 * Drives ArOriginalUnWFRecordWriteOffPlugin against seeded receivable bills, original bills and
 * write-off records, then reads the bills back to check the outcome. The first test shows that
 * check refuses vouchered and charged-off records. It also shows that beforeWfRecordDelete removes
 * only the invoice numbers and codes that no other record still holds. Finally it runs the
 * buildBackSql batches and checks that they restore invoiced and pushed quantities and amounts.
 * The second test covers a code shared by two invoice numbers and a bill line that stores no code.
 */
package kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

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
 * Un-write-off of receivable invoicing / original bill records, through the hooks the un-write-off engine
 * calls: check, beforeWfRecordDelete and buildBackSql (its SQL run as the engine runs it).
 */
class ArOriginalUnWFRecordWriteOffPluginTest {

	private static final String LINE = "'billid': 70001, 'billentryid': 70011, 'assbillid': 70101, 'assbillentryid': 70111";

	/**
	 * Loads the record with only the "id" selector and takes the first match; an id with no record
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static DynamicObject record(long id) {
		return BusinessDataServiceHelper.load("ar_originalwfrecord", "id", new QFilter("id", "=", id).toArray())[0];
	}

	/**
	 * A field that starts with "/" is read from the first row of the named entry collection; any
	 * other field is read from the bill header. BigDecimals have their trailing zeros stripped, so
	 * a stored 339.00 prints as "339". Values are joined by spaces and the result is trimmed.
	 */
	private static String values(String entity, long id, String entry, String... fields) {
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, entity);
		StringBuilder text = new StringBuilder();
		for (String field : fields) {
			Object v = field.startsWith("/") ? bill.getDynamicObjectCollection(entry).get(0).get(field.substring(1)) : bill.get(field);
			text.append(v instanceof java.math.BigDecimal ? ((java.math.BigDecimal) v).stripTrailingZeros().toPlainString() : v).append(' ');
		}
		return text.toString().trim();
	}

	@Test
	void refusesVoucheredOrChargedOffRecordsElseRestoresInvoiceNumbersAndAmounts() {
		// Bill 70001 is fully invoiced at 565 for 5 units. Record 70201 reverses 2 units worth 226
		// (200 amount plus 26 tax) for invoice B / code Y. Record 70202 still holds A / X. Record
		// 70203 is vouchered, record 70204 is charged off, and record 70205 carries
		// backWriteDetailList in its tag.
		Launcher.load(JSON.parseObject("{'ar_finarbill': [{'id': 70001, 'invoiceno': 'A, B', 'invoicecode': 'X, Y', 'invoicedamt': 565, 'uninvoicedamt': 0,"
				+ " 'issueinvrecamt': 565, 'entry': [{'id': 70011, 'e_invoiceno': 'A, B', 'e_invoicecode': 'X, Y', 'e_invoicedqty': 5, 'e_uninvoicedqty': 0,"
				+ " 'e_invoicedamt': 565, 'e_uninvoicedamt': 0, 'e_issueinvqty': 5, 'e_issueinvamt': 500, 'e_issueinvtax': 65, 'e_issueinvrecamt': 565}]}],"
				+ "'sim_original_bill': [{'id': 70101, 'pushamount': 565, 'unpushamount': 0, 'items': [{'id': 70111, 'pushnum': 5, 'unpushnum': 0, 'pushamt': 565, 'unpushamt': 0}]}],"
				+ "'ar_originalwfrecord': ["
				+ "{'id': 70201, 'writeofftypeid': 1678144407779420160, 'entry': [{" + LINE + ", 'assinvoiceno': 'B', 'assinvoicecode': 'Y', 'verifyqty': 2,"
				+ "  'verifypricetax': 226, 'assverifyqty': 2, 'assverifyamt': 200, 'assverifytax': 26, 'assverifypricetax': 226}]},"
				+ "{'id': 70202, 'writeofftypeid': 1678144407779420160, 'entry': [{" + LINE + ", 'assinvoiceno': 'A', 'assinvoicecode': 'X'}]},"
				+ "{'id': 70203, 'writeofftypeid': 1678144407779420160, 'isvoucher': true},"
				+ "{'id': 70204, 'writeofftypeid': 1678144407779420160, 'entry': [{" + LINE + ", 'e_hadwrittenoff': true}]},"
				+ "{'id': 70205, 'writeofftypeid': 1678144407779420160, 'entry': [{" + LINE + ", 'asswfinfo_tag': '{\"backWriteDetailList\": [{\"value\": \"1\"}]}'}]}]}"));
		ArOriginalUnWFRecordWriteOffPlugin plugin = new ArOriginalUnWFRecordWriteOffPlugin();

		// check raises KDBizException with a message naming the cause: the voucher in this case
		// and the charge-off in the next.
		assertEquals("对应的应收开票核销记录已经生成凭证，不允许反审核。", assertThrows(KDBizException.class, () -> plugin.check(record(70203))).getMessage());
		assertEquals("对应的应收开票核销记录已被冲销，不允许反审核。", assertThrows(KDBizException.class, () -> plugin.check(record(70204))).getMessage());
		assertTrue(plugin.check(record(70201)));
		// a record whose invoice numbers were written back by a later step builds no SQL
		assertEquals(Map.of(), plugin.buildBackSql(List.of(record(70205))));

		// B goes, A stays: record 70202 still holds it
		plugin.beforeWfRecordDelete(List.of(record(70201)));
		// Field order is entry number, entry code, header number, header code; B and Y are gone
		// from both levels.
		assertEquals("A X A X", values("ar_finarbill", 70001, "entry", "/e_invoiceno", "/e_invoicecode", "invoiceno", "invoicecode"));

		// Each route's SQL is run as a batch with its parameter rows, which is how the engine
		// applies buildBackSql.
		plugin.buildBackSql(List.of(record(70201))).forEach((route, sqls) -> sqls.forEach((sql, params) -> DB.executeBatch(new DBRoute(route), sql, params)));
		// 565 − 226 = 339 invoiced and 0 + 226 = 226 uninvoiced. Quantity goes 5 − 2 = 3 invoiced
		// and 0 + 2 = 2 uninvoiced. The issued figures become 3 units, 500 − 200 = 300 amount, 65
		// − 26 = 39 tax and 565 − 226 = 339 in total.
		assertEquals("339 226 3 2 339 226 3 300 39 339 339",
				values("ar_finarbill", 70001, "entry", "invoicedamt", "uninvoicedamt", "/e_invoicedqty", "/e_uninvoicedqty", "/e_invoicedamt",
						"/e_uninvoicedamt", "/e_issueinvqty", "/e_issueinvamt", "/e_issueinvtax", "/e_issueinvrecamt", "issueinvrecamt"));
		// On the original bill, pushed falls to 565 − 226 = 339 and unpushed rises to 226, with
		// quantities 3 and 2.
		assertEquals("339 226 3 2 339 226", values("sim_original_bill", 70101, "items", "pushamount", "unpushamount", "/pushnum", "/unpushnum", "/pushamt", "/unpushamt"));
	}

	@Test
	void invoicesSharingOneCodeOrWithoutCodesLoseTheirNumber() {
		// Bill 70002 holds numbers C and D under the single code Z, and bill 70003 holds number E
		// with an empty code. The record for E names code W, which the bill does not store.
		Launcher.load(JSON.parseObject("{'ar_finarbill': [{'id': 70002, 'invoiceno': 'C, D', 'invoicecode': 'Z', 'entry': [{'id': 70021, 'e_invoiceno': 'C, D', 'e_invoicecode': 'Z'}]},"
				+ " {'id': 70003, 'invoiceno': 'E', 'invoicecode': '', 'entry': [{'id': 70031, 'e_invoiceno': 'E', 'e_invoicecode': ''}]}],"
				+ "'ar_originalwfrecord': [{'id': 70211, 'writeofftypeid': 1678144407779420160, 'entry': [{'billid': 70002, 'billentryid': 70021, 'assinvoiceno': 'D', 'assinvoicecode': 'Z'}]},"
				+ "{'id': 70212, 'writeofftypeid': 1678144407779420160, 'entry': [{'billid': 70002, 'billentryid': 70021, 'assinvoiceno': 'C', 'assinvoicecode': 'Z'}]},"
				+ "{'id': 70213, 'writeofftypeid': 1678144407779420160, 'entry': [{'billid': 70003, 'billentryid': 70031, 'assinvoiceno': 'E', 'assinvoicecode': 'W'}]}]}"));
		ArOriginalUnWFRecordWriteOffPlugin plugin = new ArOriginalUnWFRecordWriteOffPlugin();

		// D goes, its code Z stays: C of record 70212 still has it
		plugin.beforeWfRecordDelete(List.of(record(70211)));
		// D is removed, but Z stays because record 70212 still links C to it.
		assertEquals("C Z C Z", values("ar_finarbill", 70002, "entry", "/e_invoiceno", "/e_invoicecode", "invoiceno", "invoicecode"));
		// a line with no code stored loses its number
		plugin.beforeWfRecordDelete(List.of(record(70213)));
		// Number E is removed and no code is left, so all four fields are empty and the trimmed
		// text is empty.
		assertEquals("", values("ar_finarbill", 70003, "entry", "/e_invoiceno", "/e_invoicecode", "invoiceno", "invoicecode"));
	}
}
