/*
 * Builds the localized error and hint texts for the fee-sharing write-off and share engine and its
 * configuration checks. Each method is static and stateless. It loads a text from the
 * "mpscmm-mscommon-feeshare" resource group by key, with the Chinese text passed as the default.
 * It then fills any slots in one of two ways: through String.format with %s slots, or through the
 * loadKDString overload whose trailing arguments fill {0}-style slots. Several methods read slot
 * values from config wrappers, from DynamicObject fields such as "number" and "name", or from
 * entity metadata looked up by form number, so those objects must carry the fields read.
 */
package kd.mpscmm.mscommon.feeshare.lang;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareBillConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FlowFeeShareConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsMatchRelationConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsMatchRuleConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsSchemeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.ShareRuleBillConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.ShareRuleConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareMatchGroup;

/**
 * 流程核销引擎语言
 *
 */
public class EngineLang {
    /**
     * 匹配核销对象失败时错误描述：
     * 《没有匹配的流程核销配置。》
     */
    public static String noMatchedWriteOffScheme() {
        return ResManager.loadKDString("没有匹配的流程核销配置。", "noMatchedWriteOffScheme",
                "mpscmm-mscommon-feeshare");
    }

    /**
     * Returns a fixed text with no slots, looked up by a key equal to the method name; keys are
     * matched as written, so renaming either side separately loses the translation link.
     */
    public static String writeOffSchemeNoEnable() {
        return ResManager.loadKDString("核销方案未启用。", "writeOffSchemeNoEnable",
                "mpscmm-mscommon-feeshare");
    }
    /**
     * 核销类别未启用
     * 《核销类别未启用。》
     */
    public static String writeOffTypeNoEnable() {
        return ResManager.loadKDString("核销类别未启用。", "writeOffTypeNoEnable",
                "mpscmm-mscommon-feeshare");
    }

    /**
     * 匹配规则未启用或不存在
     * 《核销方案"方案编号"的匹配规则不存在或未启用，流程核销无法执行。》
     * @param schemeConfig
     * @return
     */
    public static String matchRuleNotEnable(FsSchemeConfig schemeConfig) {
        // The scheme number comes from the config's DynamicObject. If getObj() returns null, the
        // chained getString throws NullPointerException before any message is built.
        return String.format(ResManager.loadKDString("核销方案“%s”的匹配规则不存在或未启用，流程核销无法执行。", "matchRuleNotEnable",
                        "mpscmm-mscommon-feeshare"), schemeConfig.getObj().getString("number"));
    }

    /**
     * 核销类别匹配失败
     * 《核销类别“核销类别名称”匹配失败。》
     * @param typeConfig
     * @return
     */
    public static String writeOffTypeNotMatch(FeeShareTypeConfig typeConfig) {
        // "%1s" is a minimum width of 1, not a reference to argument 1, so the arguments still
        // fill in order. A translation that swaps the two slots in writeOffTypeNotFilter's message
        // would also swap the values; demonBillMatchFail uses "%1$s" so its slots can be reordered.
        return String.format(ResManager.loadKDString("核销类别“%1s”匹配失败。", "writeOffTypeNotMatch",
                "mpscmm-mscommon-feeshare"), typeConfig.getName());
    }
    /**
     * 最终核销类别不满足核销类别的过滤条件
     * 《未满足核销类别“核销类别编号|核销类别名称”，“核销对象”的过滤条件。》
     */
    public static String writeOffTypeNotFilter(FeeShareTypeConfig typeConfig,
                                               FeeShareBillConfig billConfig) {
        // The resource key "writeOffTypeNotMatchCondition" differs from the method name. Keys here
        // are looked up as written, so renaming a key to match its method would drop existing
        // translations. The same applies to wfMappingFail and mergeValidateFail. The first slot
        // joins number and name with "|", e.g. "T01|Freight".
        return String.format(ResManager.loadKDString("未满足核销类别“%1s”，“%2s”的过滤条件。",
                "writeOffTypeNotMatchCondition", "mpscmm-mscommon-feeshare"),
                typeConfig.getObj().getString("number") + "|" + typeConfig.getName(),
                billConfig.getBillAlias());
    }

    /**
     * 本期核销数为0
     * 《核销类别“核销类别名称”核销数量为0。》
     * @param typeConfig
     * @param billConfig
     * @return
     */
    public static String curWriteOffIsZero(FeeShareTypeConfig typeConfig,
                                           FeeShareBillConfig billConfig) {
        return String.format(ResManager.loadKDString("核销类别“%s”核销数量为0。",
                "curWriteOffIsZero", "mpscmm-mscommon-feeshare"),
                typeConfig.getName(), billConfig.getBillAlias());
    }

    /**
     * 未满足流程核销过滤条件
     * 《未满足流程核销配置"配置编号"的过滤条件。》
     * @param workFlowShemeConfig
     * @return
     */
    public static String notMatchFlowSchemeFilter(FlowFeeShareConfig workFlowShemeConfig) {
        // The config number is read from the flow config's DynamicObject, as in notFlowSchemeObjs;
        // e.g. a config numbered "LC01" yields "未满足流程核销配置“LC01”的过滤条件。".
        return String.format(ResManager.loadKDString("未满足流程核销配置“%s”的过滤条件。","notMatchFlowSchemeFilter",
                "mpscmm-mscommon-feeshare"), workFlowShemeConfig.getObj().getString("number"));
    }

    /**
     * 无核销对象适用流程核销配置"配置编号"
     * @param workFlowShemeConfig
     * @return
     */
    public static String notFlowSchemeObjs(FlowFeeShareConfig workFlowShemeConfig) {
        return String.format(ResManager.loadKDString("无核销对象适用流程核销配置“%s”。","notFlowSchemeObjs",
                "mpscmm-mscommon-feeshare"), workFlowShemeConfig.getObj().getString("number"));
    }

    /**
     * 核销方案“方案编号”无匹配条件，流程核销无法执行。
     * @param schemeConfig
     * @return
     */
    public static String notAllowExecuteNoCondition(FsSchemeConfig schemeConfig) {
        // Identifies the scheme by its number, whereas matchBillFail and pluginFilterFail show the
        // scheme name.
        return String.format(ResManager.loadKDString("核销方案“%s”无匹配条件，流程核销无法执行。","notAllowExecuteNoCondition",
                "mpscmm-mscommon-feeshare"), schemeConfig.getObj().getString("number"));
    }

    /**
     * 当前单据根据核销方案“核销方案名称”匹配单据“待匹配单据实体名”失败，没有符合条件的单据。
     * @param writeOffMatchGroup
     * @param relationConfig
     * @return
     */
    public static String matchBillFail(FeeShareMatchGroup writeOffMatchGroup, FsMatchRelationConfig relationConfig) {
        // The scheme comes from the match group, while the target bill type comes from the
        // relation config; both objects must be non-null or a chained call throws.
        DynamicObject wfSchemeObj = writeOffMatchGroup.getSchemeConfig().getObj();
        String targetBillType = relationConfig.getTargetBillType();
        // The target bill type is a form number; it is resolved to entity metadata so the message
        // can show the entity's display name instead of the raw form number.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(targetBillType);
        // The display name object is rendered by String.format through its toString(), unlike
        // overQueryBillSize, which calls getLocaleValue() explicitly.
        return String.format(ResManager.loadKDString("当前单据根据核销方案“%1s”匹配单据“%2s”失败，没有符合条件的单据。", "matchBillFail", "mpscmm-mscommon-feeshare"),
                wfSchemeObj.getString("name"), entityType.getDisplayName());
    }

    /**
     * 核销执行失败：
     * 《核销执行失败：%s》
     * @param e
     * @return
     */
    public static String executeFail(Exception e) {
        // Exceptions without a message make getMessage() return null, which String.format renders
        // as the word "null". The same holds for kdtxCallFail.
        return String.format(ResManager.loadKDString("核销执行失败：%s", "executeFail",
                "mpscmm-mscommon-feeshare"), e.getMessage());
    }

    /**
     * 单据获取锁失败：
     * @return
     */
    public static String billGetLockFail() {
        // Names no bill, unlike specbillGetLockFail below, which puts the bill number into the
        // same retry hint.
        return ResManager.loadKDString("单据获取锁失败，请稍后再重试。", "billGetLockFail",
                "mpscmm-mscommon-feeshare");
    }

    public static String specbillGetLockFail(String billNo) {
        // A null billNo is printed as the word "null" by String.format.
        return String.format(ResManager.loadKDString("单据%s获取锁失败，请稍后再重试","specbillGetLockFail",
                "mpscmm-mscommon-feeshare"), billNo);
    }
    /**
     * 网络互斥锁加锁失败
     * @return
     */
    public static String mutexLockFail(){
        return ResManager.loadKDString("网络互斥锁加锁失败。", "mutexLockFail",
                "mpscmm-mscommon-feeshare");
    }

    /**
     * 只有主辅结构核销记录才支持冲销。
     * @return
     */
    public static String onlyMainAsissSuportChargeOff(){
        return ResManager.loadKDString("只有主辅结构核销记录才支持冲销。", "onlyMainAsissSuportChargeOff",
                "mpscmm-mscommon-feeshare");
    }

    /**
     * 调用最终一致失败，xxx
     * @param e
     * @return
     */
    public static String kdtxCallFail(Exception e) {
        // The exception text sits between the comma and the closing full stop, e.g. a message
        // "timeout" gives "调用最终一致失败，timeout。".
        return String.format(ResManager.loadKDString("调用最终一致失败，%s。", "kdtxCallFail",
                "mpscmm-mscommon-feeshare"), e.getMessage());
    }

    /**
     * 单据加锁失败，请稍后再试。xxx。
     * @param needLockId
     * @return
     */
    public static String billLockFailed(String needLockId) {
        // needLockId is inserted as given after the retry hint, e.g. "1001" gives
        // "单据加锁失败，请稍后再试。1001。".
        return String.format(ResManager.loadKDString("单据加锁失败，请稍后再试。%s。", "billLockFailed",
                "mpscmm-mscommon-feeshare"), needLockId);
    }

    /**
     * 反核销校验失败：
     * @return
     */
    public static String unWriteOffFail() {
        // unWriteOffFail and writeOffValidateFail are fixed headline texts for the reverse and
        // forward checks; neither carries a bill or a reason.
        return ResManager.loadKDString("反核销校验失败。", "unWriteOffFail",
                "mpscmm-mscommon-feeshare");
    }

    /**
     * 核销校验失败：
     * @return
     */
    public static String writeOffValidateFail() {
        return ResManager.loadKDString("核销校验失败。", "writeOffValidateFail",
                "mpscmm-mscommon-feeshare");
    }

    /**
     * Same metadata lookup and slot order as matchBillFail, so both need a group with a scheme
     * config and a relation config with a target bill type; only the trailing reason differs.
     */
    public static String pluginFilterFail(FeeShareMatchGroup writeOffMatchGroup, FsMatchRelationConfig relationConfig) {
        DynamicObject wfSchemeObj = writeOffMatchGroup.getSchemeConfig().getObj();
        String targetBillType = relationConfig.getTargetBillType();
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(targetBillType);
        return String.format(ResManager.loadKDString("当前单据根据核销方案“%1s”匹配单据“%2s”失败，插件匹配失败。", "pluginFilterFail", "mpscmm-mscommon-feeshare"),
                wfSchemeObj.getString("name"), entityType.getDisplayName());
    }

    public static String wfMappingFail(String number) {
        return String.format(ResManager.loadKDString("通用映射配置%s不存在或已被禁用。", "writeoffMappingFail", "mpscmm-mscommon-feeshare"),number);
    }

    public static String chargeOff() {
        // Returns a short label ending in a hyphen rather than a full sentence; the hyphen is part
        // of the resource text.
        return ResManager.loadKDString("冲销-", "chargeOff", "mpscmm-mscommon-feeshare");
    }

    public static String mergeValidateFail() {
        return ResManager.loadKDString("自动生成单据合并分录生成需要填写主字段字段。",
                "mainFieldValidate", "mpscmm-mscommon-feeshare");
    }

    public static String matchRuleValidateFail() {
        // This and the other fixed "不存在或已被禁用" texts below name no record; matchValidateFailBan and
        // the other *Ban and *Delete methods carry the number or id instead.
        return ResManager.loadKDString("匹配规则不存在或已被禁用。",
                "matchRuleValidateFail", "mpscmm-mscommon-feeshare");
    }

    public static String wfTypeValidateFail() {
        return ResManager.loadKDString("核销类别不存在或已被禁用。",
                "wfTypeValidateFail", "mpscmm-mscommon-feeshare");
    }

    public static String matchValidateFailBan(String matchNumber) {
        // Uses the overload with trailing arguments, so matchNumber fills {0}; a %s slot would
        // stay literal here because String.format is not applied.
        return  ResManager.loadKDString("匹配规则{0}已被禁用。",
                "matchValidateFailBan", "mpscmm-mscommon-feeshare",matchNumber);
    }

    public static String matchValidateFailDelete(Long matchIds) {
        // The id is converted with String.valueOf, so 1001L gives "匹配规则id[1001]不存在。" and a null
        // Long gives "null" inside the brackets.
        return  ResManager.loadKDString("匹配规则id[{0}]不存在。",
                "matchValidateFailDelete", "mpscmm-mscommon-feeshare",String.valueOf(matchIds));
    }

    public static String schemeValidateFailBan(String schemeNumber) {
        return  ResManager.loadKDString("核销方案{0}已被禁用。",
                "schemeValidateFailBan", "mpscmm-mscommon-feeshare",schemeNumber);
    }

    public static String schemeValidateFailDelete(Long schemeIds) {
        // Same conversion as matchValidateFailDelete: a null id prints as "null" and any other id
        // prints in decimal.
        return  ResManager.loadKDString("核销方案id[{0}]不存在。",
                "schemeValidateFailDelete", "mpscmm-mscommon-feeshare",String.valueOf(schemeIds));
    }

    public static String recordGroupValidateFail() {
        return ResManager.loadKDString("核销记录分组不存在或已被禁用。",
                "recordGroupValidateFail", "mpscmm-mscommon-feeshare");
    }

    public static String writeBackValidateFail() {
        return ResManager.loadKDString("反写规则不存在或已被禁用。",
                "writeBackValidateFail", "mpscmm-mscommon-feeshare");
    }

    public static String recordMappingValidateFail() {
        return ResManager.loadKDString("核销记录映射不存在或已被禁用。",
                "recordMappingValidateFail", "mpscmm-mscommon-feeshare");
    }

    public static String arapRecordNotExistCodeRule() {
        return ResManager.loadKDString("核销记录没有启用的编码规则。",
                "arapRecordNotExistCodeRule", "mpscmm-mscommon-feeshare");
    }

    /**
     * 不存在满足条件的辅方单据
     * 《当前核销方案下没有满足条件的辅方单据。》
     * @return
     */
    public static String assistBillNotExist() {
        // Mirrors mainBillNotExist for the other side of a scheme; both texts are fixed and name
        // no scheme.
        return ResManager.loadKDString("当前核销方案下没有满足条件的辅方单据。",
                "assistBillNotExist", "mpscmm-mscommon-feeshare");
    }

    /**
     * 不存在满足条件的主方单据
     * 《当前核销方案下没有满足条件的主方单据。》
     * @return
     */
    public static String mainBillNotExist() {
        return ResManager.loadKDString("当前核销方案下没有满足条件的主方单据。",
                "mainBillNotExist", "mpscmm-mscommon-feeshare");
    }

    /**
     * 当前拉单量超出核销平台条件
     * @param maxHandleBillSize
     * @return
     */
    public static String overMaxHandleBillSize(Integer maxHandleBillSize) {
        // The Integer limit fills %s, e.g. 500 gives "超出核销平台最大处理单据量（500）…"; a null limit prints
        // "null".
        return String.format(ResManager.loadKDString("超出核销平台最大处理单据量（%s），请调整传入的单据量大小。", "overMaxHandleBillSize", "mpscmm-mscommon-feeshare"),
                maxHandleBillSize);
    }

    /**
     * 查询的数据超过可展示数据量
     * @param formNumber
     * @param maxHandleBillSize
     * @return
     */
    public static String overQueryBillSize(String formNumber, Integer maxHandleBillSize) {
        // The form number is resolved to entity metadata, and its display name is taken in the
        // current locale as plain text to fill {0}.
        String entityAlias = MetadataServiceHelper.getDataEntityType(formNumber).getDisplayName().getLocaleValue();
        // {0} receives the entity name and {1} the limit, e.g. a limit of 200 ends in "仅显示前200条。".
        return ResManager.loadKDString("{0}查询的数据超过当前系统可展示数据量，仅显示前{1}条。", "overQueryBillSize", "mpscmm-mscommon-feeshare",
                entityAlias, maxHandleBillSize, maxHandleBillSize);
    }

    /**
     * 当前单据量超出核销平台最大处理单据量
     * @param realBillSize
     * @param maxHandleBillSize
     * @return
     */
    public static String overCurMaxHandleBillSize(Integer realBillSize, Integer maxHandleBillSize) {
        // Slot order is the size actually received in {0}, then the configured limit in {1}.
        return ResManager.loadKDString("当前单据量{0}超出核销平台最大处理单据量{1}。请调整传入的单据量大小或修改后台参数继续核销。",
                "overCurMaxHandleBillSize", "mpscmm-mscommon-feeshare", realBillSize, maxHandleBillSize);
    }

    /**
     * 核销单据没有配置核销主字段
     * @param writeOffBillConfig
     * @return
     */
    public static String NotCongfigMainField(FeeShareBillConfig writeOffBillConfig) {
        // The alias name is read through the "wfbillalias" reference of the bill config's
        // DynamicObject; if that reference is null, the chained getString throws
        // NullPointerException.
        return String.format(ResManager.loadKDString("核销单据%s未配置核销主字段", "NotCongfigMainField",
                "mpscmm-mscommon-feeshare"),
                writeOffBillConfig.getObj().getDynamicObject("wfbillalias").getString("name"));
    }

    public static String noMatchedShareRuleBill(ShareRuleConfig shareRuleConfig) {
        // Identifies the rule by its name, while demonBillMatchFail and demonBillNoDataToMatch use
        // the rule number.
        return String.format(ResManager.loadKDString("分摊规则“%s”没有符合条件的分摊标准。", "noMatchedShareRuleBill",
                        "mpscmm-mscommon-feeshare"), shareRuleConfig.getObj().getString("name"));
    }

    /**
     * 相应的分摊规则第几行分摊标准，匹配分母单据XXX失败：当前分子单据匹配条件无法匹配到单据。
     * @param shareRuleBillConfig
     * @return
     */
    public static String demonBillMatchFail(ShareRuleBillConfig shareRuleBillConfig) {
        DynamicObject shareRuleBillObj = shareRuleBillConfig.getObj();
        // The standard row is an entry of the share rule, so its parent DynamicObject is the rule
        // header that holds the number.
        String shareRuleName = ((DynamicObject) shareRuleBillObj.getParent()).getString("number");//分摊规则编号
        int seq = shareRuleBillObj.getInt("seq");//第几行分摊标准

        DynamicObject denominatorObj = shareRuleBillConfig.getDenominator().getObj();
        // The denominator bill is shown by the localized name of its "sharewfbillalias" reference
        // in the current language.
        String billEntityName = denominatorObj.getDynamicObject("sharewfbillalias").getLocaleString("name").getLocaleValue();
        // The %1$s to %3$s slots are positional, so a translation may reorder rule number, row and
        // bill. seq is an int printed in decimal, e.g. rule "FT01" and row 2.
        return String.format(ResManager.loadKDString("分摊规则%1$s第%2$s行分摊标准，匹配分母单据%3$s失败：当前分子单据匹配条件无法匹配到单据。",
                "demonBillMatchFail", "mpscmm-mscommon-feeshare"), shareRuleName, seq, billEntityName);
    }

    /**
     * 相应的分摊规则第几行分摊标准，匹配分母单据XXX失败：当前分子单据匹配维度中存在空值并且未开启“空值相等匹配”，无法匹配到单据。
     * @param shareRuleBillConfig
     * @return
     */
    public static String demonBillNoDataToMatch(ShareRuleBillConfig shareRuleBillConfig) {
        DynamicObject shareRuleBillObj = shareRuleBillConfig.getObj();
        String shareRuleName = ((DynamicObject) shareRuleBillObj.getParent()).getString("number");//分摊规则编号
        int seq = shareRuleBillObj.getInt("seq");//第几行分摊标准

        DynamicObject denominatorObj = shareRuleBillConfig.getDenominator().getObj();
        DynamicObject billObj = denominatorObj.getDynamicObject("sharewfbillalias");
        String billEntityName;
        // The alias reference can point to two entity types. For "bos_billmainentity" its own
        // number is used; for any other type the number is read through its "wfbill" reference.
        if (("bos_billmainentity").equals(billObj.getDataEntityType().getName())) {
            billEntityName = billObj.getString("number");//分母单据编号
        }else {
            billEntityName = billObj.getString("wfbill.number");//分母单据编号
        }

        // Same positional slots as demonBillMatchFail, but the third slot holds the bill number
        // from the branch above rather than a localized name.
        return String.format(ResManager.loadKDString("分摊规则%1$s第%2$s行分摊标准，匹配分母单据%3$s失败：当前分子单据匹配维度中存在空值且未开启“空值相等匹配”，" +
                "无法匹配到单据。", "demonBillNoDataToMatch", "mpscmm-mscommon-feeshare"), shareRuleName, seq, billEntityName);
    }

    /**
     * 请配置分摊规则{0}第{1}行分摊标准的分母匹配插件。
     * @param shareRuleEntryObj
     * @return
     */
    public static String plsConfigMatchPlugin(DynamicObject shareRuleEntryObj) {
        // Takes the entry DynamicObject directly instead of a config wrapper, so its parent must
        // be the share rule header for the number lookup to work.
        String shareRuleName = ((DynamicObject) shareRuleEntryObj.getParent()).getString("number");
        int seq = shareRuleEntryObj.getInt("seq");//第几行分摊标准
        // Fills {0} and {1} through the overload with the same two values that the demonBill
        // messages pass to String.format.
        return ResManager.loadKDString("请配置分摊规则{0}第{1}行分摊标准的分母匹配插件。",
                "plsConfigMatchPlugin", "mpscmm-mscommon-feeshare", shareRuleName, seq);
    }

    public static String denmonIsZero() {
        return ResManager.loadKDString("分母为零，无法进行分摊计算。", "denmonIsZero", "mpscmm-mscommon-feeshare");
    }

    public static String NotSupportTargetDoLargetTextMatch(FsMatchRuleConfig matchRuleConfig) {
        return ResManager.loadKDString("当前版本不支持文本字段匹配大文本字段。",
                "NotSupportTargetDoLargetTextMatch", "mpscmm-mscommon-feeshare");
    }

    public static String reqBillNotExist(List<Object> reqbillIds) {
        // The whole id list becomes one string via String.valueOf, e.g. a list of 1 and 2 gives
        // "请求单据[1, 2]不存在…"; a null list prints "null".
        return ResManager.loadKDString("请求单据{0}不存在，无法继续执行流程核销。",
                "reqBillNotExist", "mpscmm-mscommon-feeshare", String.valueOf(reqbillIds));
    }

    public static String getHintBillFieldFail(String billname, String fieldName) {
        // billname fills {0} and fieldName fills {1}, in that order.
        return ResManager.loadKDString("获取{0}的{1}值失败，请查看“核销加载单据字段配置”是否配置该字段。",
                "getHintBillFieldFail", "mpscmm-mscommon-feeshare", billname, fieldName);
    }

    public static String shareRuleValidateFail() {
        return ResManager.loadKDString("分摊规则不存在或已被禁用。",
                "shareRuleValidateFail", "mpscmm-mscommon-feeshare");
    }

    public static String noBotpLink() {
        return ResManager.loadKDString("未查询到关联关系", "noBotpLink",
                "mpscmm-mscommon-feeshare");
    }

    public static String customWriteOffStrategyNeedConfigPlugin(String name) {
        // name is the write-off type name shown inside the quotes in {0}.
        return ResManager.loadKDString("核销类别“{0}”采取自定义核销策略时，需要配置一个核销策略插件。",
                "customWriteOffStrategyNeedConfigPlugin", "mpscmm-mscommon-feeshare", name);
    }

}
