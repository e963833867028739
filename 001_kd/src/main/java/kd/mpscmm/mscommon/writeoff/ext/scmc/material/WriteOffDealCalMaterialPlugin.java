/*
 * Before a write-off record is generated for the two gift write-off types, copies each write-off
 * object's material id onto the record entries whose billentryid equals that object's primary key.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.material;

import java.util.HashMap;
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
 * 赠品核销记录按物料核算：生成核销记录前，每个记录行的物料取自该行单据行（核销对象）的物料。
 */
public class WriteOffDealCalMaterialPlugin implements IWriteOffPlugin {

	@Override
	public Set<Long> getWriteOffTypeIds() {
		return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_ZPHX_XXFP, WriteOffTypeIdConst.HXLB_ZPHX_SEHX);
	}

	@Override
	public void beforeWfRecordGenerate(DynamicObject recordBill, List<WriteOffObjectBase> wfObj) {
		Map<Object, Object> materials = new HashMap<>(16);
		for (WriteOffObjectBase object : wfObj) {
			// Keyed by the object's primary key so the entry loop can look it up; a later object
			// with the same key overwrites an earlier one.
			materials.put(object.getPkValue(), DynamicObjectUtil.getObjectPk(object.getValue("material")));
		}
		for (DynamicObject entry : recordBill.getDynamicObjectCollection("entry")) {
			Object material = materials.get(entry.getLong("billentryid"));
			// Entries with no matching object, or whose object had no material, keep their current
			// material.
			if (material != null) {
				entry.set("material", material);
			}
		}
	}
}
