/*
 * Transaction listener for bills saved in their own transaction during write-off. It keeps a map
 * from entity key to saved ids. After a commit it only empties the map. After a rollback it
 * deletes, per entity, the saved ids that still exist and then empties the map, so a repeated
 * callback does nothing.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.listener;

import java.util.List;
import java.util.Map;

import kd.bos.db.tx.CommitListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 核销自动生成单据的回滚监听：生成的单据在自己的事务中保存，核销事务回滚时删除已保存的生成单据；
 * 提交后生成单据保留，不再需要撤销。
 */
public class WfRollbackListener implements CommitListener {

    private static final Log logger = LogFactory.getLog(WfRollbackListener.class);

    /**
     * 已保存的生成单据：key 单据标识，value 单据id
     */
    private final Map<String, List<Object>> billSaveSuccess;

    public WfRollbackListener(Map<String, List<Object>> billSaveSuccess) {
        // The map is kept by reference, so ids the owner adds after constructing the listener are
        // seen at callback time.
        this.billSaveSuccess = billSaveSuccess;
    }

    @Override
    public void onCommitted() {
        billSaveSuccess.clear();
    }

    @Override
    public void onRollbacked() {
        for (Map.Entry<String, List<Object>> entry : billSaveSuccess.entrySet()) {
            String entity = entry.getKey();
            // 只删除仍然存在的单据
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entity, new QFilter("id", "in", entry.getValue()).toArray(), null, -1);
            if (!ids.isEmpty()) {
                logger.info("核销回滚，删除自动生成的单据：" + entity + ids);
                DeleteServiceHelper.delete(entity, ids.toArray());
            }
        }
        billSaveSuccess.clear();
    }
}
