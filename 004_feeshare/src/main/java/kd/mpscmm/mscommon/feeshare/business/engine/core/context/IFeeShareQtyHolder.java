package kd.mpscmm.mscommon.feeshare.business.engine.core.context;

import java.math.BigDecimal;

import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareObject;

/**
 * 已分摊金额的持有者
 */
public interface IFeeShareQtyHolder {

    /**
     * 对象已分摊的金额：已保存的快照与本次登记的快照之和
     */
    BigDecimal getFeeShareQty(FeeShareObject feeShareObj);
}
