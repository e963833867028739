package kd.mpscmm.mscommon.writeoff.common.util;

/**
 * 字符串拼接
 */
public class WfConnectUtil {

    /**
     * 依次拼接两段文本，空值不拼接，如 "冲销-" 与 "XSCK-001" 得 "冲销-XSCK-001"
     */
    public static String strConnect(String first, String second) {
        return CommonUtils.strConnect(first, second);
    }
}
