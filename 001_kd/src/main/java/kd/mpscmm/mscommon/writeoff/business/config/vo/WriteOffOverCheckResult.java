/*
 * Holds one failing row of the over-write-off check, set once in the constructor, with a key for
 * reporting each row only once and a readable toString.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.math.BigDecimal;

/**
 * 反写超额校验不通过的一行：快照累计核销数量超过单据当前数量
 */
public class WriteOffOverCheckResult {
    /**
     * 校验分组（单据+字段）
     */
    private String groupNo;
    private Long entryId;
    private Long id;
    /**
     * 单据当前数量
     */
    private BigDecimal qty;
    /**
     * 快照累计核销数量
     */
    private BigDecimal verifyQty;

    public WriteOffOverCheckResult(String groupNo, Long entryId, Long id, BigDecimal qty, BigDecimal verifyQty) {
        this.groupNo = groupNo;
        this.entryId = entryId;
        this.id = id;
        this.qty = qty;
        this.verifyQty = verifyQty;
    }

    /**
     * 分组、单据、分录确定一行，同一行只报一次
     */
    public String buildKey() {
        // For example, group "g", id 10 and entry 20 give "g#10#20"; null parts print as "null".
        return groupNo + "#" + id + "#" + entryId;
    }

    @Override
    public String toString() {
        return "[groupno=" + groupNo + ", id=" + id + ", entryid=" + entryId + ", qty=" + qty + ", verifyqty=" + verifyQty + "]";
    }
}
