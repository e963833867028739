// Stand-in for the host platform: tells which business keys take part in an eventual-consistency call that has
// not finished: a key is unfinished only while the call that carries it is running.
package kd.bos.kdtx.sdk.check;

import java.util.ArrayList;
import java.util.List;

import kd.bos.kdtx.sdk.api.ECServiceInvoker;

public class TxCheckUtil {

	public static List<String> loadUnfinishedTx(List<String> businessKeys) {
		List<String> unfinished = new ArrayList<>();
		for (String key : businessKeys) {
			if (ECServiceInvoker.isRunning(key)) {
				unfinished.add(key);
			}
		}
		return unfinished;
	}
}
