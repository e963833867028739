// Stand-in for the host platform: an eventual-consistency service whose work is doExecute. When it is also an
// IdempotentService, a call whose key already succeeded is not run again.
package kd.bos.kdtx.sdk.ext.provider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;

public abstract class BaseECService extends EventualConsistencyService {
	/** The keys of done calls, with the time their record expires. */
	private static final Map<String, Long> DONE = new ConcurrentHashMap<>();

	@Override
	public DtxResponse execute(Object param, Object context) throws Exception {
		IdempotentProperties properties = null;
		if (this instanceof IdempotentService) {
			properties = ((IdempotentService) this).getIdempotentProperties(param, context);
			Long expires = properties == null || properties.getKey() == null ? null : DONE.get(properties.getKey());
			if (expires != null && expires > System.currentTimeMillis()) {
				return null;
			}
		}
		DtxResponse response = doExecute(param, context);
		if (properties != null && properties.getKey() != null) {
			DONE.put(properties.getKey(), properties.getAlivedTime() > 0 ? System.currentTimeMillis() + properties.getAlivedTime() : Long.MAX_VALUE);
		}
		return response;
	}

	protected abstract DtxResponse doExecute(Object param, Object context) throws Exception;
}
