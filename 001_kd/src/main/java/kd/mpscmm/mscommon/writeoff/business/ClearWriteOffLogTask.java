/*
 * Scheduled task that purges old write-off and un-write-off execution log rows. execute runs four
 * deletions in a fixed order: write-off logs with a match error older than 30 days, all write-off
 * logs older than 120 days, and then the same two cutoffs for un-write-off logs with the
 * not-matched status. Each count is logged with its filter. Every deletion goes through
 * deletelogData, which queries only the id column and deletes in batches.
 */
package kd.mpscmm.mscommon.writeoff.business;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffNLogConsts;
import kd.mpscmm.mscommon.writeoff.common.log.UnWriteOffLog;

public class ClearWriteOffLogTask extends AbstractTask {
	
	public static final Log log = LogFactory.getLog(ClearWriteOffLogTask.class);

	@Override
	public void execute(RequestContext context, Map<String, Object> params) throws KDException {
		// Match-error rows older than 120 days are already removed here. The later 120-day pass
		// therefore counts only the rows left, so the order decides how the deleted rows are split
		// between the two log messages.
		QFilter matchFailFilter = new QFilter("createdate", "<=", getBeforeDay(30)).and("errortype", "=", WriteOffNLogConsts.ERROR_MATCH);
		int matchFailCount = deleteWfNlogData(matchFailFilter.toArray());
		log.info("已清理核销执行日志中 匹配失败数据" + matchFailCount + "条日志，过滤内容：" + matchFailFilter);
		
		QFilter allFilter = new QFilter("createdate", "<=", getBeforeDay(120));
		int allCounter = deleteWfNlogData(allFilter.toArray());
		log.info("已清理核销执行日志中 全部数据" + allCounter + "条日志，过滤内容：" + allFilter);
		
		QFilter matchFailUnWfFilter = new QFilter("createdate", "<=", getBeforeDay(30)).and("status", "=", UnWriteOffLog.STATUS_NOT_MATCH);
		int matchFailUnWfCount = deleteUnWfNlogData(matchFailUnWfFilter.toArray());
		log.info("已清理反核销执行日志中 匹配失败数据" + matchFailUnWfCount + "条日志，过滤内容：" + matchFailUnWfFilter);
		
		QFilter allUnWfFilter = new QFilter("createdate", "<=", getBeforeDay(120));
		int allUnWfCounter = deleteUnWfNlogData(allUnWfFilter.toArray());
		log.info("已清理反核销执行日志中 全部数据" + allUnWfCounter + "条日志，过滤内容：" + allUnWfFilter);
	}

	private int deleteWfNlogData(QFilter[] filter) {
		return deletelogData("msmod_wf_nlog", filter);
	}
	
	private int deleteUnWfNlogData(QFilter[] filter) {
		return deletelogData("msmod_unwflog", filter);
	}
	
	/**
	 * Streams the ids that match the filter and deletes them in chunks while iterating. The result
	 * is the number of ids passed to delete, not a count reported by the delete service. A batch
	 * is flushed once it reaches 5001 ids, so 12003 matching rows give deletes of 5001, 5001 and
	 * 2001.
	 */
	private int deletelogData(String entity, QFilter[] filter) {
		IDataEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
		int deletesize = 0;
        try (DataSet dataSet =
                QueryServiceHelper.queryDataSet(ClearWriteOffLogTask.class.getSimpleName(), entity, "id", filter,
                    null)) {
            List<Object> ids = new ArrayList(5000);
            for(Row row : dataSet) {
                ids.add(row.get("id"));
                if (ids.size() > 5000) {
                	deletesize += ids.size();
                    DeleteServiceHelper.delete(entityType, ids.toArray());
                    ids.clear();
                }
            }
            // Flushes the final partial batch. The check skips a delete call with no ids, so a
            // filter that matches nothing returns 0.
            if (!ids.isEmpty()) {
            	deletesize += ids.size();
                DeleteServiceHelper.delete(entityType, ids.toArray());
                ids.clear();
            }
        }
        return deletesize;
	}
	
	/**
	 * Returns the cutoff as the current moment minus the given number of days, keeping the time of
	 * day. For example, day=30 at 10:00 on 31 March gives 10:00 on 1 March. Adding to DAY_OF_YEAR
	 * rolls across month and year boundaries.
	 */
	private Date getBeforeDay(int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.DAY_OF_YEAR, -day);
        return calendar.getTime();
    }
}
