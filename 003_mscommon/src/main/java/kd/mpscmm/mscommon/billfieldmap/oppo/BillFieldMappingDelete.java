/*
 * Delete operation plugin for bill field mappings: it loads targetobj and sourcebill and registers
 * IsmBillFieldMappingValidator.
 */
package kd.mpscmm.mscommon.billfieldmap.oppo;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 单据映射关系配置
 * 删除事件校验
 */
public class BillFieldMappingDelete extends AbstractOperationServicePlugIn{

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Both fields must be loaded here because the validator reads them from each data entity.
        e.getFieldKeys().add("targetobj");
        e.getFieldKeys().add("sourcebill");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new IsmBillFieldMappingValidator());
    }
}
