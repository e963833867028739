/*
 * Builds localized write-off engine messages from the mpscmm-mscommon-writeoff bundle, each under
 * its own resource key. kdtxCallFail and wfMappingFail load the text first and then fill a %s slot
 * with String.format. The other messages either have no slot or pass their values to loadKDString.
 */
package kd.mpscmm.mscommon.writeoff.lang;

import kd.bos.dataentity.resource.ResManager;

/**
 * 核销引擎语言
 *
 */
public class EngineLang {

    /**
     * 调用最终一致失败，xxx
     * @param e
     * @return
     */
    public static String kdtxCallFail(Exception e) {
        // The exception's message fills the slot, so a message of timeout appears inside the
        // sentence. A null message prints as null.
        return String.format(ResManager.loadKDString("调用最终一致失败，%s。", "kdtxCallFail",
                "mpscmm-mscommon-writeoff"), e.getMessage());
    }

    /**
     * 反核销校验失败：
     * @return
     */
    public static String unWriteOffFail() {
        // Takes no arguments and returns a fixed text.
        return ResManager.loadKDString("反核销校验失败。", "unWriteOffFail",
                "mpscmm-mscommon-writeoff");
    }

    /**
     * 没有生成核销记录：
     * @return
     */
    public static String noneRecordGenerate() {
        return ResManager.loadKDString("没有生成核销记录。", "noneRecordGenerate",
                "mpscmm-mscommon-writeoff");
    }

    public static String wfMappingFail(String number) {
        // The mapping number is inserted exactly as passed; a null number prints as null.
        return String.format(ResManager.loadKDString("通用映射配置%s不存在或已被禁用。", "writeoffMappingFail", "mpscmm-mscommon-writeoff"), number);
    }

    public static String chargeOff() {
        // Returns only the prefix text, ending in a hyphen.
        return ResManager.loadKDString("冲销-", "chargeOff", "mpscmm-mscommon-writeoff");
    }

    public static String wfTypeValidateFail() {
        return ResManager.loadKDString("核销类别不存在或已被禁用。",
                "wfTypeValidateFail", "mpscmm-mscommon-writeoff");
    }

    public static String matchValidateFailBan(String matchNumber) {
        // These messages use "{0}"-style slots filled by loadKDString's trailing arguments, not
        // String.format.
        return ResManager.loadKDString("匹配规则{0}已被禁用。",
                "matchValidateFailBan", "mpscmm-mscommon-writeoff", matchNumber);
    }

    public static String matchValidateFailDelete(Long matchId) {
        // String.valueOf keeps a null id from throwing; it shows as "null" inside the brackets.
        return ResManager.loadKDString("匹配规则id[{0}]不存在。",
                "matchValidateFailDelete", "mpscmm-mscommon-writeoff", String.valueOf(matchId));
    }

    /**
     * The scheme number is inserted exactly as passed.
     */
    public static String schemeValidateFailBan(String schemeNumber) {
        return ResManager.loadKDString("核销方案{0}已被禁用。",
                "schemeValidateFailBan", "mpscmm-mscommon-writeoff", schemeNumber);
    }

    /**
     * Like matchValidateFailDelete, a null id appears as null inside the brackets.
     */
    public static String schemeValidateFailDelete(Long schemeId) {
        return ResManager.loadKDString("核销方案id[{0}]不存在。",
                "schemeValidateFailDelete", "mpscmm-mscommon-writeoff", String.valueOf(schemeId));
    }

    public static String recordMappingValidateFail() {
        return ResManager.loadKDString("核销记录映射不存在或已被禁用。",
                "recordMappingValidateFail", "mpscmm-mscommon-writeoff");
    }

    public static String getHintBillFieldFail(String billname, String fieldName) {
        // Both names are inserted as passed; they are not looked up here.
        return ResManager.loadKDString("获取{0}的{1}值失败，请查看“核销加载单据字段配置”是否配置该字段。",
                "getHintBillFieldFail", "mpscmm-mscommon-writeoff", billname, fieldName);
    }
}
