/*
 * Seeds outsourced requisitions, each of which differs from the matching case in a single way. It
 * then builds two purchase-in groups and runs the match filter on both. The filter set on the
 * first group is queried against the requisitions to see which entry survives. The second group,
 * whose order line has no sub-materials, is marked as not matching.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Launcher;
import kd.sdk.mpscmm.mscommon.writeoff.params.ExtMatchInfo;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffGroupArgs;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * Outsourced purchase-in matched only to its supplier's audited requisitions of the order's sub-materials, with
 * quantity left, within the parameter's days before the month end. The match hook gets the groups as the matcher
 * hands them: the purchase-in rows, read as plain rows.
 */
class PurOmSupplierMatchPluginTest {

	@Test
	void requisitionsAreFilteredBySupplierSubMaterialsAndDayRange() {
		// The day-range parameter is 30. Against the purchase-in, which is booked mid-month,
		// requisition 60020 passes. Each other requisition fails one condition: 60022 is earlier
		// than 30 days before the month end, 60024 has another supplier, 60026 has status A, 60028
		// has no quantity left, 60030 has another material, and 60032 falls after the month end.
		Launcher.load(JSON.parseObject("{'bd_material': [{'id': 60001, 'number': 'SUB'}, {'id': 60002, 'number': 'OTHER'}],"
				+ "'im_invdbparam': [{'id': 60003, 'org': 0, 'key': 'supwfdayrange', 'value': '30'}],"
				+ "'sctm_scpo': [{'id': 60010, 'billentry': [{'id': 60011, 'billentry_sub': [{'id': 60012, 'submaterial': 60001}]}]},"
				+ "{'id': 60013, 'billentry': [{'id': 60014}]}],"
				+ "'im_osmaterialreqoutbill': ["
				+ req(60020, "C", 60091, "2024-03-10", 60001, 5) + "," + req(60022, "C", 60091, "2024-02-20", 60001, 5) + ","
				+ req(60024, "C", 60092, "2024-03-10", 60001, 5) + "," + req(60026, "A", 60091, "2024-03-10", 60001, 5) + ","
				+ req(60028, "C", 60091, "2024-03-10", 60001, 0) + "," + req(60030, "C", 60091, "2024-03-10", 60002, 5) + ","
				+ req(60032, "C", 60091, "2024-04-01", 60001, 5) + "],"
				+ "'im_purinbill': [{'id': 60040, 'supplier': 60091, 'bookdate': '2024-03-15', 'billentry': ["
				+ "{'id': 60041, 'entrysettleorg': 60090, 'mainbillid': 60010, 'mainbillentryid': 60011},"
				+ "{'id': 60042, 'entrysettleorg': 60090, 'mainbillid': 60013, 'mainbillentryid': 60014}]}]}"));
		WriteOffGroupArgs withSubMaterials = group(60041L);
		WriteOffGroupArgs noSubMaterials = group(60042L);

		new PurOmSupplierMatchPlugin().batchSetMatchFilter("im_purinbill", List.of(withSubMaterials, noSubMaterials));

		QFilter filter = withSubMaterials.getExtMatchInfos().get("im_osmaterialreqoutbill").getFilter();
		// 60021 is the entry of requisition 60020, since req gives each entry the id of its bill
		// plus one.
		assertEquals(List.of(60021L), QueryServiceHelper.query("im_osmaterialreqoutbill", "billentry.id as id", new QFilter[] { filter })
				.stream().map(r -> r.get("id")).toList());
		ExtMatchInfo none = noSubMaterials.getExtMatchInfos().get("im_osmaterialreqoutbill");
		assertTrue(none.isNotMatch());
	}

	/**
	 * Builds one requisition with settle org 60090 and a single entry, whose material and master
	 * material are the same id.
	 */
	private static String req(long id, String status, long supplier, String bookDate, long material, int unverified) {
		return "{'id': " + id + ", 'billstatus': '" + status + "', 'settleorg': 60090, 'supplier': " + supplier + ", 'bookdate': '" + bookDate
				+ "', 'billentry': [{'id': " + (id + 1) + ", 'material': " + material + ", 'materialmasterid': " + material
				+ ", 'osunverifyqty': " + unverified + "}]}";
	}

	/**
	 * Reads the purchase-in line as a flat query row, with the entry fields aliased to plain
	 * names, and puts it into a group.
	 */
	private static WriteOffGroupArgs group(long purInEntryId) {
		List<WriteOffObjectBase> objects = new ArrayList<>();
		for (DynamicObject row : QueryServiceHelper.query("im_purinbill", "id,supplier,bookdate,billentry.entrysettleorg as entrysettleorg,"
				+ "billentry.mainbillid as mainbillid,billentry.mainbillentryid as mainbillentryid",
				new QFilter[] { new QFilter("billentry.id", "=", purInEntryId) })) {
			WriteOffObjectBase object = new WriteOffObjectBase();
			object.setWriteOffObject(row);
			objects.add(object);
		}
		return new WriteOffGroupArgs(1, objects, new ArrayList<>());
	}
}
