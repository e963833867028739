/*
 * Holds the list of source-bill field changes made by one side of a write-off record, in a shape
 * that maps to and from the JSON the record stores. Each BackWriteDetail names a database route,
 * table, column, key column, key value and the amount added as text, which is enough to subtract
 * that amount again on undo. addBackWriteDetail builds the list lazily.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Description:核销记录一侧（分录或单据头）的反写明细</p>
 * 核销反写源单时，每改动一个源单字段记一条明细，以JSON保存在核销记录的 wfinfo_tag / mainwfinfo_tag / asswfinfo_tag
 * （主辅模板主单一侧保存在 headwfinfo_tag 的 detail 中）；反核销按明细把字段减回核销前的值。
 */
public class EntryBackWriteOffDetail {

    /**
     * 反写明细
     */
    private List<BackWriteDetail> backWriteDetailList;

    public List<BackWriteDetail> getBackWriteDetailList() {
        return backWriteDetailList;
    }

    /**
     * Accepts null, after which the next addBackWriteDetail starts a fresh list.
     */
    public void setBackWriteDetailList(List<BackWriteDetail> backWriteDetailList) {
        this.backWriteDetailList = backWriteDetailList;
    }

    /**
     * 添加一条反写明细；列表在第一次添加时创建
     */
    public void addBackWriteDetail(BackWriteDetail backWriteDetail) {
        // Covers both a new instance and one read from JSON without the list, so callers need no
        // null check before adding.
        if (backWriteDetailList == null) {
            backWriteDetailList = new ArrayList<>(4);
        }
        backWriteDetailList.add(backWriteDetail);
    }

    /**
     * 一个源单字段的反写：核销时 table.field 在主键为 pkValue 的行上加了 value
     */
    public static class BackWriteDetail {
        /**
         * 源单数据库路由
         */
        private String dbRoute;
        /**
         * 源单表（单据头表或分录表）
         */
        private String table;
        /**
         * 反写字段的列名
         */
        private String field;
        /**
         * 主键列名
         */
        private String pkField;
        /**
         * 主键值
         */
        private Long pkValue;
        /**
         * 核销时加到字段上的值（可为负数），文本形式；"0" 表示未改动
         */
        private String value;

        /**
         * Fills all six fields in one call; value is kept as the given text, for example "-2.50",
         * with no parsing here.
         */
        public static BackWriteDetail create(String dbRoute, String table, String field, String pkField, Long pkValue, String value) {
            BackWriteDetail detail = new BackWriteDetail();
            detail.setDbRoute(dbRoute);
            detail.setTable(table);
            detail.setField(field);
            detail.setPkField(pkField);
            detail.setPkValue(pkValue);
            detail.setValue(value);
            return detail;
        }

        public String getDbRoute() {
            return dbRoute;
        }

        public void setDbRoute(String dbRoute) {
            this.dbRoute = dbRoute;
        }

        public String getTable() {
            return table;
        }

        public void setTable(String table) {
            this.table = table;
        }

        public String getField() {
            return field;
        }

        public void setField(String field) {
            this.field = field;
        }

        public String getPkField() {
            return pkField;
        }

        public void setPkField(String pkField) {
            this.pkField = pkField;
        }

        /**
         * A boxed Long, so it reads as null until set.
         */
        public Long getPkValue() {
            return pkValue;
        }

        public void setPkValue(Long pkValue) {
            this.pkValue = pkValue;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
