/*
 * Small helpers over DynamicObject: primary key lookup, the last segment of a dotted field key,
 * assigning a freshly generated id to a bill, and turning field values into their key or display
 * value.
 */
package kd.mpscmm.mscommon.writeoff.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;

/**
 * DynamicObject工具类
 */
public class DynamicObjectUtil {

    /**
     * 取得单据主键，对象为空时返回0
     */
    public static Long getPkValue(DynamicObject dyo) {
        return kd.mpscmm.mscommon.common.utils.DynamicObjectUtil.getPkValue(dyo);
    }

    /**
     * 字段标识的最后一段，如 "entry.qty" 得 "qty"；不带点时原样返回
     */
    public static String getLastKey(String key) {
        // lastIndexOf gives -1 when there is no dot, so substring starts at 0. "a.b.c" gives "c".
        return key.substring(key.lastIndexOf('.') + 1);
    }

    /**
     * 为单据（如复制出的单据）设置新的主键
     */
    public static void setBillId(DynamicObject bill) {
        IDataEntityProperty pkProp = bill.getDataEntityType().getPrimaryKey();
        // The id is generated for the entity's table alias. It is stored as text when the primary
        // key property is String-typed.
        long id = DB.genLongId(bill.getDataEntityType().getAlias());
        bill.set(pkProp.getName(), pkProp.getPropertyType() == String.class ? String.valueOf(id) : id);
    }

    /**
     * 值的主键：基础资料等对象取其主键，其他值原样返回
     */
    public static Object getObjectPk(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value;
    }

    /**
     * 值的显示名称：有名称（name）的对象取名称，其他对象取主键，其他值原样返回
     */
    public static Object getObjectName(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            // Objects without a name property fall back to their primary key.
            return obj.containsProperty("name") ? obj.get("name") : obj.getPkValue();
        }
        return value;
    }
}
