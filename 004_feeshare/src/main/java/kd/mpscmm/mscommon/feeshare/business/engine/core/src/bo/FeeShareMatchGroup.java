/*
 * Holder for one match group. It keeps the bill config of its objects, the scheme, the relation
 * used to match the other side's bill, the share rule, the objects and their match values. Every
 * field is set once in the constructor and exposed through getters. The object list and key list
 * are stored as passed, not copied.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo;

import java.util.List;

import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareBillConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsMatchRelationConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsSchemeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.ShareRuleBillConfig;

/**
 * 匹配组：触发分摊的单据中，同一分摊方案、同一分摊标准、匹配值相同的分摊对象
 */
public class FeeShareMatchGroup {

    private final FeeShareBillConfig billConfig;

    private final FsSchemeConfig schemeConfig;

    private final FsMatchRelationConfig relationConfig;

    private final ShareRuleBillConfig shareRuleBillConfig;

    private final List<FeeShareObject> feeShareObjects;

    private final List<Object> matchKeys;

    /**
     * @param billConfig 组内对象的单据配置
     * @param relationConfig 组内对象匹配对方单据的关系
     * @param shareRuleBillConfig 分摊标准；辅方触发分摊时为null，按匹配到的费用单对象逐个确定
     * @param matchKeys 匹配值，与关系的匹配条件同序
     */
    public FeeShareMatchGroup(FeeShareBillConfig billConfig, FsSchemeConfig schemeConfig, FsMatchRelationConfig relationConfig,
                              ShareRuleBillConfig shareRuleBillConfig, List<FeeShareObject> feeShareObjects, List<Object> matchKeys) {
        this.billConfig = billConfig;
        this.schemeConfig = schemeConfig;
        this.relationConfig = relationConfig;
        this.shareRuleBillConfig = shareRuleBillConfig;
        this.feeShareObjects = feeShareObjects;
        this.matchKeys = matchKeys;
    }

    public FeeShareBillConfig getBillConfig() {
        return billConfig;
    }

    public FsSchemeConfig getSchemeConfig() {
        return schemeConfig;
    }

    public FsMatchRelationConfig getRelationConfig() {
        return relationConfig;
    }

    public ShareRuleBillConfig getShareRuleBillConfig() {
        return shareRuleBillConfig;
    }

    /**
     * Returns the stored list itself, so a change made by one caller is seen by every holder of
     * this group.
     */
    public List<FeeShareObject> getFeeShareObjects() {
        return feeShareObjects;
    }

    public List<Object> getMatchKeys() {
        return matchKeys;
    }
}
