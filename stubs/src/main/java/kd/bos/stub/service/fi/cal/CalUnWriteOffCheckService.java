// Stand-in for the host platform: a small working replacement for the cost-accounting application's reverse
// write-off check, called by name through DispatchServiceHelper ("fi", "cal", "CalUnWriteOffCheckService").
package kd.bos.stub.service.fi.cal;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

public class CalUnWriteOffCheckService {

	/** Throws, with one line per record, when a record has a bill whose cost is already calculated. */
	public void doCheck(DynamicObject[] records, String action) {
		Map<Object, Object> refusals = CostLedger.refusals(records);
		if (!refusals.isEmpty()) {
			StringBuilder message = new StringBuilder();
			refusals.values().forEach(m -> message.append(m).append("\r\n"));
			throw new KDBizException(message.toString().trim());
		}
	}
}
