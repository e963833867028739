/*
 * Engine-side wrapper that pairs a plugin-visible fee-share object base with the field its amount
 * came from. The factories build objects from a bill's header or from every row of the field's
 * entry. They compute the amount with the field's calculation plugin and store it as both the
 * write-off number and the current write-off number. The list factories drop objects that
 * isCurWriteOffNotZero rejects. deductShared later lowers only the write-off number.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareBillConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsFieldInfo;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.ShareRuleBillConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.core.context.IFeeShareQtyHolder;
import kd.sdk.mpscmm.mscommon.feeshare.params.FeeShareObjectBase;

/**
 * 分摊引擎中的分摊对象，包装插件可见的 {@link FeeShareObjectBase} 及其取值字段
 */
public class FeeShareObject {

    private final FeeShareObjectBase feeShareObjectBase;

    /**
     * 取值字段：主方为分摊主字段，辅方为分摊标准的分子
     */
    private final FsFieldInfo mainColumn;

    private FeeShareObject(FeeShareObjectBase feeShareObjectBase, FsFieldInfo mainColumn) {
        this.feeShareObjectBase = feeShareObjectBase;
        this.mainColumn = mainColumn;
    }

    /**
     * 单据的分摊对象：按单据行的分摊主字段取值，值为0的行不是分摊对象
     */
    public static List<FeeShareObject> createShareObjects(FeeShareTypeConfig typeConfig, FeeShareBillConfig billConfig, DynamicObject bill) {
        // For a main-side bill the amount comes from the field of the write-off column.
        FsFieldInfo column = billConfig.getWriteOffColumnConfig().getWfFieldInfo();
        List<FeeShareObject> objects = new ArrayList<>(16);
        for (DynamicObject row : rows(column, billConfig.getBillType(), bill)) {
            FeeShareObject object = create(typeConfig, billConfig, row, column);
            if (object.getFeeShareObjectBase().isCurWriteOffNotZero()) {
                objects.add(object);
            }
        }
        return objects;
    }

    /**
     * 被分摊单据的辅方对象：按分摊标准的分子取值，分子为0的行不参与分摊
     */
    public static List<FeeShareObject> createShareAssists(FeeShareTypeConfig typeConfig, FeeShareBillConfig assistConfig, DynamicObject bill,
                                                          ShareRuleBillConfig shareRuleBillConfig) {
        // For an assist bill the amount comes from the share rule's numerator field instead.
        FsFieldInfo numerator = shareRuleBillConfig.getNumerator().getWfFieldInfo();
        List<FeeShareObject> objects = new ArrayList<>(16);
        for (DynamicObject row : rows(numerator, assistConfig.getBillType(), bill)) {
            FeeShareObject object = create(typeConfig, assistConfig, row, numerator);
            if (object.getFeeShareObjectBase().isCurWriteOffNotZero()) {
                objects.add(object);
            }
        }
        return objects;
    }

    /**
     * 取值字段所在的行：单据头或字段所在分录的各行
     */
    private static List<DynamicObject> rows(FsFieldInfo column, String billType, DynamicObject bill) {
        // Example: when the field's entry key is empty or equals the bill type, the header is the
        // only row. Otherwise every row of that entry collection is used.
        String entryKey = column.getMainFieldCalClass().mainFieldEntry();
        if (StringUtils.isEmpty(entryKey) || billType.equals(entryKey)) {
            return Collections.singletonList(bill);
        }
        return bill.getDynamicObjectCollection(entryKey);
    }

    /**
     * 辅方（被分摊单据）对象：当前数量取分摊标准的分子
     *
     * @param row 被分摊单据的单据头或分录行
     */
    public static FeeShareObject createShareAssist(FeeShareTypeConfig typeConfig, FeeShareBillConfig assistConfig, DynamicObject row,
                                                   ShareRuleBillConfig shareRuleBillConfig) {
        // Unlike createShareAssists, this single-row factory applies no filter and always returns
        // the object.
        return create(typeConfig, assistConfig, row, shareRuleBillConfig.getNumerator().getWfFieldInfo());
    }

    private static FeeShareObject create(FeeShareTypeConfig typeConfig, FeeShareBillConfig billConfig, DynamicObject row, FsFieldInfo column) {
        FeeShareObjectBase objectBase = new FeeShareObjectBase();
        objectBase.setWriteOffObject(row);
        objectBase.setWfTypeEntity(typeConfig.getObj());
        objectBase.setWfBillEntity(billConfig.getObj());
        objectBase.setMainWFFieldIdKey(column.getWfCalcFieldIdName());
        objectBase.setPrimaryColumn(column.getWriteOffFieldKey());
        // A null amount is stored as zero in both numbers.
        BigDecimal value = column.getMainFieldCalClass().mainFieldCal(row);
        objectBase.setWriteOffNumber(value == null ? BigDecimal.ZERO : value);
        objectBase.setCurWriteOffNumber(value == null ? BigDecimal.ZERO : value);
        return new FeeShareObject(objectBase, column);
    }

    /**
     * 扣减已分摊金额：可分摊额 = 当前金额 - 已分摊金额。可分摊额为0或与当前金额反号（已超额分摊）时返回false，对象不再分摊
     *
     * @param qtyHolder 已分摊金额的持有者（已加载对象所在单据的快照）
     */
    public boolean deductShared(IFeeShareQtyHolder qtyHolder) {
        BigDecimal curNumber = feeShareObjectBase.getCurWriteOffNumber();
        // Example: current 100 with 40 shared leaves 60 and returns true. 100 shared gives 0 and
        // false, and 120 shared gives -20 with the opposite sign, so false. Current -50 with -20
        // shared leaves -30, which is true. The remainder is stored even when false is returned.
        BigDecimal remain = curNumber.subtract(qtyHolder.getFeeShareQty(this));
        feeShareObjectBase.setWriteOffNumber(remain);
        return remain.signum() != 0 && remain.signum() == curNumber.signum();
    }

    public FeeShareObjectBase getFeeShareObjectBase() {
        return feeShareObjectBase;
    }

    public FsFieldInfo getMainColumn() {
        return mainColumn;
    }
}
