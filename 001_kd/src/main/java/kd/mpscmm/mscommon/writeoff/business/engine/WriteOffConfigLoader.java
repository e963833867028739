/*
 * Fills the execution context's configuration manager for each requested write-off type, reading
 * platform entities through the cache-backed BusinessDataServiceHelper. The type config is
 * registered first so later lookups by type ID succeed. Schemes, match rules, workflow schemes and
 * write-back rules are added next. Record group configs are bound last, after everything else for
 * the type is registered.
 */
package kd.mpscmm.mscommon.writeoff.business.engine;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffConfigManager;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.RecordGroupConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.RecordMappingConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WorkflowSchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteBackConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;

/**
 * 核销配置加载：把核销类型及其核销方案、匹配规则、流程核销方案、记录映射、记录分组、回写规则加载到执行上下文的配置缓存
 */
public class WriteOffConfigLoader {

    /**
     * @param executeContext 执行上下文
     * @param typeIds 本次核销涉及的核销类型
     */
    public static void load(WriteOffExecuteContext executeContext, Collection<Long> typeIds) {
        WriteOffConfigManager manager = executeContext.getConfigManager();
        // Created once per call and shared by all types for the merge-auto-bill setting.
        WriteOffParamManager paramManager = WriteOffParamManager.create();
        for (Long typeId : typeIds) {
            WriteOffTypeConfig typeConfig = WriteOffTypeConfig.buildById(typeId);
            typeConfig.setMergeAutoBill(paramManager.getMergeAutoBillTypes().contains(typeId));
            manager.addWriteOffTypeConfig(typeConfig);
            // Record mappings come from the type's own mapping IDs, each loaded singly from
            // sbs_billfieldmapping.
            for (Long mappingId : typeConfig.getRecordMappingIdByWfType()) {
                manager.addRecordMappingConfig(RecordMappingConfig.build(BusinessDataServiceHelper.loadSingleFromCache(mappingId, "sbs_billfieldmapping")));
            }
            for (DynamicObject scheme : loadByType("msmod_scheme", "writeofftype", typeId)) {
                manager.addSchemeContextConfig(SchemeConfig.build(scheme));
            }
            for (DynamicObject matchRule : loadByType("msmod_matchrule", "writeofftype", typeId)) {
                manager.addMatchRuleConfig(MatchRuleConfig.build(matchRule));
            }
            for (DynamicObject workflowScheme : loadByType("msmod_workflowscheme", "writeofftype", typeId)) {
                manager.addWorkflowSchemeConfig(WorkflowSchemeConfig.build(workflowScheme));
            }
            for (DynamicObject writeBackRule : loadByType("msmod_rewriterule", "writeofftype", typeId)) {
                manager.addWriteBackConfg(WriteBackConfig.build(writeBackRule));
            }
            // Record groups are filtered on wftype, while the other entities use writeofftype.
            for (DynamicObject recordGroup : loadByType("msmod_wfrecordgroup", "wftype", typeId)) {
                RecordGroupConfig groupConfig = RecordGroupConfig.build(recordGroup);
                manager.addRecordGroupConfig(groupConfig);
                // Binding receives the manager and the type ID, and runs after the group config is
                // added and after the type's other configs are registered.
                groupConfig.bindRecordSrcFiedConfigs(manager, typeId);
            }
        }
    }

    private static Collection<DynamicObject> loadByType(String entity, String typeField, Long typeId) {
        // Loads every row of the entity whose type field equals typeId; an empty result adds
        // nothing.
        return BusinessDataServiceHelper.loadFromCache(entity, new QFilter(typeField, "=", typeId).toArray()).values();
    }
}
