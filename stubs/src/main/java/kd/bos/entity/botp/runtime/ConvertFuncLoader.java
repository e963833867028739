// Stand-in for the host platform: loads the formula functions that business clouds register for conversion rules.
package kd.bos.entity.botp.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.function.FunctionTypes;

public class ConvertFuncLoader {

	/**
	 * The functions of every "botp/functiontypes.json" on the class path, each
	 * {"functionGroups": [{"id", "name"}], "functionTypes": [{"id", "groupId", "name", "def", "desc", "returnType"}]}, in class-path order.
	 */
	public static FunctionTypes loadBizCloudFuncTypes() {
		FunctionTypes all = new FunctionTypes();
		try {
			Enumeration<URL> files = ConvertFuncLoader.class.getClassLoader().getResources("botp/functiontypes.json");
			while (files.hasMoreElements()) {
				try (InputStream in = files.nextElement().openStream()) {
					FunctionTypes ft = SerializationUtils.fromJsonString(new String(in.readAllBytes(), StandardCharsets.UTF_8), FunctionTypes.class);
					if (ft != null) {
						all.getFunctionGroups().addAll(ft.getFunctionGroups());
						all.getFunctionTypes().addAll(ft.getFunctionTypes());
					}
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return all;
	}
}
