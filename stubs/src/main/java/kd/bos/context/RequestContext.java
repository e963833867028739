// Stand-in for the host platform: the context of the current request: who is working, in which language.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
	private static final RequestContext CURRENT = new RequestContext();
	private long currUserId = Long.getLong("user.id", 1L);
	private final Lang lang = Lang.valueOf(System.getProperty("lang", Lang.zh_CN.name()));

	public static RequestContext get() {
		return CURRENT;
	}

	public long getCurrUserId() {
		return currUserId;
	}

	public void setCurrUserId(long currUserId) {
		this.currUserId = currUserId;
	}

	public Lang getLang() {
		return lang;
	}
}
