// Stand-in for the host platform: logger.
package kd.bos.logging;

public interface Log {
	void info(String msg);

	void info(String msg, Object... args);

	void debug(String msg);

	void warn(String msg);

	void error(String msg);

	void error(String msg, Throwable t);

	void error(Throwable t);

	boolean isDebugEnabled();

	boolean isInfoEnabled();
}
