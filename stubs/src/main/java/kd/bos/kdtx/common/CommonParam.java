// Stand-in for the host platform: the name-value parameter handed to an eventual-consistency service.
package kd.bos.kdtx.common;

import java.util.HashMap;

public class CommonParam extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;
}
