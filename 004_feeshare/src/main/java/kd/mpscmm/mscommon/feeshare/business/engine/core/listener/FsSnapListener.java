/*
 * Ties snapshot state to the outcome of the fee-share transaction. Commit asks the snapshot
 * context to update the snapshot status, and rollback asks it to delete the snapshots.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.listener;

import kd.bos.db.tx.CommitListener;
import kd.mpscmm.mscommon.feeshare.business.engine.core.context.FeeShareSnapshotContext;

/**
 * 分摊快照事务监听：快照在独立事务中保存，分摊事务提交后快照生效（状态B），回滚后删除快照
 */
public class FsSnapListener implements CommitListener {

    private final FeeShareSnapshotContext snapshotContext;

    public FsSnapListener(FeeShareSnapshotContext snapshotContext) {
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
