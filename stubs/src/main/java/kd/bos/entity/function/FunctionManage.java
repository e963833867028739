// Stand-in for the host platform: the library of functions that expressions may call.
package kd.bos.entity.function;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class FunctionManage {
	private static final FunctionManage INSTANCE = new FunctionManage();
	private final Map<String, BOSUDFunction> funcMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	private FunctionManage() {
		for (FunctionType type : FunctionTypes.getCommonFuncs().getFunctionTypes()) {
			funcMap.put(type.getId(), new BOSUDFunction(type.getId()));
		}
	}

	public static FunctionManage get() {
		return INSTANCE;
	}

	/** The functions by name, the name's case ignored: the common functions of FunctionTypes (those kd.bos.stub.algo.Expr knows). */
	public Map<String, BOSUDFunction> getFuncMap() {
		return Collections.unmodifiableMap(funcMap);
	}
}
