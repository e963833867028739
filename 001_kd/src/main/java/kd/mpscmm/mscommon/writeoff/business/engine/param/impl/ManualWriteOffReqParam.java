/*
 * Manual write-off request that adds two things to the shared scheme config: a list of per-bill
 * main field amounts and a list of bill id sets taken from the extension parameters.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.param.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.sdk.annotation.SdkDeprecated;

/**
* 手工核销的请求参数
*/
@SdkDeprecated
public class ManualWriteOffReqParam extends AbstractManualReqParam {

	private List<Map<Object, BigDecimal>> curMainFieldValueMaps;
	
	private List<Set<Object>> billIdMaps = new ArrayList<Set<Object>>(16);

	@SdkDeprecated
	public ManualWriteOffReqParam(Long wfTypeId, Map<String, Object> schemaMap, Date wfDate,
								  List<Map<Object, BigDecimal>> curMainFieldValueMaps, Map<String, Object> params) {
		super(wfTypeId, schemaMap, wfDate, params);
		this.curMainFieldValueMaps = curMainFieldValueMaps;
		// The empty default list is kept only when params is null; otherwise whatever params holds
		// under billIdsMap replaces it without a check.
		if (params != null) {
			this.billIdMaps = (List)params.get("billIdsMap");
		}
	}

	public List<Map<Object, BigDecimal>> getCurMainFieldValueMaps() {
		return curMainFieldValueMaps;
	}

	public List<Set<Object>> getBillIdMaps() {
		return billIdMaps;
	}

}
