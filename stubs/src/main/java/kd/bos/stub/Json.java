// Stand-in for the host platform: entity rows to and from plain JSON, as the launcher reads and prints them.
package kd.bos.stub;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;

public class Json {

	/** A row of the type: fields by name, base data by id, entries as arrays of rows; item-class fields after their type. */
	public static DynamicObject toObject(DynamicObjectType type, JSONObject json) {
		DynamicObject obj = new DynamicObject(type);
		for (int pass = 0; pass < 2; pass++) {
			for (String key : json.keySet()) {
				IDataEntityProperty p = type.getProperty(key);
				if ((pass == 1) != (p instanceof ItemClassProp)) {
					continue;
				}
				if (p instanceof EntryProp) {
					JSONArray rows = json.getJSONArray(key);
					for (int i = 0; i < rows.size(); i++) {
						DynamicObject row = toObject(((EntryProp) p).getItemType(), rows.getJSONObject(i));
						if (!rows.getJSONObject(i).containsKey("seq")) {
							row.set("seq", i + 1);
						}
						obj.getDynamicObjectCollection(key).add(row);
					}
				} else {
					obj.set(key, json.get(key));
				}
			}
		}
		return obj;
	}

	/** The row as JSON: base data as its id, dates as text, entries as arrays. */
	public static JSONObject toJson(DynamicObject obj) {
		JSONObject json = new JSONObject(true);
		for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
			Object v = obj.get(p);
			if (p instanceof EntryProp) {
				JSONArray rows = new JSONArray();
				obj.getDynamicObjectCollection(p.getName()).forEach(row -> rows.add(toJson(row)));
				v = rows;
			} else if (v instanceof DynamicObject) {
				v = ((DynamicObject) v).getPkValue();
			} else if (v instanceof Date) {
				v = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
			}
			json.put(p.getName(), v);
		}
		return json;
	}
}
