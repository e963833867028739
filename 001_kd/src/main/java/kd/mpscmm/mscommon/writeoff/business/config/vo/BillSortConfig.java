/*
 * Wraps one bill-order row of a generate scheme and exposes the sorted bill's alias, which
 * CommonHelper.getWfBillKey resolves from the sortbilltype reference.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;

/**
 * 生单方案-单据顺序
 */
public class BillSortConfig extends AbstractObjMappingConfig {

    public BillSortConfig(DynamicObject sortRow) {
        super(sortRow);
    }

    /**
     * 排序单据在核销类型中的单据标识（核销单据别名）
     */
    public String getSortBillTypeKey() {
        return CommonHelper.getWfBillKey(getObj().getDynamicObject("sortbilltype"));
    }
}
