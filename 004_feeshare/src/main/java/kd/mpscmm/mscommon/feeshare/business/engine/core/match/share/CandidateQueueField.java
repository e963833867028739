/*
 * Denominator used when the numerator and denominator come from the same bill. It sums the
 * configured field's value over the given fee-share objects, and the field's calculation plugin
 * computes the value for each object.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.match.share;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.DenominatorConfig;
import kd.sdk.mpscmm.mscommon.feeshare.extpoint.IDenominatorGetPlugin;
import kd.sdk.mpscmm.mscommon.feeshare.params.FeeShareObjectBase;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;

/**
 * 分母与分子取自同一单据时的分母：各被分摊对象所在行的分母字段值之和
 */
public class CandidateQueueField implements IDenominatorGetPlugin {

    private final DenominatorConfig denominator;

    public CandidateQueueField(DenominatorConfig denominator) {
        this.denominator = denominator;
    }

    @Override
    public Set<Long> getShareDemonEntryIds() {
        // The single entry id is the configured object id, cast to Long.
        return Collections.singleton((Long) denominator.getObjId());
    }

    /**
     * 取绝对值时各行按其大小计入
     */
    @Override
    public BigDecimal getDenominator(DynamicObject shareRuleEntry, List<FeeShareObjectBase> feeShareObjects) {
        IWriteOffMainFieldCalPlugin fieldCal = denominator.getWfFieldInfo().getMainFieldCalClass();
        BigDecimal sum = BigDecimal.ZERO;
        for (FeeShareObjectBase feeShareObject : feeShareObjects) {
            // Null values are skipped rather than counted. Example: values 100, -30 and null give
            // 70, or 130 when absolute is set.
            BigDecimal value = fieldCal.mainFieldCal(feeShareObject.getDyObj());
            if (value == null) {
                continue;
            }
            sum = sum.add(denominator.isAbsolute() ? value.abs() : value);
        }
        return sum;
    }
}
