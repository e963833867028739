/*
 * Disable operation plugin for bill field mappings. It registers IsmBillFieldMappingValidator,
 * then clears the enable flag on the entities reaching the transaction step and saves them.
 */
package kd.mpscmm.mscommon.billfieldmap.oppo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 单据映射关系配置
 * 禁用事件校验
 */
public class BillFieldMappingDisable extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // isenable is loaded so that beginOperationTransaction can set and save it.
        e.getFieldKeys().add("isenable");
        e.getFieldKeys().add("targetobj");
        e.getFieldKeys().add("sourcebill");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new IsmBillFieldMappingValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Each entity handed to the transaction step is marked disabled, and the whole array is
        // saved in one call.
        DynamicObject[] datas = e.getDataEntities();
        for (DynamicObject data : datas) {
            data.set("isenable", false);
        }
        SaveServiceHelper.save(datas);
    }
}
