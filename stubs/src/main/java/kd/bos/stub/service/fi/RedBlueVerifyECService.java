// Stand-in for the host platform: the work of the payables and receivables applications' red-blue verify services
// (kdtx): each original (blue) bill is verified against the red bill that charged it off.
package kd.bos.stub.service.fi;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public abstract class RedBlueVerifyECService extends BaseECService {

	/**
	 * The parameter holds "verifymap": {billentitykey: the bills' entity, mains: blue bill ids, assts: red bill ids,
	 * pairwise}. Each pair verifies the smaller of the two unverified amounts: it leaves the unverified amount and
	 * goes into the verified amount of both bills, each with its own sign; a bill with nothing left unverified is
	 * "verified", else "partverified".
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected DtxResponse doExecute(Object param, Object context) {
		Map<String, Object> verifyMap = (Map<String, Object>) ((Map<String, Object>) param).get("verifymap");
		String entity = (String) verifyMap.get("billentitykey");
		List<Object> mains = (List<Object>) verifyMap.get("mains");
		List<Object> assts = (List<Object>) verifyMap.get("assts");
		for (int i = 0; mains != null && i < mains.size(); i++) {
			DynamicObject blue = BusinessDataServiceHelper.loadSingle(mains.get(i), entity);
			DynamicObject red = BusinessDataServiceHelper.loadSingle(assts.get(i), entity);
			if (blue == null || red == null) {
				throw new IllegalStateException("No " + entity + " " + (blue == null ? mains.get(i) : assts.get(i)) + " to verify");
			}
			BigDecimal amount = blue.getBigDecimal("unverifyamount").abs().min(red.getBigDecimal("unverifyamount").abs());
			verify(blue, amount);
			verify(red, amount);
			SaveServiceHelper.save(new DynamicObject[] { blue, red });
		}
		return null;
	}

	private static void verify(DynamicObject bill, BigDecimal amount) {
		BigDecimal unverified = bill.getBigDecimal("unverifyamount");
		BigDecimal signed = unverified.signum() < 0 ? amount.negate() : amount;
		bill.set("unverifyamount", unverified.subtract(signed));
		bill.set("verifyamount", bill.getBigDecimal("verifyamount") == null ? signed : bill.getBigDecimal("verifyamount").add(signed));
		bill.set("verifystatus", bill.getBigDecimal("unverifyamount").signum() == 0 ? "verified" : "partverified");
	}
}
