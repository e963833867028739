/*
 * Inherits the match-status refresh and write-off type ids from CktsThreeBillWriteBackPlugin and
 * adds the reversal back-write.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWfEndWriteBackPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffPlugin;

/**
 * 三单匹配反核销：反写时从报关单行、发票行的已匹配数量减去记录各行的核销数量（{@link CktsThreeBillWriteOffPlugin} 核销时加上的），
 * 反写结束后按与核销时相同的规则（{@link CktsThreeBillWriteBackPlugin}）重算为完全匹配、部分匹配或未匹配。
 */
public class CktsThreeBillUnWfWriteBackPlugin extends CktsThreeBillWriteBackPlugin implements IUnWfEndWriteBackPlugin, IUnWriteOffPlugin {

	@Override
	public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
		// Sign -1 makes the shared builder subtract the record rows' quantities instead of adding
		// them.
		return CktsThreeBillWriteOffPlugin.buildMatchSql(records, -1);
	}
}
