// Stand-in for the host platform: a small working replacement for the cost-accounting application's business
// service, called by name through DispatchServiceHelper ("fi", "cal", "CalBizService").
package kd.bos.stub.service.fi.cal;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CalBizService {

	/**
	 * Takes write-off records into costing: each record of the entity not yet in the ledger gets a ledger row
	 * (cal_costrecord) with the action and the bills the record covers.
	 *
	 * @param action e.g. PURWRITEOFF
	 * @param param not used by the callers (null)
	 * @param recordIds the write-off records
	 * @param entity their entity, e.g. ap_verifyrecord
	 */
	public void doService(String action, Object param, Collection<Long> recordIds, String entity) {
		for (DynamicObject record : BusinessDataServiceHelper.load(entity, "id",
				new QFilter[] { new QFilter("id", "in", recordIds) })) {
			if (QueryServiceHelper.exists(CostLedger.ENTITY, new QFilter[] { new QFilter("verifyrecordid", "=", record.getPkValue()),
					new QFilter("verifyentity", "=", entity) })) {
				continue;
			}
			DynamicObject row = BusinessDataServiceHelper.newDynamicObject(CostLedger.ENTITY);
			row.set("action", action);
			row.set("verifyentity", entity);
			row.set("verifyrecordid", record.getPkValue());
			DynamicObjectCollection bills = row.getDynamicObjectCollection("billentry");
			for (Object[] bill : CostLedger.bills(record)) {
				DynamicObject billRow = bills.addNew();
				billRow.set("bizentityobject", bill[0]);
				billRow.set("bizbillid", bill[1]);
				billRow.set("bizbillno", bill[2]);
			}
			SaveServiceHelper.save(new DynamicObject[] { row });
		}
	}
}
