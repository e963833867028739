/*
 * Provides localized noun phrases that label filter sources, the linked-configuration lookup, id
 * field pairs, link relations and batch query for the write-off module. Each phrase is loaded by
 * its key from the mpscmm-mscommon-writeoff resources.
 */
package kd.mpscmm.mscommon.writeoff.lang;

import kd.bos.dataentity.resource.ResManager;

/**
 * 语言
 *
 */
public class NounLang {

    /**
     * Uses only the simple name of the class, so com.x.MyFilter appears as MyFilter inside the
     * quoted plugin label.
     */
    public static String extFilter(Class<?> clazz) {
        return ResManager.loadKDString("扩展过滤插件“{0}”", "extFilter", "mpscmm-mscommon-writeoff", clazz.getSimpleName());
    }

    public static String manualFilter() {
        return ResManager.loadKDString("手工页面过滤", "manualFilter", "mpscmm-mscommon-writeoff");
    }

    public static String trackWFBaseData() {
        return ResManager.loadKDString("联查核销配置", "trackWFBaseData", "mpscmm-mscommon-writeoff");
    }

    public static String idAndEntryId() {
        return ResManager.loadKDString("单据id，分录id", "idAndEntryId", "mpscmm-mscommon-writeoff");
    }

    public static String bizIdAndBizEntryId() {
        return ResManager.loadKDString("业务单据id，业务单据分录id", "bizIdAndBizEntryId", "mpscmm-mscommon-writeoff");
    }

    public static String botpLink() {
        return ResManager.loadKDString("关联关系", "botpLink", "mpscmm-mscommon-writeoff");
    }

    /**
     * key is placed into the quoted main-field label exactly as given; it is not turned into a
     * display name.
     */
    public static String mainField(String key) {
        return ResManager.loadKDString("核销主字段“{0}”", "mainField", "mpscmm-mscommon-writeoff", key);
    }

    public static String hintQuery() {
        return ResManager.loadKDString("批量查询", "hintQuery", "mpscmm-mscommon-writeoff") ;
    }

}
