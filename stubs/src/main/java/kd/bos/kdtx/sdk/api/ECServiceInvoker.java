// Stand-in for the host platform: runs an eventual-consistency (kdtx) service in-process. Called inside a transaction,
// the service runs after the caller's work, when that transaction commits (not at all when it rolls back), and its
// failure is only logged (the service reports it itself); called outside one, it runs at once and a failure is thrown
// back to the caller. The service is found by its name in the kdtx/services.properties files (name = class) that the
// parts holding services ship.
package kd.bos.kdtx.sdk.api;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.tx.TX;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ECServiceInvoker {
	private static final Log LOG = LogFactory.getLog(ECServiceInvoker.class);
	private static final Map<String, Integer> RUNNING = new ConcurrentHashMap<>();
	private static Properties registered;

	/**
	 * @param sceneCode scene of the call, e.g. msmod_writeoff
	 * @param subSceneCode sub-scene, e.g. msmod_wf_record
	 * @param serviceName the registered name of the service
	 * @param businessKeys the keys the call works on, unfinished while it runs
	 * @param businessKey the key handed to the service as its context
	 * @param param the service's parameter
	 */
	public static DtxResponse invoke(String sceneCode, String subSceneCode, String serviceName, List<String> businessKeys,
			String businessKey, Object param) {
		String className = services().getProperty(serviceName);
		if (className == null) {
			throw new KDException(new ErrorCode("kdtx.noservice", "No eventual-consistency service " + serviceName
					+ " is registered (scene " + sceneCode + "/" + subSceneCode + ")"));
		}
		if (TX.inTX()) {
			TX.addCommitListener(() -> {
				try {
					run(sceneCode, subSceneCode, serviceName, className, businessKeys, businessKey, param);
				} catch (RuntimeException e) {
					LOG.error("kdtx " + sceneCode + "/" + subSceneCode + " " + serviceName + " failed", e);
				}
			});
			return null;
		}
		return run(sceneCode, subSceneCode, serviceName, className, businessKeys, businessKey, param);
	}

	private static DtxResponse run(String sceneCode, String subSceneCode, String serviceName, String className, List<String> businessKeys,
			String businessKey, Object param) {
		List<String> keys = businessKeys == null ? Collections.emptyList() : businessKeys;
		keys.forEach(key -> RUNNING.merge(key, 1, Integer::sum));
		try {
			EventualConsistencyService service = (EventualConsistencyService) Class.forName(className).getDeclaredConstructor().newInstance();
			LOG.info("kdtx " + sceneCode + "/" + subSceneCode + " runs " + serviceName);
			return service.execute(param, businessKey);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new KDException(e, new ErrorCode("kdtx.fail", serviceName + " failed: " + e.getMessage()));
		} finally {
			keys.forEach(key -> RUNNING.computeIfPresent(key, (k, n) -> n == 1 ? null : n - 1));
		}
	}

	/** True while a call carrying the business key runs. */
	public static boolean isRunning(String businessKey) {
		return RUNNING.containsKey(businessKey);
	}

	private static synchronized Properties services() {
		if (registered == null) {
			Properties all = new Properties();
			try {
				for (URL url : Collections.list(ECServiceInvoker.class.getClassLoader().getResources("kdtx/services.properties"))) {
					try (InputStream in = url.openStream()) {
						all.load(in);
					}
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			registered = all;
		}
		return registered;
	}
}
