/*
 * For four write-off types, asks for org to be read on export declarations through preparePropKey.
 * It then sets the generated record's org from the first declaration object in the write-off.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 出口退税核销结果插件：核销结果（核销记录）的组织取记录中出口报关单的组织。
 */
public class HxResultFormplugin implements IWriteOffPlugin {

	@Override
	public Set<Long> getWriteOffTypeIds() {
		return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_WMQY_SDPP, WriteOffTypeIdConst.HXLB_WMQY_SDPP_SDP,
				WriteOffTypeIdConst.HXLB_WMQY_LDPP, WriteOffTypeIdConst.HXLB_SCQY);
	}

	/**
	 * 核销对象上要读的字段：出口报关单的组织
	 */
	@Override
	public Map<String, Set<String>> preparePropKey() {
		Map<String, Set<String>> fieldMap = new HashMap<>(4);
		// Only declarations need org, the single value read in beforeWfRecordGenerate.
		fieldMap.put("tdm_export_declaration", new HashSet<>(Arrays.asList("org")));
		return fieldMap;
	}

	@Override
	public void beforeWfRecordGenerate(DynamicObject recordBill, List<WriteOffObjectBase> wfObj) {
		for (WriteOffObjectBase object : wfObj) {
			if ("tdm_export_declaration".equals(object.getWFBillEntityName())) {
				recordBill.set("org", DynamicObjectUtil.getObjectPk(object.getValue("org")));
				// Stops at the first declaration, so with several declarations the record takes
				// the first one's org; with none, the record's org is left as it was.
				return;
			}
		}
	}
}
