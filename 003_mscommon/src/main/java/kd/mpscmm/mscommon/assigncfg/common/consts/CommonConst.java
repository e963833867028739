package kd.mpscmm.mscommon.assigncfg.common.consts;

/**
 * 分配配置的通用常量
 */
public class CommonConst {
	/**
	 * 确认框自定义参数：修改前的值
	 */
	public static final String OLD_VALUE = "oldvalue";
	/**
	 * 确认框自定义参数：修改后的值
	 */
	public static final String NEW_VALUE = "newvalue";
}
