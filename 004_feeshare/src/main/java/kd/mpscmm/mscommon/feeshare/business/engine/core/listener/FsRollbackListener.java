/*
 * Transaction listener that deletes saved fee-share records when the surrounding transaction rolls
 * back. On commit it only forgets the ids. The id list passed to create is kept by reference and
 * is not copied.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.listener;

import java.util.List;

import kd.bos.db.tx.CommitListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 分摊记录的回滚监听：分摊事务回滚时删除已保存、仍存在的分摊记录
 */
public class FsRollbackListener implements CommitListener {

    private static final Log logger = LogFactory.getLog(FsRollbackListener.class);

    private final String recordEntity;

    private final List<Object> ids;

    private FsRollbackListener(String recordEntity, List<Object> ids) {
        this.recordEntity = recordEntity;
        this.ids = ids;
    }

    /**
     * @param recordEntity 分摊记录单标识
     * @param ids 已保存的记录id
     */
    public static FsRollbackListener create(String recordEntity, List<Object> ids) {
        return new FsRollbackListener(recordEntity, ids);
    }

    @Override
    public void onCommitted() {
        ids.clear();
    }

    @Override
    public void onRollbacked() {
        // Looks up which of the ids still exist before deleting. Ids that were never saved or are
        // already gone are skipped, and an empty result deletes nothing.
        List<Object> exists = QueryServiceHelper.queryPrimaryKeys(recordEntity, new QFilter("id", "in", ids).toArray(), null, -1);
        if (!exists.isEmpty()) {
            logger.info("分摊回滚，删除分摊记录：" + recordEntity + exists);
            DeleteServiceHelper.delete(recordEntity, exists.toArray());
        }
        // This also empties the caller's own list, because the field holds that same list object.
        ids.clear();
    }
}
