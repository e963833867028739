/*
 * Per-execution cache of write-off configuration objects, with each kind held in its own map and
 * filled through the add methods. Write-off type, match rule, scheme and record mapping lookups
 * throw KDBizException when the id is absent. Match rule and scheme misses also set
 * ERROR_RULE_FORBIT on the write-off log of the given type before throwing. Record group,
 * write-back and workflow-scheme lookups return null instead. The constructor's context is used
 * only for that log marking.
 */
package kd.mpscmm.mscommon.writeoff.business.config.manager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.RecordGroupConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.RecordMappingConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WorkflowSchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteBackConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffNLogInfo;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffNLogConsts;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 核销单据部分的配置缓存管理器
 *
 */
public class WriteOffConfigManager {

	/**
	 * Keyed by WriteOffTypeConfig.getId().
	 */
	private Map<Long, WriteOffTypeConfig> writeOffTypeConfigMap = new HashMap<>(16);

	private Map<Long, SchemeConfig> schemeConfigMap = new HashMap<>(16);
	
	/**
	 * Keyed by the config's objId, which must be a Long because it is cast for the key.
	 */
	private Map<Long, MatchRuleConfig> matchRuleConfigMap = new HashMap<>(16);
	
	/**
	 * Keyed by write-off type id, so each type holds at most one workflow scheme and a later add
	 * replaces the earlier one.
	 */
	private Map<Long, WorkflowSchemeConfig> wflowSchemeConfigMap = new HashMap<>(16);

	/**
	 * Keyed by the write-off type id taken from the config in addRecordGroupConfig, so
	 * getRecordGroupConfigById must be given that id.
	 */
	private Map<Long, RecordGroupConfig> recordGroupConfigMap = new HashMap<>(16);

	/**
	 * Keyed by write-off type id, so a later add for the same type replaces the earlier config.
	 */
	private Map<Long, WriteBackConfig> writeBackConfigMap = new HashMap<>(16);
	
	private Map<Long, RecordMappingConfig> recordMappingConfigMap = new HashMap<>(16);

	private WriteOffExecuteContext wfExecuteContext;

	public WriteOffConfigManager(WriteOffExecuteContext wfExecuteContext) {
		this.wfExecuteContext = wfExecuteContext;
	}

	public WriteOffTypeConfig getWfTypeConfigById(Long wfTypeId) {
		WriteOffTypeConfig writeOffTypeConfig = writeOffTypeConfigMap.get(wfTypeId);
		if (writeOffTypeConfig == null) {
			throw new KDBizException(EngineLang.wfTypeValidateFail());
		}
		return writeOffTypeConfig;
	}

	/**
	 * 以核销类型配置的id作为key
	 * @param wftypeConfig wftypeConfig
	 */
	@SdkDeprecated
	public void addWriteOffTypeConfig(WriteOffTypeConfig wftypeConfig) {
		writeOffTypeConfigMap.put(wftypeConfig.getId(), wftypeConfig);
	}

	public List<WriteOffTypeConfig> getAllWriteOffTypeConfigs(){
		return new ArrayList<>(this.writeOffTypeConfigMap.values());
	}
	
	public void addMatchRuleConfig(MatchRuleConfig config) {
		if (config != null) {
			// Null configs are ignored. A non-Long objId fails on the cast.
			matchRuleConfigMap.put((Long) config.getObjId(), config);
		}
	}
	
	public MatchRuleConfig getMatchRuleConfigById(Long matchRuleId, Long typeId) {
		MatchRuleConfig config = matchRuleConfigMap.get(matchRuleId);
		if (config == null) {
			// 记录校验失败的错误类型
			WriteOffNLogInfo logInfo = wfExecuteContext.getWriteOffLogByTypeId(typeId);
			logInfo.setErrorType(WriteOffNLogConsts.ERROR_RULE_FORBIT);
			
			DynamicObject matchRuleObj = BusinessDataServiceHelper.loadSingle(matchRuleId, "msmod_matchrule");
			if (matchRuleObj != null) {
				throw new KDBizException(EngineLang.matchValidateFailBan(matchRuleObj.getString("number")));
			}
			
			throw new KDBizException(EngineLang.matchValidateFailDelete(matchRuleId));
		}
		return config;
	}
	
	public MatchRuleConfig getMatchRuleConfigBySchemeId(Long schemeId, Long typeId) {
		SchemeConfig schemeConfig = getSchemeConfigById(schemeId, typeId);
		// A scheme without conditions has no match rule, so callers receive null and must handle
		// it. The match-rule lookup and its error path are then skipped.
		if (schemeConfig.isNoCondition()) {
			return null;
		}
		return getMatchRuleConfigById(schemeConfig.getMatchRuleId(), typeId);
	}

	/**
	 * 以方案id作为key
	 * @param config config
	 */
	@SdkDeprecated
	public void addSchemeContextConfig(SchemeConfig config) {
		if (config != null) {
			schemeConfigMap.put(config.getId(), config);
		}
	}

	public SchemeConfig getSchemeConfigById(Long schemeId, Long typeId) {
		SchemeConfig schemeConfig = schemeConfigMap.get(schemeId);
		if (schemeConfig == null) {
			// 记录校验失败的错误类型
			WriteOffNLogInfo logInfo = wfExecuteContext.getWriteOffLogByTypeId(typeId);
			logInfo.setErrorType(WriteOffNLogConsts.ERROR_RULE_FORBIT);
			
			// Same error path as for match rules: the log is marked first, then the message uses
			// the scheme's number if the record exists, or its id otherwise.
			DynamicObject schemeObj = BusinessDataServiceHelper.loadSingle(schemeId, "msmod_scheme");
			if (schemeObj != null) {
				throw new KDBizException(EngineLang.schemeValidateFailBan(schemeObj.getString("number")));
			}
			
			throw new KDBizException(EngineLang.schemeValidateFailDelete(schemeId));
		}
		return schemeConfig;
	}

	@SdkDeprecated
	public RecordMappingConfig getMappingConfigById(long mappingId) {
		// The primitive id is boxed to Long for the lookup, matching keys added through
		// addRecordMappingConfig.
		RecordMappingConfig recordMappingConfig = recordMappingConfigMap.get(mappingId);
		if (recordMappingConfig == null) {
			throw new KDBizException(EngineLang.recordMappingValidateFail());
		}
		return recordMappingConfig;
	}

	public Collection<RecordMappingConfig> getAllConfig() {
		// Returns the map's live values view, so later additions show through. The other getAll
		// methods return copies.
		return recordMappingConfigMap.values();
	}

	public List<SchemeConfig> getAllSchemeConfigs() {
		return new ArrayList<>(this.schemeConfigMap.values());
	}

	public Map<Long, RecordGroupConfig> getRecordGroupConfigMap() {
		// Returns the map itself, so caller changes alter this manager's state.
		return recordGroupConfigMap;
	}

	public RecordGroupConfig getRecordGroupConfigById(Long matchGroupId) {
		// Returns null when no group was added for the id.
		return recordGroupConfigMap.get(matchGroupId);
	}

	public WriteBackConfig getWriteBackConfigById(Long backConfId) {
		return writeBackConfigMap.get(backConfId);
	}

	@SdkDeprecated
	public void addRecordMappingConfig(RecordMappingConfig rmConfig) {
		if (rmConfig != null) {
			recordMappingConfigMap.put((Long) rmConfig.getObjId(), rmConfig);
		}
	}

	public void addWorkflowSchemeConfig(WorkflowSchemeConfig schemeConfig) {
		if (schemeConfig != null) {
			wflowSchemeConfigMap.put(schemeConfig.getWriteOffTypeId(), schemeConfig);
		}
	}

	public WorkflowSchemeConfig getWorkflowSchemeByWriteOffTypeId(Long writeOffTypeId) {
		return wflowSchemeConfigMap.get(writeOffTypeId);
	}
	
	public List<WorkflowSchemeConfig> getAllWorkflowScheme(){
		return new ArrayList<>(this.wflowSchemeConfigMap.values());
	}

	public void addRecordGroupConfig(RecordGroupConfig groupConfig) {
		if (groupConfig != null) {
			recordGroupConfigMap.put(groupConfig.getWriteOffTypeId(), groupConfig);
		}
	}

	public void addWriteBackConfg(WriteBackConfig writeBackConfig) {
		if (writeBackConfig != null) {
			// A later write-back config for the same write-off type replaces the earlier one.
			writeBackConfigMap.put(writeBackConfig.getWriteOffTypeId(), writeBackConfig);
		}
	}
}
