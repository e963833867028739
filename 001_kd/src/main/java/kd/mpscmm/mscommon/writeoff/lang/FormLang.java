/*
 * Supplies the localized message texts that the write-off module shows for validation failures and
 * operation results. Each static method loads one resource string by its key from the
 * mpscmm-mscommon-writeoff project. The methods hold no state and can be called in any order.
 * Messages with parameters are filled in one of two ways: texts with %s or %1$s placeholders are
 * loaded first and then filled by String.format, while texts with {0} placeholders receive their
 * arguments as extra loadKDString parameters.
 */
package kd.mpscmm.mscommon.writeoff.lang;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 语言
 *
 */
public class FormLang {

    public static String witeOffTypeNotExist() {
        return ResManager.loadKDString("核销类别不存在，请先输入核销类别参数。", "witeOffTypeNotExist",
                "mpscmm-mscommon-writeoff");
    }

    /**
     * Declared to return Object, but the value is the String loaded by loadKDString; it is a noun
     * label rather than a sentence, as is noWriteOffNumber.
     */
    public static Object curWriteOffNumber() {
        return ResManager.loadKDString("本次核销数据", "curWriteOffNumber",
                "mpscmm-mscommon-writeoff");
    }

    public static String plsSelectWriteOffType() {
        return ResManager.loadKDString("请先选择核销类别。", "MsModGeneratePlugin_0",
                "mpscmm-mscommon-writeoff");
    }

    public static String plsBindWriteOffTypeGroup() {
        return ResManager.loadKDString("请先在界面绑定的菜单中维护核销类别分组参数。", "plsBindWriteOffTypeGroup",
                "mpscmm-mscommon-writeoff");
    }
    public static String notFindWriteOffTypeGroup() {
        return ResManager.loadKDString("未找到界面配置的核销类别分组。", "notFindWriteOffTypeGroup",
                "mpscmm-mscommon-writeoff");
    }
    public static Object noWriteOffNumber() {
        return ResManager.loadKDString("未核销数据", "noWriteOffNumber",
                "mpscmm-mscommon-writeoff");
    }

    /**
     * Chooses the text by emptiness alone: an empty list gives the "no snapshot added" message and
     * any other list gives the success message, so the count of added objects never appears; a
     * null list throws NullPointerException at isEmpty.
     */
    public static String addSnapshotSucess(List<WriteOffObjectBase> addObjs) {
        if (addObjs.isEmpty()) {
            return ResManager.loadKDString("没有添加核销快照。", "noneSnapshot",
                    "mpscmm-mscommon-writeoff");
        } else {
            //添加核销快照成功
            return ResManager.loadKDString("添加核销快照成功。", "addSnapshotSucess",
                    "mpscmm-mscommon-writeoff");
        }
    }

    public static String billNotExist() {
        return ResManager.loadKDString("单据不存在。", "billNotExist",
                "mpscmm-mscommon-writeoff");
    }

    public static String plsInsertShareBillDenominator() {
        return ResManager.loadKDString("请录入“分摊权重”为“分母”的“分摊依据单据”。", "plsInsertShareBillDenominator",
                "mpscmm-mscommon-writeoff");
    }
    public static String wfBillIsNotInvolved() {
        return ResManager.loadKDString("当前分录未开启 “参与核销”无法设置完全核销字段。", "wfBillIsNotInvolved",
                "mpscmm-mscommon-writeoff");
    }

    /**
     * Names the disabled data by the property's display name in the current locale (%1$s) followed
     * by the quoted value (%2$s); for example, a property shown as Currency with value CNY reads
     * Currency “CNY” followed by the "disabled, cannot enable" text.
     */
    public static String dataNotEnable(IDataEntityProperty property, String dataValue) {
        return String.format(ResManager.loadKDString("%1$s“%2$s”已被禁用，无法启用该数据。", "dataNotEnable",
                "mpscmm-mscommon-writeoff"),property.getDisplayName().getLocaleValue(), dataValue);
    }

    /**
     * Same layout as dataNotEnable, but the first slot is the referencing entity type's localized
     * display name and the second is the number of the referencing record, explaining why the
     * current data cannot be disabled.
     */
    public static String refDataEnable(MainEntityType entityType, String refDataNum) {
        return String.format(ResManager.loadKDString("%1$s“%2$s”引用了当前数据，无法禁用该数据。", "refDataEnable",
                "mpscmm-mscommon-writeoff"),entityType.getDisplayName().getLocaleValue(), refDataNum);
    }

    public static String notAllowMultMainShare() {
        return ResManager.loadKDString("不允许有两个“分摊主方”。", "notAllowMultMainShare",
                "mpscmm-mscommon-writeoff");
    }

    public static String writeOffTypeNotConfigMainShare() {
        return ResManager.loadKDString("当前核销类别没有配置“分摊主方”。","writeOffTypeNotConfigMainShare",
                "mpscmm-mscommon-writeoff");
    }

    public static String witeOffTypeNotConfigShareBill() {
        return ResManager.loadKDString("核销类别没有配置非分摊主方单据。","witeOffTypeNotConfigShareBill",
                "mpscmm-mscommon-writeoff");
    }

    public static String olnyOneDenomAndNumer() {
        return ResManager.loadKDString("分摊单据关联的分摊标准字段只能配置一行分摊权重为分子、一行分摊权重为分母的分录行。","olnyOneDenomAndNumer",
                "mpscmm-mscommon-writeoff");
    }

    /**
     * seq is the row of the allocation-standard precondition entry being checked, and it fills the
     * single %s; onlyOneNumerator uses the same layout.
     */
    public static String onlyOneDenominator(int seq) {
        return String.format(ResManager.loadKDString("分摊标准前置条件第%s行，分摊单据关联的分摊标准字段只能有一行分摊权重为分母的分录行。",
                "onlyOneDenominator", "mpscmm-mscommon-writeoff"), seq);
    }

    public static String onlyOneNumerator(int seq) {
        return String.format(ResManager.loadKDString("分摊标准前置条件第%s行，分摊单据关联的分摊标准字段只能有一行分摊权重为分子的分录行。",
                "onlyOneNumerator", "mpscmm-mscommon-writeoff"), seq);
    }

    /**
     * Reports all offending rows in one message by stripping the brackets from List.toString, so
     * rows [2, 5] become "2, 5"; an empty list leaves the row slot blank.
     */
    public static String filterConditionNotAllowNull(List<Integer> noneConfigSeqs) {
        return String.format(ResManager.loadKDString("分摊标准前置条件第%s行，“条件过滤”不能为空。",
                "filterConditionNotAllowNull", "mpscmm-mscommon-writeoff"),
                noneConfigSeqs.toString().replace("[", "").replace("]", ""));
    }

    /**
     * seq is the precondition row and subseq is the allocation-standard row inside it, in that
     * order, so swapping the arguments would misreport the location; this text covers the
     * source-field value mode.
     */
    public static String plsInsertFieldKey(int seq, int subseq) {
        return String.format(ResManager.loadKDString("分摊标准前置条件第%1$s行：分摊标准第%2$s行分摊标准取值方式为源单字段，请录入分摊标准字段。",
                "plsInsertFieldKey", "mpscmm-mscommon-writeoff"), seq ,subseq);
    }

    /**
     * Uses the same two-level row location as plsInsertFieldKey, for the dynamic-field value mode.
     */
    public static String plsInsertPluginField(int seq, int subseq) {
        return String.format(ResManager.loadKDString("分摊标准前置条件第%1$s行：分摊标准第%2$s行分摊标准取值方式为动态字段，请录入动态字段。",
                "plsInsertseqPluginField", "mpscmm-mscommon-writeoff"),seq ,subseq);
    }

    /**
     * Reads the "name" property of the numerator bill and of the denominator bill to fill %2$s and
     * %3$s, so both objects need that property loaded.
     */
    public static String plsConfigSrcToTgtBillMatchEntry(int seq, DynamicObject numBill, DynamicObject demBill) {
        return String.format(ResManager.loadKDString("请配置分摊标准前置条件第%1$s行，%2$s到%3$s的匹配条件。",
                "plsInsertPluginField", "mpscmm-mscommon-writeoff"),
                seq, numBill.getString("name"), demBill.getString("name"));
    }

    public static String plsInsertlineMatchType(int seq) {
        return String.format(ResManager.loadKDString("请录入分摊标准前置条件第%s行的“分摊分母单据匹配类型”。",
                "plsInsertlineMatchType", "mpscmm-mscommon-writeoff"), seq);
    }

    @SdkDeprecated
    public static String schemeNotConfigShareRule() {
        return ResManager.loadKDString("当前核销方案未配置分摊规则。","schemeNotConfigShareRule",
                "mpscmm-mscommon-writeoff");
    }

    /**
     * Validation text for the rule that, under the allocation write-off type, only the first row
     * may enable the allocation main party.
     */
    public static String writeOffTypeMustConfigFristLineMainShare() {
        return ResManager.loadKDString("核销类型为分摊时，只能第一行开启分摊主方。","writeOffTypeMustConfigFristLineMainShare",
                "mpscmm-mscommon-writeoff");
    }

    public static String writeOffTypeOnlySupportTwoBill() {
        return ResManager.loadKDString("核销类型为费用分摊时，只支持两方进行分摊。","writeOffTypeOnlySupportTwoBill",
                "mpscmm-mscommon-writeoff");
    }

    public static String writeOffTypeAliasIsEmpty(int seq) {
        return String.format(ResManager.loadKDString("“核销类别”的“核销单据标识”分录第%s行为空，请检查并修改。",
                "writeOffTypeAliasIsEmpty", "mpscmm-mscommon-writeoff"), seq);
    }

    @SdkDeprecated
    public static String feeShareNotSupport(IDataEntityProperty prop) {
        return ResManager.loadKDString("费用分摊不支持{0}", "feeShareNotSupport",
                "mpscmm-mscommon-writeoff", prop.getDisplayName().getLocaleValue());
    }

    public static String plsParentEntrySelect(String entrydisplayName){
        return ResManager.loadKDString("请选择{0}分录行。", "plsParentEntrySelect",
                "mpscmm-mscommon-writeoff", entrydisplayName);
    }

    public static String notFitScheme() {
        return ResManager.loadKDString("没有适用于当前单据的核销方案。", "notFitScheme",
                "mpscmm-mscommon-writeoff");
    }

    public static String notSupportFeeShareOp() {
        return ResManager.loadKDString("当前核销类型为分摊，不支持进行核销操作。", "notSupportFeeShareOp",
                "mpscmm-mscommon-writeoff");
    }

    /**
     * seq goes to loadKDString as the {0} argument and names the row whose write-off category is
     * duplicated.
     */
    public static String entryExistWriteOffType(int seq) {
        return ResManager.loadKDString("第{0}行核销类别重复，请检查并修改。",
                "entryExistWriteOffType", "mpscmm-mscommon-writeoff", seq);
    }

    /**
     * Same pattern as entryExistWriteOffType, but for a duplicated process write-off scheme.
     */
    public static String entryExistWriteOffScheme(int seq) {
        return ResManager.loadKDString("第{0}行流程核销方案重复，请检查并修改。",
                "entryExistWriteOffScheme", "mpscmm-mscommon-writeoff", seq);
    }
}
