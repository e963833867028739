/*
 * Ties the write-off snapshot context to the write-off transaction. On commit it asks the context
 * to update the snapshot status, and on rollback it asks it to delete the snapshots.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.listener;

import kd.bos.db.tx.CommitListener;
import kd.mpscmm.mscommon.writeoff.business.engine.core.context.WFSnapshotContext;

/**
 * 核销快照事务监听：快照在独立事务中保存，核销事务提交后快照生效（状态B），回滚后删除快照
 */
public class WfSnapListener implements CommitListener {

    private final WFSnapshotContext snapshotContext;

    public WfSnapListener(WFSnapshotContext snapshotContext) {
        this.snapshotContext = snapshotContext;
    }

    @Override
    public void onCommitted() {
        snapshotContext.updateSnapShootStatus();
    }

    @Override
    public void onRollbacked() {
        snapshotContext.deleteSnapShoots();
    }
}
