/*
 * Before purchase un-write-off, hands the write-off records of six purchase and outsourcing types,
 * including the two simple outsourcing types, to the cal check service with action PURUNWRITEOFF.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffCheckPlugin;

public class PurUnWriteOffInvokeCalCheckPlugin implements IUnWriteOffCheckPlugin {

	@Override
	public Set<Long> getWriteOffTypeIds() {
		return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_PUR, WriteOffTypeIdConst.HXLB_PUR_RED_FLUSH,WriteOffTypeIdConst.HXLB_OM_PUR, 
				WriteOffTypeIdConst.HXLB_PUR_OM_RED, WriteOffTypeIdConst.HXLB_SIMPLE_OM, WriteOffTypeIdConst.HXLB_SIMPLE_OM_RED);
	}

	@Override
	public Map<String, Set<String>> preparePropKey() {
		Map<String, Set<String>> fieldMap = new HashMap<>(4);
		// Fields of cal_purwfrecord that the check uses: org, header bill id, type and number, and
		// entry bill id, number and type.
		fieldMap.put("cal_purwfrecord", new HashSet<>(Arrays.asList("org", "billid", "billtype", "billno", "entry.e_billid", "entry.e_billno", "entry.e_billtype")));
		return fieldMap;
	}
	
	@Override
	public void check(List<DynamicObject> list) {
		// The result is not read, so this plugin never stops the un-write-off by itself; any
		// rejection has to come from the service call throwing.
		DispatchServiceHelper.invokeBizService("fi", "cal","CalUnWriteOffCheckService",
				"doCheck", new Object[] {list.toArray(new DynamicObject[0]), getCalActionName()});
	}
	
	private Object getCalActionName() {
		return "PURUNWRITEOFF";
	}
}
