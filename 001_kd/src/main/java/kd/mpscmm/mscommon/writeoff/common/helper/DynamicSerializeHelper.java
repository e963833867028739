/*
 * Converts dynamic objects to JSON text and back, so records can travel in service parameters.
 * toJson walks every property of the object's type and recurses into entry rows. toObject rebuilds
 * an object against a given entity type, and toValue restores JSON numbers to each property's Java
 * type. The fromDatabase flag of each top-level object travels with it and is set again on the
 * rebuilt object and on each of its rows.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.math.BigDecimal;
import java.util.Date;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;

/**
 * 动态对象序列化：用于最终一致服务参数中传递核销记录。
 * 每个对象一段JSON文本：{"fromDatabase": 是否读自数据库, "data": {字段: 值}}，基础资料存主键，日期存毫秒数，分录存行数组。
 */
public class DynamicSerializeHelper {

    /**
     * 序列化，每个对象一段文本，顺序不变
     */
    public static String[] serializeTwo(DynamicObject[] dataEntities) {
        String[] texts = new String[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            // The true argument makes fastjson keep keys in insertion order, so the text lists
            // properties in metadata order.
            JSONObject json = new JSONObject(true);
            json.put("fromDatabase", dataEntities[i].getDataEntityState().getFromDatabase());
            json.put("data", toJson(dataEntities[i]));
            texts[i] = json.toJSONString();
        }
        return texts;
    }

    /**
     * 按实体类型反序列化；实体类型没有的字段忽略（可传按所需字段裁剪后的类型）
     */
    public static DynamicObject[] deserializeTwo(EntityType entityType, String[] texts) {
        DynamicObject[] dataEntities = new DynamicObject[texts.length];
        for (int i = 0; i < texts.length; i++) {
            JSONObject json = JSON.parseObject(texts[i]);
            // getBooleanValue yields false when the flag is absent, so such text rebuilds objects
            // marked as new.
            dataEntities[i] = toObject(entityType, json.getJSONObject("data"), json.getBooleanValue("fromDatabase"));
        }
        return dataEntities;
    }

    private static JSONObject toJson(DynamicObject dataEntity) {
        JSONObject json = new JSONObject(true);
        for (IDataEntityProperty property : dataEntity.getDataEntityType().getProperties()) {
            Object value = dataEntity.get(property);
            // An entry's value is its row collection. Each row goes through this same method, so
            // nested entries nest in the JSON.
            if (property instanceof EntryProp) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(toJson(row));
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                // Base data keeps only its primary key. On the way back that key is set on the
                // property as it stands.
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof LocaleString) {
                // Multi-language text keeps only the current locale's value; the other languages
                // are lost.
                value = ((LocaleString) value).getLocaleValue();
            } else if (value instanceof Date) {
                // A Date becomes milliseconds since the epoch, e.g. one second after it gives
                // 1000. toValue turns that number back into a Date when the property type is Date.
                value = ((Date) value).getTime();
            }
            json.put(property.getName(), value);
        }
        return json;
    }

    private static DynamicObject toObject(DynamicObjectType type, JSONObject json, boolean fromDatabase) {
        DynamicObject dataEntity = type.createInstance();
        for (String key : json.keySet()) {
            // Keys that the target type lacks are dropped, which lets a caller pass a trimmed type
            // holding only the fields it needs.
            IDataEntityProperty property = type.getProperty(key);
            if (property == null) {
                continue;
            }
            if (property instanceof EntryProp) {
                // Rows are added to the collection the new instance already holds. Each row is
                // built against the entry's item type and gets the same fromDatabase flag.
                DynamicObjectCollection rows = (DynamicObjectCollection) dataEntity.get(property);
                JSONArray rowJsons = json.getJSONArray(key);
                for (int i = 0; i < rowJsons.size(); i++) {
                    rows.add(toObject(((EntryProp) property).getItemType(), rowJsons.getJSONObject(i), fromDatabase));
                }
            } else {
                dataEntity.set(property, toValue(property, json.get(key)));
            }
        }
        // The flag is set after all values are in place, so rows and header carry the flag read
        // from the text.
        dataEntity.getDataEntityState().setFromDatabase(fromDatabase);
        return dataEntity;
    }

    /**
     * JSON numbers come back as Integer, Long or BigDecimal; they are turned into the property's own type.
     */
    private static Object toValue(IDataEntityProperty property, Object value) {
        // Strings, booleans, arrays and null pass through unchanged.
        if (!(value instanceof Number)) {
            return value;
        }
        Class<?> type = property.getPropertyType();
        Number number = (Number) value;
        if (type == Date.class) {
            return new Date(number.longValue());
        } else if (type == BigDecimal.class) {
            // The BigDecimal is built from the number's text, so a parsed 12.30 keeps its digits
            // rather than going through a double.
            return new BigDecimal(number.toString());
        } else if (type == Long.class || type == long.class) {
            // A key that fastjson parsed as Integer 5 becomes Long 5 for a long property.
            return number.longValue();
        } else if (type == Integer.class || type == int.class) {
            return number.intValue();
        }
        // Any other property type keeps the parsed number unchanged.
        return value;
    }
}
