/*
 * Wraps one bill-generation scheme row and its write-off type reference. On build it turns each
 * row of the msmod_smsort entry into a BillSortConfig, in entry order; the other getters read the
 * scheme's name, unconditional-match flag and rule references straight from the row.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 生单方案
 * 
 */
public class SchemeConfig extends AbstractObjToWFTypeConfig {
    private List<BillSortConfig> billSortConfigs = new ArrayList<>(16);

    @SdkDeprecated
    public static SchemeConfig build(DynamicObject obj) {
        SchemeConfig config = new SchemeConfig(obj);
        config.initBillSort();
        return config;
    }

    private void initBillSort() {
        // 构造billsort
        DynamicObjectCollection sortEntities = getObj().getDynamicObjectCollection("msmod_smsort");
        for (DynamicObject sortEntity : sortEntities) {
            // 单据排序
            BillSortConfig sortConfig = new BillSortConfig(sortEntity);
            billSortConfigs.add(sortConfig);
        }
    }

    private SchemeConfig(DynamicObject obj) {
        super(obj);
    }

    /**
     * 名称
     * 
     * @return
     */
    public String getName() {
        return getObj().getString("name");
    }

    /**
     * 无条件匹配
     * 
     * @return
     */
    public boolean isNoCondition() {
        return getObj().getBoolean("isunconditionmatch");
    }

    /**
     * 获取生单方案主键
     * 
     * @return
     */
    public Long getId() {
        // Assumes the primary key is a Long; the cast fails for any other key type.
        return (Long)getObjId();
    }

    /**
     * 获取生单方案匹配规则Id
     * 
     * @return
     */
    public Long getMatchRuleId() {
        DynamicObject matchrule = getObj().getDynamicObject("matchrule");
        // Null when no match rule is set; otherwise the primary key is cast to Long.
        return matchrule != null ? (Long)matchrule.getPkValue() : null;
    }

    /**
     * 获取生单方案业务共享规则Id
     * 
     * @return
     */
    public Long getShareRuleId() {
        DynamicObject shareRule = getObj().getDynamicObject("sharerule");
        // Same pattern as getMatchRuleId: null when no share rule is chosen.
        return shareRule != null ? (Long)shareRule.getPkValue() : null;
    }

    /**
     * 单据顺序
     * 
     * @return
     */
    public List<BillSortConfig> getBillSortConfigs() {
        return billSortConfigs;
    }

    /** 根据单据标识获取单据排序配置 **/
    public List<BillSortConfig> getBillSortConfigsByBillTypeKey(String billTypeKey) {
        // Returns a new list of the configs whose bill type key equals the argument, in scheme
        // order; it is empty when none match.
        List<BillSortConfig> billSortConfigs = new ArrayList<>();
        for (BillSortConfig sortConfig : this.getBillSortConfigs()) {
            if (sortConfig.getSortBillTypeKey().equals(billTypeKey)) {
                billSortConfigs.add(sortConfig);
            }
        }
        return billSortConfigs;
    }

    /**
     * Field on the scheme row that holds its write-off type.
     */
    @Override
    protected String writeOffTypeKey() {
        return "writeofftype";
    }
}
