/*
 * Group reduce function that emits at most limitCount rows of a group and counts all of them. Past
 * the limit it stores a localized message naming the limit in the "bos" AppCache under msgKey; the
 * full count is stored under msgKey plus "_count" in every case.
 */
package kd.bplat.scmc.report.core.transform.func;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 对最终数据集进行条数限制.如果数据条数超过限制值, 则在缓存中写入提示信息.
 */
@SdkDeprecated
public class LimitDataCount extends GroupReduceFunction {

	private static final long serialVersionUID = -496975276996354779L;

	private RowMeta rowMeta;
	private int limitCount;
	private String msgKey;
	
	public LimitDataCount(RowMeta rowMeta, int limitCount, String msgKey) {
		this.rowMeta = rowMeta;
		this.limitCount = limitCount;
		this.msgKey = msgKey;
	}
	
	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}
	
	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {
		IAppCache cache = AppCache.get("bos");
		int count = 0;
		for (RowX row : rows) {
			count ++;
			// Rows past the limit are still read so the count is complete: limit 100 and 130 rows
			// emit 100 and store 130.
			if (count <= limitCount) {
				collector.collect(row);
			}
		}
		if (count > limitCount) {
			cache.put(msgKey, ResManager.loadKDString("查询结果超出了页面显示上限值{0}，请使用导出功能。", "LimitDataCount_0", "mpscmm-mscommon-report",  new Object[] {limitCount}));
		}
		cache.put(msgKey + "_count", count);
	}
}
