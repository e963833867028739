// Stand-in for the host platform: JSON text to objects, as the login layer offers it; the same as the data-entity one.
package kd.bos.login.actions;

public class SerializationUtils {

	public static <T> T fromJsonString(String json, Class<T> type) {
		return kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(json, type);
	}
}
