/*
 * Flattens a write-off record into per-bill rows, each carrying its side (main or assist), bill
 * type id, bill and entry ids and the written-off number. The layout is detected from the record
 * itself. A header-level verifybaseqty makes the header the main row and every entry an assist row
 * read with the e_ prefix. Otherwise each entry gives a main row and, when it has assbillid, an
 * assist row read with the ass prefix. The list overload filters these rows by bill type for the
 * back-write SQL builders.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 核销记录的单据行：主辅模板单据头为主单据、分录为辅单据；左右模板分录左栏为主单据、右栏为辅单据；
 * 上下模板每个分录行为一张单据的一行。核销数为数量模板的数量、金额模板的金额。
 */
public class WfRecordRowHelper {

    /**
     * 核销记录中的一张单据的一行
     */
    public static class RecordRow {
        private final boolean main;
        private final String billType;
        private final long billId;
        private final long billEntryId;
        private final BigDecimal number;

        /**
         * Every field name is the prefix plus a base name, so prefix "ass" reads assbillid,
         * assbillentryid and assbilltype. The number comes from the first field present among
         * verifybaseqty, qty and curwfamount; for example, an entry with no assverifybaseqty but
         * with assqty uses assqty.
         */
        RecordRow(boolean main, DynamicObject row, String prefix) {
            String numberKey = row.containsProperty(prefix + "verifybaseqty") ? prefix + "verifybaseqty"
                    : row.containsProperty(prefix + "qty") ? prefix + "qty" : prefix + "curwfamount";
            DynamicObject billType = row.getDynamicObject(prefix + "billtype");
            this.main = main;
            this.billType = billType == null ? null : (String) billType.getPkValue();
            this.billId = row.getLong(prefix + "billid");
            this.billEntryId = row.getLong(prefix + "billentryid");
            this.number = row.getBigDecimal(numberKey);
        }

        /**
         * 是否主单据（主辅模板的单据头、左右模板的左栏、上下模板的各行）
         */
        public boolean isMain() {
            return main;
        }

        public String getBillType() {
            return billType;
        }

        public long getBillId() {
            return billId;
        }

        public long getBillEntryId() {
            return billEntryId;
        }

        public BigDecimal getNumber() {
            return number;
        }
    }

    public static List<RecordRow> getRows(DynamicObject record) {
        List<RecordRow> rows = new ArrayList<>(16);
        boolean mainAssist = record.containsProperty("verifybaseqty");
        if (mainAssist) {
            rows.add(new RecordRow(true, record, ""));
        }
        for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
            if (mainAssist) {
                rows.add(new RecordRow(false, entry, "e_"));
                continue;
            }
            rows.add(new RecordRow(true, entry, ""));
            if (entry.containsProperty("assbillid")) {
                rows.add(new RecordRow(false, entry, "ass"));
            }
        }
        return rows;
    }

    /**
     * 各记录中指定单据的行
     */
    public static List<RecordRow> getRows(List<DynamicObject> records, String billType) {
        List<RecordRow> rows = new ArrayList<>(16);
        for (DynamicObject record : records) {
            for (RecordRow row : getRows(record)) {
                // Because equals is called on the argument, billType must not be null; rows whose
                // own type is null simply never match. Matching rows keep record order and row
                // order.
                if (billType.equals(row.getBillType())) {
                    rows.add(row);
                }
            }
        }
        return rows;
    }
}
