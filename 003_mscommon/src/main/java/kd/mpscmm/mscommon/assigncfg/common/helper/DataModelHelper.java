/*
 * Sets each listed field of a data model to null, either on the head or on one entry row, with a
 * head variant that acts only when a condition holds.
 */
package kd.mpscmm.mscommon.assigncfg.common.helper;

import kd.bos.entity.datamodel.IDataModel;

/**
 * 数据模型小助手: 清空字段值
 */
public class DataModelHelper {

    /**
     * 清空分录指定行的字段
     */
    public static void clearEntryField(IDataModel model, int row, String[] keys) {
        // keys must not be null; an empty array changes nothing.
        for (String key : keys) {
            model.setValue(key, null, row);
        }
    }

    /**
     * 清空单据头字段
     */
    public static void clearField(IDataModel model, String[] keys) {
        for (String key : keys) {
            model.setValue(key, null);
        }
    }

    /**
     * 条件成立时清空单据头字段
     */
    public static void clearField(boolean condition, IDataModel model, String[] keys) {
        if (condition) {
            clearField(model, keys);
        }
    }
}
