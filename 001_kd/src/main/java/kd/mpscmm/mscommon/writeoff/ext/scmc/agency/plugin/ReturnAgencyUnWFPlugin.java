/*
 * Reverses consignment-return write-offs, the counterpart of AgencyUnWFPlugin for return outbound
 * bills of RETURN_BILL_TYPE. It reuses AgencyUnWFPlugin's static helpers for quantity collection,
 * link mapping, sufficiency checks and un-audit. buildBackSql produces two groups of write-back
 * SQL per record into one shared map: first on the send outbound bill entries, then on the sales
 * order entries.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.agency.plugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.AgencyWriteOffHelper;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.FieldWriteBackEntity;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.FormulaTypeEnum;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffPlugin;

/**
 * 委托代销退货反核销插件（ReturnAgencyWFPlugin 的反向）：撤回核销时对发货出库单和销售订单的反写，
 * 删除核销生成的退货出库单前先反审核；发货出库单上的剩余可退数量不够减回时不允许反核销。
 */
public class ReturnAgencyUnWFPlugin implements IUnWriteOffCheckPlugin, IUnWriteOffPlugin {

    /**
     * 委托代销退货的销售出库单单据类型
     */
    static final long RETURN_BILL_TYPE = 1103399833190053888L;

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_WTDX_SALES_RETURN);
    }

    /**
     * 记录涉及的发货出库单分录上，剩余可退基本数量不小于要减回的核销数量
     */
    @Override
    public boolean check(DynamicObject record) {
        // Quantities are lifted onto the send outbound bill entries that the return bills link to
        // through their core or source entry ids.
        Map<Long, BigDecimal> sendQty = AgencyUnWFPlugin.linkEntryQty(AgencyWriteOffHelper.getOutBill(record, RETURN_BILL_TYPE),
            AgencyUnWFPlugin.recordQty(record), AgencyUnWFPlugin.SALOUT_ENTITY);
        // A reversal is rejected when any linked send entry's remaining returnable base quantity
        // is below the quantity being put back.
        return AgencyUnWFPlugin.isEnough(sendQty, AgencyUnWFPlugin.SALOUT_ENTITY, "remainreturnbaseqty");
    }

    @Override
    public void autoBillDelete(String billType, List<Long> idList) {
        AgencyUnWFPlugin.unAuditAutoBill(billType, idList);
    }

    @Override
    public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
        // Shared across records and both write-back groups; each helper call returns the
        // accumulated map.
        Map<String, Map<String, List<Object[]>>> sqlListMaps = new HashMap<>(16);
        for (DynamicObject record : records) {
            Map<Long, BigDecimal> returnQty = AgencyUnWFPlugin.recordQty(record);
            // Records without a consignment list entry are skipped.
            if (returnQty.isEmpty()) {
                continue;
            }
            List<DynamicObject> salesBills = AgencyWriteOffHelper.getOutBill(record, RETURN_BILL_TYPE);
            // 销售退货单--发货出库单：与核销时相反
            List<FieldWriteBackEntity> backFields = new ArrayList<>(3);
            // Remaining returnable quantity and entrusted unsettled quantity go down, and
            // entrusted settled quantity goes up, on the send outbound bill.
            backFields.add(new FieldWriteBackEntity(
                "remainreturnqty", "fremainreturnqty", "unit",
                "remainreturnbaseqty", "fremainreturnbaseqty", "baseunit", FormulaTypeEnum.SUBTRACT));
            backFields.add(new FieldWriteBackEntity(
                "entrustunverifyqty", "fentrustunverifyqty", "unit",
                "entrustunverifybaseqty", "fentrustunverifybaseqty", "baseunit", FormulaTypeEnum.SUBTRACT));
            backFields.add(new FieldWriteBackEntity(
                "entrustverifyqty", "fentrustverifyqty", "unit",
                "entrustverifybaseqty", "fentrustverifybaseqty", "baseunit", FormulaTypeEnum.ADD));
            // Written to the send outbound bill entries that the return bills link to.
            sqlListMaps = AgencyWriteOffHelper.buildBackSendBillSql(salesBills, returnQty, backFields, sqlListMaps);
            // 销售单--委托代销单
            backFields = new ArrayList<>(2);
            backFields.add(new FieldWriteBackEntity(
                "remainbackqty", "fremainbackqty", "unit",
                "remainbasebackqty", "fremainbasebackqty", "baseunit", FormulaTypeEnum.SUBTRACT));
            backFields.add(new FieldWriteBackEntity(
                "entrustverifyqty", "fentrustverifyqty", "unit",
                "entrustverifybaseqty", "fentrustverifybaseqty", "baseunit", FormulaTypeEnum.ADD));
            // Called after the send-bill SQL, with the same return bills and quantities, so both
            // groups end up in sqlListMaps.
            sqlListMaps = AgencyWriteOffHelper.buildBackOrderSql(salesBills, returnQty, backFields, sqlListMaps);
        }
        return sqlListMaps;
    }
}
