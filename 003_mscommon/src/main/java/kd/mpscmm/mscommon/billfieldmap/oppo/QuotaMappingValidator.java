/*
 * Rejects enabling a mapping to the quota model entity when another enabled mapping for the same
 * source bill exists, either stored or earlier in the same batch. Each entity targeting
 * msbd_quotamodel is checked by a query on sbs_billfieldmapping that excludes its own id. If that
 * query finds nothing, the source bill is recorded in a map, so later entities in the batch with
 * the same bill fail.
 */
package kd.mpscmm.mscommon.billfieldmap.oppo;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 配额模型的源单据只能映射出一个配额模型
 */
public class QuotaMappingValidator extends AbstractValidator {
	@Override
	public void validate() {
		Map<String, String> isExistMap = new HashMap<>(16);
		for (ExtendedDataEntity data : dataEntities) {
			DynamicObject bill = data.getDataEntity();
			if (bill == null) {
				continue;
			}
			// 目标单据定义为配额模型单据
			if (!bill.getDynamicObject("targetobj").getString("number").equals("msbd_quotamodel")) {
				continue;
			}
			long pkValue = (Long) bill.getPkValue();
			// 查看当前来源单据，是否已经配置过可用状态的配额模型源单据
			QFilter targetobj = new QFilter("targetobj", "=", "msbd_quotamodel");
			String srcbillnum = bill.getDynamicObject("sourcebill").getString("number");
			QFilter sourcebill = new QFilter("sourcebill", "=", srcbillnum);
			QFilter isenable = new QFilter("isenable", "=", "1");
			// Excluding the record's own id stops an already enabled record from matching itself.
			QFilter idftr = new QFilter("id", "!=", pkValue);


			DynamicObjectCollection query =
					QueryServiceHelper.query("sbs_billfieldmapping", "id,targetobj,sourcebill,isenable",
											 new QFilter[]{targetobj.and(sourcebill).and(isenable).and(idftr)});
			// 已存在其他可用映射
			if (query != null && query.size() >= 1) {
				addMessage(data, ResManager.loadKDString(
						"来源单据与配额基础模型的可用映射已存在，不允许启用。",
						"QuotaMappingValidator_0", "mpscmm-mscommon-common", new Object[0]),
						   ErrorLevel.Error);
				// 本批数据中已有相同来源单据
			} else if (isExistMap.get("msbd_quotamodel" + srcbillnum) != null &&
					!isExistMap.get("msbd_quotamodel" + srcbillnum).equals("")) {
				// Only the second and later batch entities with the same source bill get this
				// error; the first one was recorded in the map.
				addMessage(data, ResManager.loadKDString(
						"来源单据与配额基础模型的可用映射已存在，不允许启用。",
						"QuotaMappingValidator_0", "mpscmm-mscommon-common", new Object[0]),
						   ErrorLevel.Error);
			} else {
				// The key is the model number followed by the source bill number, marking that
				// source bill as taken for the rest of the batch.
				isExistMap.put("msbd_quotamodel" + srcbillnum, "true");
			}
		}
	}
}
