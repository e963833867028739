package kd.mpscmm.mscommon.writeoff.ext.taxc;

import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWfEndWriteBackPlugin;

/**
 * 三单匹配反核销反写结束后刷新报关单行、发票行的匹配状态：回退已匹配数量后，按与核销时相同的规则
 * （{@link CktsThreeBillWriteBackPlugin}）重算为完全匹配、部分匹配或未匹配。
 */
public class CktsThreeBillUnWfWriteBackPlugin extends CktsThreeBillWriteBackPlugin implements IUnWfEndWriteBackPlugin {
}
