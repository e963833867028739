/*
 * Exercises the consignment pieces directly, without running a write-off. AgencyRowSplitHandler is
 * given an in-memory listing queue and an unsaved generated sale-out bill, and the test checks how
 * the rows are split and priced. AgencyWFPlugin and ReturnAgencyWFPlugin build write-back SQL from
 * in-memory records. That SQL is executed batch by batch, and the order and send-bill lines are
 * then queried for their quantities.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.agency;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Json;
import kd.bos.stub.Launcher;
import kd.bos.stub.Meta;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.queue.WriteOffObjectQueue;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.plugin.AgencyWFPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.plugin.ReturnAgencyWFPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.AutoBill;
import kd.sdk.mpscmm.mscommon.writeoff.params.GeneratorBillWf;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * Consignment: the sales-out rows generated from a send bill are split to the listing rows they settle and priced
 * from the listing; the records write the settled and returned quantities back to the order and the send bill. The
 * hooks get what the strategy hands them: the listing queue, the generated bills, the saved records.
 */
class AgencyWriteOffTest {

	/**
	 * Loaded once for the whole class; only recordsWriteSettledAndReturnedQuantitiesBack writes to
	 * the seeded bills, and the split tests work on unsaved objects.
	 */
	@BeforeAll
	static void data() {
		// The order line is 10 boxes, which equals 100 pcs. Send bill 60120 ships that line with 5
		// boxes already settled, and return 60150 takes back −2 boxes of it. The listing rows are
		// 30 pcs at 339, 20 pcs at 200 and 3 pcs at 100; box precision is 2 and pcs precision is
		// 0.
		Launcher.load(JSON.parseObject("{'bos_entityobject': [{'id': 'sm_salesagency', 'number': 'sm_salesagency'}, {'id': 'im_saloutbill', 'number': 'im_saloutbill'}],"
				+ "'bos_billtype': [{'id': 688857787480045568, 'number': 'SEND'}, {'id': 1103399833190053888, 'number': 'RETURN'}],"
				+ "'bd_measureunits': [{'id': 60102, 'number': 'box', 'precision': 2}, {'id': 60103, 'number': 'pcs', 'precision': 0}],"
				+ "'sm_salorder': [{'id': 60110, 'billentry': [{'id': 60111, 'unit': 60102, 'baseunit': 60103, 'qty': 10, 'baseqty': 100,"
				+ "'remainbackqty': 10, 'remainbasebackqty': 100, 'entrustverifyqty': 0, 'entrustverifybaseqty': 0}]}],"
				+ "'im_saloutbill': [{'id': 60120, 'billtype': 688857787480045568, 'billentry': [{'id': 60121, 'unit': 60102, 'baseunit': 60103, 'qty': 10,"
				+ "'baseqty': 100, 'mainbillentity': 'sm_salorder', 'mainbillentryid': 60111, 'remainreturnqty': 0, 'remainreturnbaseqty': 0,"
				+ "'entrustunverifyqty': 0, 'entrustunverifybaseqty': 0, 'entrustverifyqty': 5, 'entrustverifybaseqty': 50}]},"
				+ "{'id': 60150, 'billtype': 1103399833190053888, 'billentry': [{'id': 60151, 'qty': -2, 'baseqty': -20, 'srcbillentity': 'im_saloutbill',"
				+ "'srcbillentryid': 60121, 'mainbillentity': 'sm_salorder', 'mainbillentryid': 60111}]}],"
				+ "'sm_salesagency': [{'id': 60130, 'istax': true, 'billentry': [{'id': 60131, 'baseqty': 30, 'amountandtax': 339.00},"
				+ "{'id': 60132, 'baseqty': 20, 'amountandtax': 200.00}, {'id': 60133, 'baseqty': 3, 'amountandtax': 100.00}]}]}"));
	}

	@Test
	void generatedRowsAreSplitToTheListingRowsAndPricedFromThem() {
		// A single generated row of 5 boxes (50 pcs) at 13% tax, which the listing below settles
		// as 30 + 20 pcs.
		DynamicObject generated = saleOut(60140, "{'id': 60141, 'qty': 5, 'baseqty': 50, 'taxrate': 13}");
		new AgencyRowSplitHandler(false).handle(null, listing(60131, 30, 60132, 20), generated(generated));

		List<DynamicObject> rows = generated.getDynamicObjectCollection("billentry");
		// 30 of 100 pcs gives 3 boxes and 20 pcs gives 2 boxes. The tax-included amounts are
		// copied from the listing rows. Amounts come out as 339 / 1.13 = 300.00 and 200 / 1.13 =
		// 176.99. Unit prices come out as 339 / 3 = 113 and 200 / 2 = 100.
		assertEquals(List.of("3.0000:30:339.00:300.00:113.000000", "2.0000:20:200.00:176.99:100.000000"),
				rows.stream().map(r -> r.getBigDecimal("qty").setScale(4) + ":" + r.getBigDecimal("baseqty") + ":" + r.getBigDecimal("amountandtax")
						+ ":" + r.getBigDecimal("amount") + ":" + r.getBigDecimal("priceandtax")).toList());
		// The first split row keeps the original row id, so the other rows are the added ones.
		assertEquals(60141L, rows.get(0).getPkValue());
	}

	@Test
	void theLastRowOfAFullyGeneratedListingTakesTheRoundingDifference() {
		// Three zero-tax rows of 1 pcs each; together they cover the whole 3 pcs of listing row
		// 60133.
		DynamicObject generated = saleOut(60160, "{'id': 60161, 'qty': 1, 'baseqty': 1, 'taxrate': 0}, {'id': 60162, 'qty': 1, 'baseqty': 1, 'taxrate': 0},"
				+ "{'id': 60163, 'qty': 1, 'baseqty': 1, 'taxrate': 0}");
		new AgencyRowSplitHandler(false).handle(null, listing(60133, 3), generated(generated));

		// 100 / 3 rounds to 33.33 for each row, and the last row takes 100 − 66.66 = 33.34, so the
		// total still matches the listing.
		assertEquals(List.of("33.33", "33.33", "33.34"), generated.getDynamicObjectCollection("billentry").stream()
				.map(r -> r.getBigDecimal("amountandtax").toPlainString()).toList());
	}

	@Test
	void recordsWriteSettledAndReturnedQuantitiesBack() {
		// Settling 50 pcs lowers the order's remaining quantity from 10 / 100 to 5 / 50 and raises
		// its entrusted-verified quantity from 0 to 5 / 50.
		execute(new AgencyWFPlugin().buildBackSql(List.of(record(60120, 60121, 50))));
		assertEquals("5:50:5:50", entry("sm_salorder", 60111, "remainbackqty", "remainbasebackqty", "entrustverifyqty", "entrustverifybaseqty"));

		// Returning 20 pcs moves 2 boxes back, giving 5 + 2 = 7 remaining and 5 − 2 = 3 verified
		// on the order. The send bill gets 2 returned and 2 unverified, and its verified quantity
		// falls from 5 to 3.
		execute(new ReturnAgencyWFPlugin().buildBackSql(List.of(record(60150, 60151, 20))));
		assertEquals("7:70:3:30", entry("sm_salorder", 60111, "remainbackqty", "remainbasebackqty", "entrustverifyqty", "entrustverifybaseqty"));
		assertEquals("2:20:2:20:3:30", entry("im_saloutbill", 60121, "remainreturnqty", "remainreturnbaseqty", "entrustunverifyqty",
				"entrustunverifybaseqty", "entrustverifyqty", "entrustverifybaseqty"));
	}

	/**
	 * Builds the bill from im_saloutbill metadata without saving it; handle only changes this
	 * object.
	 */
	private static DynamicObject saleOut(long id, String rows) {
		return Json.toObject(Meta.get("im_saloutbill"), JSON.parseObject("{'id': " + id + ", 'billentry': [" + rows + "]}"));
	}

	/**
	 * Wraps the bill in AutoBill inside a single GeneratorBillWf, the nesting that the handler's
	 * generated-bills argument takes.
	 */
	private static List<GeneratorBillWf> generated(DynamicObject bill) {
		AutoBill autoBill = new AutoBill();
		autoBill.setAutoBill(List.of(bill));
		GeneratorBillWf generateBill = new GeneratorBillWf();
		generateBill.add(autoBill);
		return List.of(generateBill);
	}

	/** The listing queue as the strategy picks it: each listing row with the quantity it settles now. */
	private static List<IWriteOffQueue> listing(long... entryQty) {
		// Every queued object shares this bill-config row, whose writeoffbilltype is the listing
		// entity.
		DynamicObject billConfig = BusinessDataServiceHelper.newDynamicObject("msmod_writeofftype").getDynamicObjectCollection("writeoffbillentry").addNew();
		billConfig.set("writeoffbilltype", BusinessDataServiceHelper.loadSingle("sm_salesagency", "bos_entityobject"));
		DynamicObject listing = BusinessDataServiceHelper.loadSingle(60130L, "sm_salesagency");
		List<WriteOffObjectBase> objects = new ArrayList<>();
		// entryQty is read as (entry id, quantity) pairs; an odd count makes entryQty[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < entryQty.length; i += 2) {
			for (DynamicObject row : listing.getDynamicObjectCollection("billentry")) {
				if (row.getPkValue().equals(entryQty[i])) {
					WriteOffObjectBase object = new WriteOffObjectBase();
					object.setWriteOffObject(row);
					object.setWfBillEntity(billConfig);
					object.setWriteOffNumber(BigDecimal.valueOf(entryQty[i + 1]));
					objects.add(object);
				}
			}
		}
		// The queue is built from the matched objects in the order the pairs were given.
		return List.of(new WriteOffObjectQueue(objects, null, null));
	}

	private static DynamicObject record(long outBillId, long outEntryId, int qty) {
		return Json.toObject(Meta.get("msmod_updownwfrecordtpl"), JSON.parseObject("{'entry': [{'billtype': 'sm_salesagency', 'billid': 60130, 'billentryid': 60131, 'qty': "
				+ qty + "}, {'billtype': 'im_saloutbill', 'billid': " + outBillId + ", 'billentryid': " + outEntryId + ", 'qty': " + qty + "}]}"));
	}

	private static void execute(Map<String, Map<String, List<Object[]>>> sqls) {
		sqls.forEach((route, byRoute) -> byRoute.forEach((sql, params) -> DB.executeBatch(new DBRoute(route), sql, params)));
	}

	/**
	 * Selects each field under the billentry prefix for the single matching entry row, then strips
	 * trailing zeros and joins the values with ":".
	 */
	private static String entry(String entity, long entryId, String... fields) {
		DynamicObject row = QueryServiceHelper.queryOne(entity, "billentry." + String.join(",billentry.", fields),
				new QFilter[] { new QFilter("billentry.id", "=", entryId) });
		List<String> values = new ArrayList<>();
		for (String field : fields) {
			values.add(row.getBigDecimal("billentry." + field).stripTrailingZeros().toPlainString());
		}
		return String.join(":", values);
	}
}
