package kd.sdk.mpscmm.mscommon.feeshare.extpoint;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkPublic;
import kd.sdk.mpscmm.mscommon.feeshare.params.FeeShareObjectBase;

/**
 * 分摊分母取值插件（扩展点 FEESHARE_DEMONBILL_MATCH）：分摊规则的分母行按插件匹配时，由插件给出分母
 */
@SdkPublic
public interface IDenominatorGetPlugin {

    /**
     * 插件适用的分摊规则分母行id
     */
    Set<Long> getShareDemonEntryIds();

    /**
     * @param shareRuleEntry 分摊规则的分母行
     * @param feeShareObjects 本次参与分摊的辅方对象（分子）
     * @return 分母，null表示本插件不给出分母
     */
    BigDecimal getDenominator(DynamicObject shareRuleEntry, List<FeeShareObjectBase> feeShareObjects);
}
