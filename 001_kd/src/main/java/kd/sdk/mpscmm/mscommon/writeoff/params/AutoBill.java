/*
 * Carries one generation relation's output: the bills it produced plus the settings that govern
 * them. These are whether the bills join the write-off, the alias and entry key that locate their
 * main field, whether un-write-off deletes them, their filter and the push rule used. Fields are
 * set and read through plain accessors with no checks, and GeneratorBillWf gathers one instance
 * per relation and flattens their bill lists.
 */
package kd.sdk.mpscmm.mscommon.writeoff.params;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 核销自动生成的单据：按一条自动生成关系（下推规则）生成的一组单据
 */
public class AutoBill {
    /**
     * 生成的单据是否参与核销
     */
    private Boolean needGenerate;
    /**
     * 生成的单据
     */
    private List<DynamicObject> autoBill;
    /**
     * 生成单据在核销类型中的单据标识（核销单据别名）
     */
    private String billTypeKey;
    /**
     * 生成单据核销主字段所在的分录标识
     */
    private String entryKey;
    /**
     * 反核销时是否删除生成的单据
     */
    private Boolean delete;
    /**
     * 生成单据的过滤条件
     */
    private String filterString;
    /**
     * 生成单据使用的下推规则
     */
    private String botpRule;

    /**
     * Boxed, so null until set; unboxing a null here throws NullPointerException.
     */
    public Boolean getNeedGenerate() {
        return needGenerate;
    }

    public void setNeedGenerate(Boolean needGenerate) {
        this.needGenerate = needGenerate;
    }

    /**
     * Null when never set; GeneratorBillWf.getAutoDynamic skips such entries.
     */
    public List<DynamicObject> getAutoBill() {
        return autoBill;
    }

    public void setAutoBill(List<DynamicObject> autoBill) {
        this.autoBill = autoBill;
    }

    public String getBillTypeKey() {
        return billTypeKey;
    }

    public void setBillTypeKey(String billTypeKey) {
        this.billTypeKey = billTypeKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public Boolean getDelete() {
        return delete;
    }

    public void setDelete(Boolean delete) {
        this.delete = delete;
    }

    public String getFilterString() {
        return filterString;
    }

    public void setFilterString(String filterString) {
        this.filterString = filterString;
    }

    public String getBotpRule() {
        return botpRule;
    }

    public void setBotpRule(String botpRule) {
        this.botpRule = botpRule;
    }
}
