/*
 * Reads each record entry's wfinfo_tag as an EntryBackFeeShareDetail. Every detail with a
 * non-blank rollback SQL is queued on the holder under its own database route, so one record can
 * spread SQL over several routes.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.backfeeshare.impl;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.mpscmm.mscommon.feeshare.business.engine.core.backfeeshare.entity.EntryBackFeeShareDetail;

/**
 * 上下模板的反分摊：每个记录分录的反写明细（wfinfo_tag）中记有回滚SQL的，按明细的数据库路由回滚
 */
public class UpDownBackFsStrategy extends AbstractBackFsStrategy {

    @Override
    protected void addBackSql(DynamicObject record) {
        for (DynamicObject recordEntry : record.getDynamicObjectCollection("entry")) {
            String detailText = recordEntry.getString("wfinfo_tag");
            // An entry without write-back detail adds nothing.
            if (StringUtils.isBlank(detailText)) {
                continue;
            }
            EntryBackFeeShareDetail detail = JSON.parseObject(detailText, EntryBackFeeShareDetail.class);
            // JSON without a detail list parses to a null list.
            if (detail.getBackWriteDetailList() == null) {
                continue;
            }
            for (EntryBackFeeShareDetail.BackWriteDetail backWriteDetail : detail.getBackWriteDetailList()) {
                // Details without rollback SQL are skipped, so they roll back nothing.
                if (StringUtils.isNotBlank(backWriteDetail.getRollbackSql())) {
                    getHolder().addSql(backWriteDetail.getDbRoute(), backWriteDetail.getRollbackSql(), backWriteDetail.getSqlParam());
                }
            }
        }
    }
}
