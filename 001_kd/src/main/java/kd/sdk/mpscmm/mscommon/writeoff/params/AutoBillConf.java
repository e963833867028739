/*
 * Names one group of generated bills to delete on un-write-off by bill type, write-off type ID and
 * primary keys; the constructor fixes all three, and the ID list is kept as passed.
 */
package kd.sdk.mpscmm.mscommon.writeoff.params;

import java.util.List;

/**
 * 反核销时需要删除的一类自动生成单据
 */
public class AutoBillConf {
    /**
     * 单据标识
     */
    private String billType;
    /**
     * 核销类型ID
     */
    private Long wfTypeId;
    /**
     * 单据主键
     */
    private List<Long> id;

    public AutoBillConf(String billType, Long wfTypeId, List<Long> id) {
        this.billType = billType;
        this.wfTypeId = wfTypeId;
        this.id = id;
    }

    public String getBillType() {
        return billType;
    }

    public Long getWfTypeId() {
        return wfTypeId;
    }

    public List<Long> getId() {
        return id;
    }
}
