// Stand-in for the host platform: a small working replacement for the cost-accounting application's check service,
// called by name through DispatchServiceHelper ("fi", "cal", "CalCheckService").
package kd.bos.stub.service.fi.cal;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CalCheckService {

	/**
	 * Whether write-off records may be reversed (PURUNWRITEOFF, SALEUNWRITEOFF): a message by record id for each
	 * record with a bill whose cost is already calculated; empty when all may be reversed.
	 */
	public Map<Object, Object> doService(String action, Object param, DynamicObject[] records) {
		return CostLedger.refusals(records);
	}
}
