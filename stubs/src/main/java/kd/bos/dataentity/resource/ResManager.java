// Stand-in for the host platform: resource texts; returns the given default text with {0}-style (or, in a text with %s, String.format) arguments filled in.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

	public static String loadKDString(String text, String key, String project, Object... args) {
		if (args == null || args.length == 0) {
			return text;
		}
		return text.matches("(?s).*%(\\d+\\$)?s.*") ? String.format(text, args) : MessageFormat.format(text, args);
	}
}
