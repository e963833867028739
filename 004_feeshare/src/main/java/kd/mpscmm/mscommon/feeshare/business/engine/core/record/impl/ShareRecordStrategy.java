/*
 * Extends the up-down record layout. After the parent builds the entries and mappings, it fills
 * the scheme and share-rule headers and the shareamount of non-main rows. Each is set only when
 * the record entity has that property.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.record.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsSchemeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.ShareRuleBillConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.core.record.FeeShareRecordMapper;
import kd.sdk.mpscmm.mscommon.feeshare.params.FeeShareObjectBase;

/**
 * 分摊记录策略：按上下模板生成记录；记录单有对应字段时，单据头记下分摊方案（scheme）、分摊规则（sharerule），
 * 被分摊行的分摊金额（shareamount）记下分到的金额
 */
public class ShareRecordStrategy extends FeeShareUpDownRecordStrategy {

    private FsSchemeConfig schemeContextConfig;

    private ShareRuleBillConfig shareRuleBillConfig;

    public void setSchemeContextConfig(FsSchemeConfig schemeContextConfig) {
        this.schemeContextConfig = schemeContextConfig;
    }

    public void setShareRuleBillConfig(ShareRuleBillConfig shareRuleBillConfig) {
        this.shareRuleBillConfig = shareRuleBillConfig;
    }

    @Override
    FeeShareRecordMapper generateRecordEntries(String recordBillEntryType, DynamicObject recordBill, List<List<FeeShareObjectBase>> feeShareQueues) {
        FeeShareRecordMapper recordMapper = super.generateRecordEntries(recordBillEntryType, recordBill, feeShareQueues);
        if (recordBill.containsProperty("scheme")) {
            // The scheme config must be set before generate whenever the record entity has a
            // scheme field.
            recordBill.set("scheme", schemeContextConfig.getObj());
        }
        if (recordBill.containsProperty("sharerule")) {
            // Stores the parent of the share-rule bill config object, not the object itself.
            recordBill.set("sharerule", shareRuleBillConfig.getObj().getParent());
        }
        for (FeeShareRecordMapper.RecordMapping mapping : recordMapper.getMappings()) {
            DynamicObject recordRow = mapping.getRecordRow();
            // Main-share rows are left untouched. Each other row takes its object's write-off
            // number as it stands at this point.
            if (!mapping.getFeeShareObject().isMainShare() && recordRow.containsProperty("shareamount")) {
                recordRow.set("shareamount", mapping.getFeeShareObject().getWriteOffNumber());
            }
        }
        return recordMapper;
    }
}
