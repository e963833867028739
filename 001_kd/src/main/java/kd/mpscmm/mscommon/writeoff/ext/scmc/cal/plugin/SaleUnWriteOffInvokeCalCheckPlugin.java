/*
 * For HXLB_SALE and HXLB_OUT_RED_FLUSH un-write-off, preloads header and entry fields of
 * cal_salwfrecord. It then hands the whole record batch to the cal service
 * CalUnWriteOffCheckService.doCheck in one dispatch call.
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

/**
 * <h2>销售反核销调用核算校验</h2>
 * 采购反核销校验（PurUnWriteOffInvokeCalCheckPlugin）的销售版：整批核销记录交核算校验，不允许时由核算抛出异常。
 */
public class SaleUnWriteOffInvokeCalCheckPlugin implements IUnWriteOffCheckPlugin {

	@Override
	public Set<Long> getWriteOffTypeIds() {
		return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_SALE, WriteOffTypeIdConst.HXLB_OUT_RED_FLUSH);
	}

	@Override
	public Map<String, Set<String>> preparePropKey() {
		Map<String, Set<String>> fieldMap = new HashMap<>(4);
		// Header fields org, billid, billtype and billno, plus the entry bill id, number and type,
		// are what the record objects passed to the cal service carry.
		fieldMap.put("cal_salwfrecord", new HashSet<>(Arrays.asList("org", "billid", "billtype", "billno", "entry.e_billid", "entry.e_billno", "entry.e_billtype")));
		return fieldMap;
	}

	@Override
	public void check(List<DynamicObject> list) {
		// check returns nothing, so a veto can only come back as an exception from this remote
		// call. The whole list goes in one array along with the action name.
		DispatchServiceHelper.invokeBizService("fi", "cal", "CalUnWriteOffCheckService",
				"doCheck", new Object[] {list.toArray(new DynamicObject[0]), getCalActionName()});
	}

	private Object getCalActionName() {
		return "SALEUNWRITEOFF";
	}
}
