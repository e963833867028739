/*
 * Builds a share rule config from the msmod_sharerule object by pairing each entryentity row with
 * the relation built from that same row, in row order. Both lookups scan the standards linearly.
 * Looking up by fee-share object returns the first standard whose condition passes, so row order
 * sets priority. Looking up by id returns the first standard with an equal object id.
 */
package kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsMatchRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.AbstractObjMappingConfig;
import kd.sdk.mpscmm.mscommon.feeshare.params.FeeShareObjectBase;

/**
 * 分摊规则（msmod_sharerule）：按顺序排列的分摊标准，费用单对象取第一个满足条件的标准
 */
public class ShareRuleConfig extends AbstractObjMappingConfig {

    private final List<ShareRuleBillConfig> shareBillConfigs = new ArrayList<>(4);

    public static ShareRuleConfig buildById(Long shareRuleId) {
        // Reads through BusinessDataServiceHelper's cache rather than a fresh database load.
        return build(BusinessDataServiceHelper.loadSingleFromCache(shareRuleId, "msmod_sharerule"));
    }

    public static ShareRuleConfig build(DynamicObject shareRuleObj) {
        ShareRuleConfig config = new ShareRuleConfig(shareRuleObj);
        // 每个分摊标准行即分子单据到分母单据的匹配关系
        FsMatchRuleConfig denomMatchRule = FsMatchRuleConfig.build(shareRuleObj, "entryentity");
        DynamicObjectCollection standardRows = shareRuleObj.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < standardRows.size(); i++) {
            // Index i lines up because both lists come from the same entryentity collection:
            // relation i was built from row i.
            config.shareBillConfigs.add(new ShareRuleBillConfig(standardRows.get(i), denomMatchRule.getRelationConfigs().get(i)));
        }
        return config;
    }

    private ShareRuleConfig(DynamicObject obj) {
        super(obj);
    }

    /**
     * 费用单对象适用的分摊标准：第一个满足条件的，没有时为null
     */
    public ShareRuleBillConfig getShareBillConifg(FeeShareObjectBase mainObject) {
        return shareBillConfigs.stream().filter(n -> n.isPassCondition(mainObject)).findFirst().orElse(null);
    }

    /**
     * 按分摊标准行id取分摊标准，没有时为null
     */
    public ShareRuleBillConfig getShareBillConfig(Long shareBillId) {
        // Matching uses equals, so the id must be a Long of the same value; an Integer 5 never
        // equals a Long 5.
        return shareBillConfigs.stream().filter(n -> n.getObjId().equals(shareBillId)).findFirst().orElse(null);
    }
}
