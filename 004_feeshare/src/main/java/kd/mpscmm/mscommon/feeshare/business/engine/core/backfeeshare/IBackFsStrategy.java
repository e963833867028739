/*
 * A single-method interface; each call registers one record for reversal.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.backfeeshare;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 反分摊策略：把一张分摊记录的回退（反写回滚、删除记录）登记到反分摊最终一致性参数中
 */
public interface IBackFsStrategy {

    void backWriteOff(DynamicObject record);
}
