/*
 * Prompt texts loaded by key from the mpscmm-mscommon-common resources; plsConfigField puts the
 * field name into the %s placeholder.
 */
package kd.mpscmm.mscommon.lang;

import kd.bos.dataentity.resource.ResManager;

/**
 * 界面提示语言
 */
public class FormLang {

	public static String plsConfigField(String fieldName) {
		return String.format(ResManager.loadKDString("请配置“%s”字段。", "plsConfigField", "mpscmm-mscommon-common"),
				fieldName);
	}

	public static String plsConfigCorrectField() {
		return ResManager.loadKDString("字段配置不正确，请检查并修改。", "plsConfigCorrectField", "mpscmm-mscommon-common");
	}
}
