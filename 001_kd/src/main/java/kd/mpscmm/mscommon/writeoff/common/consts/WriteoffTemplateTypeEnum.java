/*
 * Lists the three write-off page layouts, each stored as a one-character code and named through
 * EnumLang.
 */
package kd.mpscmm.mscommon.writeoff.common.consts;

import kd.mpscmm.mscommon.writeoff.lang.EnumLang;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public enum  WriteoffTemplateTypeEnum{
    //左右布局
    TEMPLATE_LEFT_RIGHT("1"),
    //上下布局
    TEMPLATE_UP_DOWN("2"),
    //主辅列布局
    TEMPLATE_MAIN_ASSIST("3");

    private String tempType;
    WriteoffTemplateTypeEnum(String tempType){
        this.tempType = tempType;
    }
    public String getTempType(){
        return tempType;
    }

    /**
     * 根据枚举的值得到枚举的描述
     */
    public String getTempName(){
       // The display name comes from EnumLang by code, not from the constant's name.
       return EnumLang.getWriteoffTemplateTypeEnum(tempType);
    }
}
