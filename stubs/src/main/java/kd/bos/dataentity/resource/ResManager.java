// Stand-in for the host platform: resource texts; returns the given default text with {0}-style arguments filled in.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

	public static String loadKDString(String text, String key, String project, Object... args) {
		return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
	}
}
