/*
 * Write-off object reused for fee sharing. It adds the fee-share amount field and gives fee-share
 * names to inherited accessors. getBillPk, getBillNo and getDyObj return the inherited write-off
 * values unchanged, so both sets of names read the same data.
 */
package kd.sdk.mpscmm.mscommon.feeshare.params;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkPublic;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 分摊对象：费用单（主方）的一行或被分摊单据（辅方）的一行。
 * 核销数量为主方可分摊的金额或辅方分到的金额，当前核销数量为主方金额或辅方的分子值；
 * 分摊数量为主方本次实际分摊出去的金额（登记快照用）。
 */
@SdkPublic
public class FeeShareObjectBase extends WriteOffObjectBase {

    private BigDecimal feeShareNumber;

    /**
     * 分摊对象所在单据的主键
     */
    public Object getBillPk() {
        return getWriteOffBillPk();
    }

    /**
     * 分摊对象所在单据的编号
     */
    public String getBillNo() {
        return getWfBillBillNo();
    }

    /**
     * 本次分摊出去的金额，未分摊时为null
     */
    public BigDecimal getFeeShareNumber() {
        return feeShareNumber;
    }

    public void setFeeShareNumber(BigDecimal feeShareNumber) {
        this.feeShareNumber = feeShareNumber;
    }

    /**
     * 分摊对象所在的单据行（单据头或分录行）
     */
    public DynamicObject getDyObj() {
        return getWriteOffObject();
    }

    @Override
    public FeeShareObjectBase clone() {
        // Narrows the return type so callers get a FeeShareObjectBase without casting.
        return (FeeShareObjectBase) super.clone();
    }
}
