// Stand-in for the host platform: one message of an operation, for one entity or for all.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo {
	private final Object pkValue;
	private final String message;
	private final ErrorLevel level;

	public OperateErrorInfo(Object pkValue, String message, ErrorLevel level) {
		this.pkValue = pkValue;
		this.message = message;
		this.level = level;
	}

	public Object getPkValue() {
		return pkValue;
	}

	public String getMessage() {
		return message;
	}

	public ErrorLevel getLevel() {
		return level;
	}

	@Override
	public String toString() {
		return level + (pkValue == null ? "" : " [" + pkValue + "]") + ": " + message;
	}
}
