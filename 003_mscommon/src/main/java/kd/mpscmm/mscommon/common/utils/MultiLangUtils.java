package kd.mpscmm.mscommon.common.utils;

import kd.bos.entity.MainEntityType;
import kd.mpscmm.mscommon.assigncfg.common.helper.FieldLangFormTranslator;

/**
 * 多语言工具类
 */
public class MultiLangUtils {

	/**
	 * 通过字段标识取指定语言的字段名，如 "billentry.material" 取 “物料明细.物料”
	 *
	 * @param langName 语言码
	 * @param dt 实体类型
	 * @param fieldKey 字段标识，可以带 . 分隔的引用
	 * @return 字段名
	 */
	public static String getEntityKeyWithLang(String langName, MainEntityType dt, String fieldKey) {
		return FieldLangFormTranslator.getEntityKeyWithLang(langName, dt, fieldKey);
	}
}
