/*
 * Turns write-off record template codes into localized labels from the mpscmm-mscommon-writeoff
 * bundle, with one resource key per code.
 */
package kd.mpscmm.mscommon.writeoff.lang;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举语言
 *
 */
public class EnumLang {

    /**
     * 核销记录模板类型的描述："1" 左右布局，"2" 上下布局，"3" 主辅列布局；其他编码返回 null。
     */
    public static String getWriteoffTemplateTypeEnum(String code) {
        // Switching on a String calls hashCode, so a null code throws a NullPointerException
        // instead of reaching default.
        switch (code) {
            case "1":
                return ResManager.loadKDString("左右布局", "WriteoffTemplateTypeEnum_1", "mpscmm-mscommon-writeoff");
            case "2":
                return ResManager.loadKDString("上下布局", "WriteoffTemplateTypeEnum_2", "mpscmm-mscommon-writeoff");
            case "3":
                return ResManager.loadKDString("主辅列布局", "WriteoffTemplateTypeEnum_3", "mpscmm-mscommon-writeoff");
            default:
                return null;
        }
    }
}
