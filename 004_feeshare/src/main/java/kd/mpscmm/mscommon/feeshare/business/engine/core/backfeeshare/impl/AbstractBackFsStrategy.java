/*
 * Template method for reversal. backWriteOff logs, lets the subclass register the rollback SQL,
 * then registers the record and its snapshot release on the shared holder. holder and typeConfig
 * must be set before the first call. flowBillType, flowBillIds and seq only feed the log line.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.backfeeshare.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.core.backfeeshare.IBackFsStrategy;
import kd.mpscmm.mscommon.feeshare.business.engine.core.backfeeshare.entity.BackFsKdtxParamHolder;

/**
 * 反分摊策略模板：按记录模板取出记录的回滚SQL，连同记录登记到反分摊最终一致性参数
 */
public abstract class AbstractBackFsStrategy implements IBackFsStrategy {

    /**
     * Static, so it is shared by every subclass and logs under this class name.
     */
    protected static final Log logger = LogFactory.getLog(AbstractBackFsStrategy.class);

    /**
     * 触发反分摊的单据标识，直接反分摊记录时为null
     */
    private String flowBillType;

    /**
     * Used only in the log line, together with flowBillType.
     */
    private List<Long> flowBillIds;

    private String seq;

    private BackFsKdtxParamHolder holder;

    private FeeShareTypeConfig typeConfig;

    @Override
    public void backWriteOff(DynamicObject record) {
        logger.info("反分摊[" + seq + "]：" + (flowBillType == null ? "分摊记录" : flowBillType + flowBillIds) + "，记录 "
                + record.getDataEntityType().getName() + "#" + record.getPkValue());
        // Nothing runs here; both the SQL and the record wait in the holder until its doKdtx is
        // called.
        addBackSql(record);
        holder.addWfRecord(record, typeConfig);
    }

    /**
     * 记录各行的回滚SQL登记到最终一致性参数
     */
    protected abstract void addBackSql(DynamicObject record);

    protected BackFsKdtxParamHolder getHolder() {
        return holder;
    }

    public void setFlowBillType(String flowBillType) {
        this.flowBillType = flowBillType;
    }

    public void setFlowBillIds(List<Long> flowBillIds) {
        this.flowBillIds = flowBillIds;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public void setHolder(BackFsKdtxParamHolder holder) {
        this.holder = holder;
    }

    public void setTypeConfig(FeeShareTypeConfig typeConfig) {
        this.typeConfig = typeConfig;
    }
}
