// Stand-in for the host platform: a small working replacement for the cost-accounting application's charge-off
// service, called by name through DispatchServiceHelper ("fi", "cal", "CalChargeOffService").
package kd.bos.stub.service.fi.cal;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CalChargeOffService {

	/**
	 * Charges off the ledger rows of write-off records that were charged against: each gets a charge-off row with
	 * the same bills, the dates and the remark, unless it already has one.
	 *
	 * @return write-off record id -> id of its charge-off row
	 */
	public Map<Long, Long> chargeOffWriteRecord(Collection<Long> verifyRecordIds, Date bizDate, Date bookDate, Date verifyDate, String remark) {
		Map<Long, Long> chargeOffs = new LinkedHashMap<>();
		for (DynamicObject row : BusinessDataServiceHelper.load(CostLedger.ENTITY, "*", new QFilter[] {
				new QFilter("verifyrecordid", "in", verifyRecordIds), new QFilter("chargeoff", "=", false) })) {
			if (QueryServiceHelper.exists(CostLedger.ENTITY, new QFilter[] { new QFilter("srccostrecordid", "=", row.getPkValue()) })) {
				continue;
			}
			DynamicObject chargeOff = BusinessDataServiceHelper.newDynamicObject(CostLedger.ENTITY);
			chargeOff.set("action", row.getString("action"));
			chargeOff.set("verifyentity", row.getString("verifyentity"));
			chargeOff.set("verifyrecordid", row.getLong("verifyrecordid"));
			chargeOff.set("chargeoff", true);
			chargeOff.set("srccostrecordid", row.getPkValue());
			chargeOff.set("bizdate", bizDate);
			chargeOff.set("bookdate", bookDate);
			chargeOff.set("verifydate", verifyDate);
			chargeOff.set("remark", remark);
			DynamicObjectCollection bills = chargeOff.getDynamicObjectCollection("billentry");
			for (DynamicObject bill : row.getDynamicObjectCollection("billentry")) {
				DynamicObject copy = bills.addNew();
				copy.set("bizentityobject", bill.getString("bizentityobject"));
				copy.set("bizbillid", bill.getLong("bizbillid"));
				copy.set("bizbillno", bill.getString("bizbillno"));
			}
			SaveServiceHelper.save(new DynamicObject[] { chargeOff });
			chargeOffs.put(row.getLong("verifyrecordid"), (Long) chargeOff.getPkValue());
		}
		return chargeOffs;
	}
}
