/*
 * Builds localized captions for the steps of a write-off task: the extension hook after records
 * are generated, bill write-back per database, plugin execution and automatic bill generation.
 * writeBack relies on the private translateDBRoute to turn a database route code into a localized
 * database name before formatting it. All methods are static and keep no state.
 */
package kd.mpscmm.mscommon.writeoff.lang;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;

/**
 * task语言
 *
 */
public class TaskLang {

    public static String generateRecord() {
        return ResManager.loadKDString("核销记录生成后执行自定义扩展", "generateRecord", "mpscmm-mscommon-writeoff");
    }

    /**
     * The caption names the database being written back, not the bill, so the route passes through
     * translateDBRoute first.
     */
    public static String writeBack(String dbRout) {
        String dbAlias = translateDBRoute(dbRout);
        return String.format(ResManager.loadKDString("单据反写：%s", "writeBack", "mpscmm-mscommon-writeoff"), dbAlias);
    }

    /**
     * Maps each known route code to a localized database name, and any other code falls to default
     * and is returned unchanged; for example, "fi" gives the finance-database label while "abc"
     * gives "abc". A null route throws NullPointerException, because a switch on a String
     * dereferences it.
     */
    private static String translateDBRoute(String dbRout) {
        switch (dbRout) {
            case "scm":
                return ResManager.loadKDString("供应链库", "dbscm", "mpscmm-mscommon-writeoff");
            case "fi":
                return ResManager.loadKDString("财务库", "dbfi", "mpscmm-mscommon-writeoff");
            case "cal":
                return ResManager.loadKDString("存货核算库", "dbcal", "mpscmm-mscommon-writeoff");
            case "phm":
                return ResManager.loadKDString("制造云库", "dbphm", "mpscmm-mscommon-writeoff");
            case "drp":
                return ResManager.loadKDString("渠道库", "dbdrp", "mpscmm-mscommon-writeoff");
            case "qmc":
                return ResManager.loadKDString("质量云", "dbqmc", "mpscmm-mscommon-writeoff");
            case "icc":
                return ResManager.loadKDString("协同库", "dbicc", "mpscmm-mscommon-writeoff");
            case "taxc":
                return ResManager.loadKDString("税务库", "dbtaxc", "mpscmm-mscommon-writeoff");
            default:
                return dbRout;
        }
    }

    /**
     * Shows only the plugin's simple class name, so a class MyWfPlugin in any package appears as
     * “MyWfPlugin”.
     */
    public static String executePlugin(Class<? extends IKdtxWfPlugin> clazz) {
        return String.format(ResManager.loadKDString("执行插件“%s”", "executePlugin", "mpscmm-mscommon-writeoff"),
                clazz.getSimpleName());
    }

    /**
     * alias is inserted as given into the quoted slot of the caption.
     */
    public static String autoGenerateBill(String alias) {
        return String.format(ResManager.loadKDString("自动生成单据“%s”", "autoGenerateBill", "mpscmm-mscommon-writeoff"), alias);
    }

}
