/*
 * Wraps one bill row of a fee-share type. At build time it scans the row's field subentry to pick
 * the share main field. The other accessors read straight from the wrapped row: the side (main or
 * assist), the bill type number, the alias key and the field-mapping id.
 */
package kd.mpscmm.mscommon.feeshare.business.config.vo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.config.vo.AbstractObjMappingConfig;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;

/**
 * 分摊类型的单据行（writeoffbillentry 行）：主方（费用单，ismainshare）或辅方（被分摊单据）
 */
public class FeeShareBillConfig extends AbstractObjMappingConfig {

    private FeeShareColumnConfig writeOffColumnConfig;

    public static FeeShareBillConfig build(DynamicObject billRow) {
        FeeShareBillConfig config = new FeeShareBillConfig(billRow);
        // 标记为计算字段的最后一行为分摊主字段
        for (DynamicObject columnRow : billRow.getDynamicObjectCollection("wffieldsubentry")) {
            // Every column row is built, not only calculation fields, so each must meet
            // FeeShareColumnConfig.build's requirements.
            FeeShareColumnConfig columnConfig = FeeShareColumnConfig.build(columnRow);
            if (columnConfig.isWriteOffCalcField()) {
                config.writeOffColumnConfig = columnConfig;
            }
        }
        return config;
    }

    private FeeShareBillConfig(DynamicObject obj) {
        super(obj);
    }

    /**
     * 是否辅方（被分摊）单据：不是主分摊单据的单据
     */
    public boolean isShareAssist() {
        return !getObj().getBoolean("ismainshare");
    }

    /**
     * 分摊主字段，未配置时为null
     */
    public FeeShareColumnConfig getWriteOffColumnConfig() {
        return writeOffColumnConfig;
    }

    public String getBillType() {
        // Requires writeoffbilltype to be set on the row.
        return getObj().getDynamicObject("writeoffbilltype").getString("number");
    }

    public String getBillAlias() {
        return CommonHelper.getWfBillKey(getObj().getDynamicObject("wfbillalias"));
    }

    /**
     * 记录字段映射（sbs_billfieldmapping）id，未配置时为null
     */
    public Long getWfMappingId() {
        DynamicObject wfMapping = getObj().getDynamicObject("wfmapping");
        // The pk is cast to Long.
        return wfMapping == null ? null : (Long) wfMapping.getPkValue();
    }
}
