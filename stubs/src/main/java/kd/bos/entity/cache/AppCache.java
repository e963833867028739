// Stand-in for the host platform: per-application caches held in memory.
package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each application id gets one cache on first use, never dropped.
 */
public class AppCache {
	private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();

	public static IAppCache get(String appId) {
		return CACHES.computeIfAbsent(appId, k -> new IAppCache() {
			private final Map<String, Object> values = new HashMap<>();

			public synchronized void put(String key, Object value) {
				values.put(key, value);
			}

			public synchronized <T> T get(String key, Class<T> type) {
				return type.cast(values.get(key));
			}

			public synchronized void remove(String key) {
				values.remove(key);
			}
		});
	}
}
