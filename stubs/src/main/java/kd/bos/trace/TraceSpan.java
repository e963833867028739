// Stand-in for the host platform: one traced span of work; closing it logs how long it took.
package kd.bos.trace;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TraceSpan implements AutoCloseable {
	private static final Log LOG = LogFactory.getLog(TraceSpan.class);
	private final String type;
	private final String name;
	private final long start = System.currentTimeMillis();

	TraceSpan(String type, String name) {
		this.type = type;
		this.name = name;
	}

	@Override
	public void close() {
		LOG.debug("trace " + type + "/" + name + " " + (System.currentTimeMillis() - start) + "ms");
	}
}
