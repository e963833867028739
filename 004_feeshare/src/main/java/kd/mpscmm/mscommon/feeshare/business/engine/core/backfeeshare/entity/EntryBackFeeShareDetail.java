/*
 * JSON-mapped bean: a detail list, each entry a BackWriteDetail with getters and setters so
 * fastjson can rebuild it from the wfinfo_tag text. In reversal, UpDownBackFsStrategy reads only
 * dbRoute, rollbackSql and sqlParam of each detail. Those three are grouped into the holder and
 * later run as batches on the given route.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.backfeeshare.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 分摊记录一行的反写明细：分摊反写单据时，每改动一个单据字段记一条明细，以JSON保存在分摊记录分录的 wfinfo_tag；
 * 反分摊按明细中的回滚SQL把字段恢复到分摊前的值
 */
public class EntryBackFeeShareDetail {

    /**
     * Null until the first add or when the stored JSON had no list; readers must check, as
     * UpDownBackFsStrategy does.
     */
    private List<BackWriteDetail> backWriteDetailList;

    public List<BackWriteDetail> getBackWriteDetailList() {
        return backWriteDetailList;
    }

    public void setBackWriteDetailList(List<BackWriteDetail> backWriteDetailList) {
        this.backWriteDetailList = backWriteDetailList;
    }

    /**
     * 添加一条反写明细；列表在第一次添加时创建
     */
    public void addBackWriteDetail(BackWriteDetail backWriteDetail) {
        // Created lazily, so a detail that never received an entry keeps a null list.
        if (backWriteDetailList == null) {
            backWriteDetailList = new ArrayList<>(4);
        }
        backWriteDetailList.add(backWriteDetail);
    }

    /**
     * 一个单据字段的反写
     */
    public static class BackWriteDetail {
        /**
         * "1" 时记录回滚SQL
         */
        private String flag;
        /**
         * 单据的数据库路由
         */
        private String dbRoute;
        /**
         * Executed in a batch with sqlParam on dbRoute during reversal; a blank value means the
         * detail adds no SQL.
         */
        private String rollbackSql;
        /**
         * Positional parameters for rollbackSql; details with the same route and SQL have their
         * arrays batched together.
         */
        private Object[] sqlParam;
        private String billField;
        /**
         * 累加、累减的值
         */
        private BigDecimal value;
        /**
         * 反写方式：0 累加，1 累减，2 覆盖
         */
        private String writeBackType;
        private Object coverOldValue;
        private Object coverValue;

        public String getFlag() {
            return flag;
        }

        public void setFlag(String flag) {
            this.flag = flag;
        }

        public String getDbRoute() {
            return dbRoute;
        }

        public void setDbRoute(String dbRoute) {
            this.dbRoute = dbRoute;
        }

        public String getRollbackSql() {
            return rollbackSql;
        }

        public void setRollbackSql(String rollbackSql) {
            this.rollbackSql = rollbackSql;
        }

        public Object[] getSqlParam() {
            return sqlParam;
        }

        public void setSqlParam(Object[] sqlParam) {
            this.sqlParam = sqlParam;
        }

        public String getBillField() {
            return billField;
        }

        public void setBillField(String billField) {
            this.billField = billField;
        }

        public BigDecimal getValue() {
            return value;
        }

        public void setValue(BigDecimal value) {
            this.value = value;
        }

        public String getWriteBackType() {
            return writeBackType;
        }

        public void setWriteBackType(String writeBackType) {
            this.writeBackType = writeBackType;
        }

        public Object getCoverOldValue() {
            return coverOldValue;
        }

        public void setCoverOldValue(Object coverOldValue) {
            this.coverOldValue = coverOldValue;
        }

        public Object getCoverValue() {
            return coverValue;
        }

        public void setCoverValue(Object coverValue) {
            this.coverValue = coverValue;
        }
    }
}
