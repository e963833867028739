/*
 * Removes or adds BOTP link rows on a bill. Clearing walks only the given row's own link entries.
 * Adding recurses from the bill through its entries, pairing source and copy rows by position.
 */
package kd.mpscmm.mscommon.writeoff.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.property.EntryProp;

/**
 * 单据的关联关系（BOTP链接）：存放在关联子分录（LinkEntryType）中，每行记录一个来源，
 * 字段为 "关联子分录标识_sbillid"（来源单据id）和 "关联子分录标识_sid"（来源行id）。
 */
public class BotpLinkHelper {

    /**
     * 清除单据头上的关联子分录行
     */
    public static void clearBillLink(DynamicObject bill) {
        // Only link entries declared directly on the header are cleared; entry rows need
        // clearBillEntryLink.
        clearLink(bill);
    }

    /**
     * 清除各分录行上的关联子分录行
     */
    public static void clearBillEntryLink(DynamicObjectCollection entryRows) {
        for (DynamicObject entryRow : entryRows) {
            clearLink(entryRow);
        }
    }

    /**
     * 添加复制单据到源单据的关联：复制单据每个带关联子分录的行（单据头、分录行）加一行关联，
     * 来源为源单据及同位置的源行（复制单据与源单据的分录行一一对应）
     *
     * @param srcBill 源单据
     * @param copyBill 复制出的单据
     */
    public static void addBillLink(DynamicObject srcBill, DynamicObject copyBill) {
        // Existing link rows are kept, and new ones are appended.
        addLink(srcBill.getPkValue(), srcBill, copyBill);
    }

    private static void clearLink(DynamicObject row) {
        for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
            if (isLinkEntry(property)) {
                row.getDynamicObjectCollection(property.getName()).clear();
            }
        }
    }

    private static void addLink(Object srcBillId, DynamicObject srcRow, DynamicObject copyRow) {
        for (IDataEntityProperty property : copyRow.getDataEntityType().getProperties()) {
            if (!(property instanceof EntryProp)) {
                continue;
            }
            String entryKey = property.getName();
            DynamicObjectCollection copyEntryRows = copyRow.getDynamicObjectCollection(entryKey);
            if (isLinkEntry(property)) {
                // Each link row records the source bill id and the source row at the same
                // position. At the header level that row is the source bill itself, so both values
                // are its id.
                DynamicObject link = ((EntryProp) property).getItemType().createInstance();
                link.set(entryKey + "_sbillid", srcBillId);
                link.set(entryKey + "_sid", srcRow.getPkValue());
                copyEntryRows.add(link);
                continue;
            }
            DynamicObjectCollection srcEntryRows = srcRow.getDynamicObjectCollection(entryKey);
            // Rows are paired by index up to the shorter collection. For example, 3 source rows
            // and 2 copy rows link copy rows 0 and 1 only.
            for (int i = 0; i < copyEntryRows.size() && i < srcEntryRows.size(); i++) {
                addLink(srcBillId, srcEntryRows.get(i), copyEntryRows.get(i));
            }
        }
    }

    private static boolean isLinkEntry(IDataEntityProperty property) {
        return property instanceof EntryProp && ((EntryProp) property).getItemType() instanceof LinkEntryType;
    }
}
