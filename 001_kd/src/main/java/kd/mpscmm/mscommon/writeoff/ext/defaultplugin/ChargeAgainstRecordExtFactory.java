/*
 * Forwards the start and end hooks of saving charge-against records to each plugin from
 * getPlugins, passing the caller's parameter object and lists through unchanged.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfParam;
import kd.mpscmm.mscommon.writeoff.business.engine.core.ca.IChargeAgainstRecordPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.PurSalChargeAgainstPlugin;

/**
 * 冲销记录扩展插件工厂类
 *
 */
public class ChargeAgainstRecordExtFactory {

    /**
     * 冲销记录保存开始
     *
     * @param ecParam  核销参数
     * @param caRecord 冲销记录
     */
    public static void beginChargeAgainstRecordSave(BackWfParam ecParam, List<DynamicObject> caRecord) {
        // getPlugins builds new instances on each call, so the plugin told here is a different
        // object from the one endRecordSave later reaches, and state cannot pass between the two
        // hooks through it.
        getPlugins().forEach(plugin -> plugin.beginChargeAgainstRecordSave(ecParam, caRecord));
    }

    /**
     * 记录保存结束
     *
     * @param ecParam   核销参数
     * @param recordList 单据记录
     * @param result    冲销记录
     */
    public static void endRecordSave(BackWfParam ecParam, List<DynamicObject> recordList, List<DynamicObject> result) {
        getPlugins().forEach(plugin -> plugin.endRecordSave(ecParam, recordList, result));
    }

    public static List<IChargeAgainstRecordPlugin> getPlugins() {
        // The list always holds exactly one plugin, newly created per call, and cannot be modified
        // by callers.
        return Collections.singletonList(new PurSalChargeAgainstPlugin());
    }
}
