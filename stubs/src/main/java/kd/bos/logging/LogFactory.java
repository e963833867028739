// Stand-in for the host platform: logger factory over java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

	public static Log getLog(Class<?> type) {
		return getLog(type.getName());
	}

	public static Log getLog(String name) {
		Logger logger = Logger.getLogger(name);
		return new Log() {
			public void info(String msg) {
				logger.info(msg);
			}

			public void info(String msg, Object... args) {
				logger.log(Level.INFO, msg.replace("{}", "%s").formatted(args));
			}

			public void debug(String msg) {
				logger.fine(msg);
			}

			public void warn(String msg) {
				logger.warning(msg);
			}

			public void error(String msg) {
				logger.severe(msg);
			}

			public void error(String msg, Throwable t) {
				logger.log(Level.SEVERE, msg, t);
			}

			public void error(Throwable t) {
				logger.log(Level.SEVERE, String.valueOf(t.getMessage()), t);
			}

			public boolean isDebugEnabled() {
				return logger.isLoggable(Level.FINE);
			}

			public boolean isInfoEnabled() {
				return logger.isLoggable(Level.INFO);
			}
		};
	}
}
