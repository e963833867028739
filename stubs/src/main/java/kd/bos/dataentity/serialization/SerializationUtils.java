// Stand-in for the host platform: objects to and from JSON text (fastjson); a LocaleString is written as its text.
package kd.bos.dataentity.serialization;

import java.lang.reflect.Type;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class SerializationUtils {
	private static final SerializeConfig WRITE = new SerializeConfig();
	private static final ParserConfig READ = new ParserConfig();

	static {
		ObjectSerializer text = (JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) ->
				serializer.write(((LocaleString) object).getLocaleValue());
		WRITE.put(LocaleString.class, text);
		WRITE.put(OrmLocaleValue.class, text);
		ObjectDeserializer reader = new ObjectDeserializer() {
			/** Reads a text, or an object {"localeValue": text}. */
			@SuppressWarnings("unchecked")
			public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
				Object value = parser.parse();
				if (value == null) {
					return null;
				}
				String s = value instanceof JSONObject ? ((JSONObject) value).getString("localeValue") : value.toString();
				return (T) (type == OrmLocaleValue.class ? new OrmLocaleValue(s) : new LocaleString(s));
			}

			public int getFastMatchToken() {
				return JSONToken.LITERAL_STRING;
			}
		};
		READ.putDeserializer(LocaleString.class, reader);
		READ.putDeserializer(OrmLocaleValue.class, reader);
	}

	public static String toJsonString(Object obj) {
		return JSON.toJSONString(obj, WRITE, SerializerFeature.DisableCircularReferenceDetect);
	}

	/** Null for a blank text. */
	public static <T> T fromJsonString(String json, Class<T> type) {
		return json == null || json.trim().isEmpty() ? null : JSON.parseObject(json, type, READ);
	}
}
