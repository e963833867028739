// Stand-in for the host platform: the data of the cost-accounting application's replacement services: its ledger
// (cal_costrecord) of the write-off records taken into costing, with the bills each covers.
package kd.bos.stub.service.fi.cal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

final class CostLedger {
	static final String ENTITY = "cal_costrecord";

	private CostLedger() {
	}

	/** The bills a write-off record covers: main-assist records name one on the head and one per entry row (e_*), up-down records one per entry row. */
	static List<Object[]> bills(DynamicObject record) {
		List<Object[]> bills = new ArrayList<>();
		addBill(bills, record, "billtype", "billid", "billno");
		for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
			addBill(bills, row, "e_billtype", "e_billid", "e_billno");
			addBill(bills, row, "billtype", "billid", "billno");
		}
		return bills;
	}

	private static void addBill(List<Object[]> bills, DynamicObject obj, String typeKey, String idKey, String noKey) {
		if (!obj.containsProperty(idKey) || obj.getLong(idKey) == 0L) {
			return;
		}
		Object type = obj.containsProperty(typeKey) ? obj.get(typeKey) : null;
		String entity = type instanceof DynamicObject ? String.valueOf(((DynamicObject) type).getPkValue()) : (String) type;
		bills.add(new Object[] { entity, obj.getLong(idKey), obj.containsProperty(noKey) ? obj.getString(noKey) : null });
	}

	/**
	 * Why cost accounting refuses to reverse the records: a bill of the record is in a ledger row whose cost is
	 * already calculated. One message per refused record, by its id.
	 */
	static Map<Object, Object> refusals(DynamicObject[] records) {
		Map<Object, Object> messages = new LinkedHashMap<>();
		for (DynamicObject record : records) {
			List<String> calculated = new ArrayList<>();
			for (Object[] bill : bills(record)) {
				DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "billentry.bizbillno as billno",
						new QFilter[] { new QFilter("calculated", "=", true), new QFilter("chargeoff", "=", false),
								new QFilter("billentry.bizentityobject", "=", bill[0]), new QFilter("billentry.bizbillid", "=", bill[1]) });
				if (!rows.isEmpty() && !calculated.contains(rows.get(0).getString("billno"))) {
					calculated.add(rows.get(0).getString("billno"));
				}
			}
			if (!calculated.isEmpty()) {
				messages.put(record.getPkValue(), "Cost accounting has calculated the cost of " + String.join(", ", calculated)
						+ "; the write-off cannot be reversed.");
			}
		}
		return messages;
	}
}
