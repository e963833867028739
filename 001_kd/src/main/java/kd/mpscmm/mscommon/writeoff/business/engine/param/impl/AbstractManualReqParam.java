/*
 * Holds the inputs of a manual write-off request: the type id, the scheme option map, the
 * write-off date and the extension parameters. At construction it derives a
 * SchemeContextManualConfig from the scheme map, so callers read typed settings through
 * getSchemeContextConfig instead of raw map keys. The config is built once in the constructor, so
 * later changes to the map or to params do not reach it.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.param.impl;

import java.util.Date;
import java.util.Map;

import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeContextManualConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.param.IWriteOffReqParam;
import kd.mpscmm.mscommon.writeoff.common.consts.CommonConst;
import kd.sdk.annotation.SdkDeprecated;

public abstract class AbstractManualReqParam implements IWriteOffReqParam{
	
	private Long wfTypeId; //核销类别ID
	private Map<String, Object> schemaMap;
    private Date wfDate;
    private SchemeContextManualConfig schemeContextConfig;

    //扩展参数
	private Map<String, Object> params;

	public AbstractManualReqParam(Long wfTypeId, Map<String, Object> schemaMap, Date wfDate, Map<String, Object> params) {
		super();
		this.wfTypeId = wfTypeId;
		this.schemaMap = schemaMap;
		this.wfDate = wfDate;
		this.params = params;
		// Runs last so that wfDate is already assigned when the config copies it; schemaMap must
		// be non-null at this point.
		this.initConfig();
	}
	
	private void initConfig() {
		SchemeContextManualConfig schemeContextConfig = new SchemeContextManualConfig();
        schemeContextConfig.setSingle((Boolean)schemaMap.get("sub_unilateral"));
        schemeContextConfig.setEqualsFirst((Boolean)schemaMap.get("sub_equalsfirst"));
        schemeContextConfig.setOnlyEquals((Boolean)schemaMap.get("sub_onlyequals"));
        schemeContextConfig.setWhole((Boolean)schemaMap.get("sub_whole"));
        schemeContextConfig.setManualWhole((Boolean)schemaMap.get("sub_whole"));
        schemeContextConfig.setSchemeId((Long)schemaMap.get("sub_wf_scheme"));
        schemeContextConfig.setWriteOffDate(this.wfDate);
        // Only sub_lastwhole gets an explicit default: an absent key gives false, while the other
        // flags pass whatever the map yields straight to their setters.
        Object lastWhole = schemaMap.get("sub_lastwhole");
        if (lastWhole != null) {
            schemeContextConfig.setLastWhole((Boolean)schemaMap.get("sub_lastwhole"));
        } else {
            schemeContextConfig.setLastWhole(false);
        }
        // 手工核销模式
        schemeContextConfig.setWfMode(CommonConst.WF_MODE_MANUAL);
        
        // The config, with its mode fixed to manual, is stored only after every field has been
        // set.
        this.schemeContextConfig = schemeContextConfig;
	}

	public Long getWfTypeId() {
		return wfTypeId;
	}

	@SdkDeprecated
	public Map<String, Object> getSchemaMap() {
		return schemaMap;
	}

	public Date getWfDate() {
		return wfDate;
	}

	public SchemeContextManualConfig getSchemeContextConfig() {
		return schemeContextConfig;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}
}
