// Stand-in for the host platform: the key by which a repeated delivery of the same service call is recognised, and
// how long (ms; 0 for good) the record of a done call is kept.
package kd.bos.kdtx.common.idemponent.properties;

public class IdempotentProperties {
	private final String key;
	private long alivedTime;

	public IdempotentProperties(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public long getAlivedTime() {
		return alivedTime;
	}

	public void setAlivedTime(long alivedTime) {
		this.alivedTime = alivedTime;
	}
}
