/*
 * Before sales write-off records of the sale and outbound red-flush types are deleted, asks the
 * cal check service with action SALEUNWRITEOFF. If the service returns any messages, it stops the
 * deletion and reports them.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffPlugin;

/**
 * <h2>销售反核销删除核销记录前调用核算校验</h2>
 *
 */
public class SaleUnWriteOffInvokeCalPlugin  implements IUnWriteOffPlugin {

	@Override
	public Set<Long> getWriteOffTypeIds() {
		return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_SALE, WriteOffTypeIdConst.HXLB_OUT_RED_FLUSH);
	}

	@Override
	public Map<String, Set<String>> preparePropKey() {
		Map<String, Set<String>> fieldMap = new HashMap<>(4);
		// Fields of cal_salwfrecord that the check uses: org, bill id and type, and entry bill id
		// and type.
		fieldMap.put("cal_salwfrecord", new HashSet<>(Arrays.asList("org", "billid", "billtype", "entry.e_billid", "entry.e_billtype")));
		return fieldMap;
	}
	
	@Override
	public void beforeWfRecordDelete(List<DynamicObject> list) {

		// 核算校验返回的错误信息，有则中断删除
		final Map<Object,Object> map = (Map<Object,Object>)DispatchServiceHelper.invokeBizService("fi", "cal","CalCheckService",
				"doService", new Object[] {this.getCalActionName(),null, list.toArray(new DynamicObject[0])});
		// A null or empty map lets deletion go ahead. Otherwise each value becomes its own
		// CRLF-ended line, keys are ignored, and the thrown KDBizException stops the delete.
		if(null!=map && map.size()>0) {
			StringBuilder errorMsg = new StringBuilder();
			for(Map.Entry<Object, Object> entry : map.entrySet() ) {
	        	errorMsg.append(entry.getValue()).append("\r\n");
	        }
			throw new KDBizException(errorMsg.toString());
		}
		
	}
	
	private Object getCalActionName() {
		return "SALEUNWRITEOFF";
	}	

}
