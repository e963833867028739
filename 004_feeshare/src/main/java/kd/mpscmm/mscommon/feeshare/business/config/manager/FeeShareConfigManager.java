/*
 * Holds the configuration one fee-share run looks up by id: schemes, match rules, share rules,
 * record field mappings and write-back rules. Each getter checks its map first. Only on a miss
 * does it load the record through the business-data cache and build the config, so repeated calls
 * with one id return the same instance. A missing record throws KDBizException. For a scheme, the
 * run's log for that type is first marked with error type E. The maps are plain HashMaps with no
 * synchronisation.
 */
package kd.mpscmm.mscommon.feeshare.business.config.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsMatchRuleConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsSchemeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsWriteBackRuleConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.ShareRuleConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.FeeShareExecuteContext;
import kd.mpscmm.mscommon.feeshare.lang.EngineLang;
import kd.mpscmm.mscommon.writeoff.business.config.vo.RecordMappingConfig;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;

/**
 * 一次分摊的配置缓存：分摊方案、匹配规则、分摊规则、反写规则、记录字段映射，第一次使用时加载
 */
public class FeeShareConfigManager {

    /**
     * 配置不存在时记下所属分摊类型日志的错误类型
     */
    private final FeeShareExecuteContext executeContext;

    /**
     * Filled by both getSchemeConfigs and getSchemeConfigById, so a scheme built by one is reused
     * by the other.
     */
    private final Map<Long, FsSchemeConfig> schemeConfigMap = new HashMap<>(8);

    private final Map<Long, FsMatchRuleConfig> matchRuleConfigMap = new HashMap<>(8);

    private final Map<Long, ShareRuleConfig> shareRuleConfigMap = new HashMap<>(8);

    /**
     * Keyed by sbs_billfieldmapping id.
     */
    private final Map<Long, RecordMappingConfig> recordMappingConfigMap = new HashMap<>(8);

    /**
     * 分摊类型id -> 单据别名 -> 反写值
     */
    private final Map<Long, Map<String, List<FsWriteBackRuleConfig>>> writeBackRuleMap = new HashMap<>(8);

    public FeeShareConfigManager(FeeShareExecuteContext executeContext) {
        this.executeContext = executeContext;
    }

    /**
     * 分摊类型的全部分摊方案
     */
    public List<FsSchemeConfig> getSchemeConfigs(Long typeId) {
        // The scheme list of the type is queried on every call, but a scheme whose config is
        // already cached is not rebuilt from the fresh record. The result follows the order of the
        // loaded map's values.
        List<FsSchemeConfig> configs = new ArrayList<>(4);
        for (DynamicObject scheme : BusinessDataServiceHelper.loadFromCache("msmod_scheme", new QFilter("writeofftype", "=", typeId).toArray()).values()) {
            FsSchemeConfig config = schemeConfigMap.computeIfAbsent((Long) scheme.getPkValue(), id -> FsSchemeConfig.build(scheme));
            configs.add(config);
        }
        return configs;
    }

    /**
     * 分摊方案，不存在时该分摊类型的日志记错误类型E并报错
     */
    public FsSchemeConfig getSchemeConfigById(Long schemeId, Long typeId) {
        // Uses an explicit get and put so the miss path can mark the type's log before throwing.
        // Nothing is cached when the scheme is missing.
        FsSchemeConfig config = schemeConfigMap.get(schemeId);
        if (config == null) {
            DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(schemeId, "msmod_scheme");
            if (scheme == null) {
                executeContext.getWriteOffLogByTypeId(typeId).setErrorType("E");
                throw new KDBizException(EngineLang.schemeValidateFailDelete(schemeId));
            }
            config = FsSchemeConfig.build(scheme);
            schemeConfigMap.put(schemeId, config);
        }
        return config;
    }

    /**
     * 匹配规则，不存在时报错
     */
    public FsMatchRuleConfig getMatchRuleConfig(Long matchRuleId) {
        // If load throws, computeIfAbsent stores no entry, so a later call tries the load again.
        // The message argument is built on every miss, before the load is tried.
        return matchRuleConfigMap.computeIfAbsent(matchRuleId, id -> FsMatchRuleConfig.build(load(id, "msmod_matchrule", EngineLang.matchValidateFailDelete(id))));
    }

    /**
     * 分摊规则，不存在时报错
     */
    public ShareRuleConfig getShareRuleConfig(Long shareRuleId) {
        return shareRuleConfigMap.computeIfAbsent(shareRuleId, id -> ShareRuleConfig.build(load(id, "msmod_sharerule", EngineLang.shareRuleValidateFail())));
    }

    /**
     * 记录字段映射，不存在时报错
     */
    public RecordMappingConfig getRecordMappingConfig(Long mappingId) {
        return recordMappingConfigMap.computeIfAbsent(mappingId, id -> RecordMappingConfig.build(load(id, "sbs_billfieldmapping", EngineLang.recordMappingValidateFail())));
    }

    /**
     * 分摊类型反写规则中该单据别名的反写值，没有时为空
     */
    public List<FsWriteBackRuleConfig> getWriteBackRuleConfigs(Long typeId, String billAlias) {
        // The first call for a type loads all its write-back rules and groups every formula row
        // under the alias key of its rule-bill row. Later calls for that type only look up the
        // alias. For example, bill rows aliased X with two formulas and Y with one give {X: [f1,
        // f2], Y: [f3]}.
        Map<String, List<FsWriteBackRuleConfig>> aliasRules = writeBackRuleMap.computeIfAbsent(typeId, id -> {
            Map<String, List<FsWriteBackRuleConfig>> rules = new HashMap<>(4);
            for (DynamicObject rule : BusinessDataServiceHelper.loadFromCache("msmod_rewriterule", new QFilter("writeofftype", "=", id).toArray()).values()) {
                for (DynamicObject ruleBill : rule.getDynamicObjectCollection("rewritebillentity")) {
                    String alias = CommonHelper.getWfBillKey(ruleBill.getDynamicObject("wfbillalias"));
                    for (DynamicObject formula : ruleBill.getDynamicObjectCollection("rewtformulentity")) {
                        // Rule-bill rows with the same alias, even from different rules, append to
                        // one list in load order.
                        rules.computeIfAbsent(alias, k -> new ArrayList<>(4)).add(new FsWriteBackRuleConfig(formula));
                    }
                }
            }
            return rules;
        });
        // An unknown alias gets a fresh empty list that is not stored, so changes to it affect
        // nothing cached.
        return aliasRules.getOrDefault(billAlias, new ArrayList<>(0));
    }

    /**
     * Shared miss handling for the computeIfAbsent getters: returns the record, or throws with the
     * given message when the cache load gives null.
     */
    private static DynamicObject load(Long id, String entity, String missingMessage) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(id, entity);
        if (obj == null) {
            throw new KDBizException(missingMessage);
        }
        return obj;
    }
}
