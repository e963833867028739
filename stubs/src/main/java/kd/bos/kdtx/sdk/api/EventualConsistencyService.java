// Stand-in for the host platform: an eventual-consistency (kdtx) service. ECServiceInvoker creates it by the name
// its part registers and runs execute (after the caller's transaction commits, when called inside one).
package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class EventualConsistencyService {
	/**
	 * @param param the caller's parameter
	 * @param context the business key of the call
	 */
	public abstract DtxResponse execute(Object param, Object context) throws Exception;
}
