/*
 * Serializable carrier for the ids of generated bills of one bill type and one write-off type that
 * an undo should delete.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity;

import java.io.Serializable;
import java.util.List;

/**
 * <p>Description:反核销删除自动生成单据的参数（一类单据、一个核销类别）</p>
 */
public class AutoBilParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 自动生成单据的单据标识
     */
    private String billType;

    /**
     * 核销类别id
     */
    private Long wfTypeId;

    /**
     * 自动生成单据的主键
     */
    private List<Long> id;

    /**
     * Stores the given id list reference as is; there are no setters, so the values change only
     * through that list.
     */
    public AutoBilParam(String billType, Long wfTypeId, List<Long> id) {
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
