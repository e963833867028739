package kd.mpscmm.mscommon.writeoff.business.engine.core.generate.handler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.property.EntryProp;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.GeneratorBillWf;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 自动生成单据排序：生成单据的分录按其来源行（关联子分录记录的来源行id）在来源队列中的顺序排列，
 * 使生成单据的核销对象与来源核销对象顺序一致；没有来源行的分录排在最后，保持原有顺序。
 */
public class AutoBillArrangeHandler implements IAutoBillHandler {

    @Override
    public void handle(WriteOffTypeConfig typeConfig, List<IWriteOffQueue> writeOffQueues, List<GeneratorBillWf> generateBills) {
        // 来源核销对象在队列中的位置，同一来源行取第一次出现的位置
        Map<Object, Integer> srcOrder = new HashMap<>(16);
        for (IWriteOffQueue writeOffQueue : writeOffQueues) {
            for (WriteOffObjectBase writeOffObject : writeOffQueue.peekAll()) {
                // Using the current map size as the value gives consecutive positions: queues
                // holding A,B and B,C give A=0, B=1, C=2, and the second B keeps 1.
                srcOrder.putIfAbsent(writeOffObject.getPkValue(), srcOrder.size());
            }
        }
        for (GeneratorBillWf generateBill : generateBills) {
            for (DynamicObject bill : generateBill.getAutoDynamic()) {
                arrange(bill, srcOrder);
            }
        }
    }

    private void arrange(DynamicObject bill, Map<Object, Integer> srcOrder) {
        for (IDataEntityProperty property : bill.getDataEntityType().getProperties()) {
            // Only entry properties are sorted; link entries themselves are skipped because they
            // are the link data, not rows to arrange.
            if (!(property instanceof EntryProp) || ((EntryProp) property).getItemType() instanceof LinkEntryType) {
                continue;
            }
            String linkKey = getLinkEntryKey((EntryProp) property);
            // An entry without a link sub-entry has no source to sort by and keeps its order.
            if (linkKey == null) {
                continue;
            }
            DynamicObjectCollection rows = bill.getDynamicObjectCollection(property.getName());
            List<DynamicObject> sorted = new ArrayList<>(rows);
            // List.sort 为稳定排序，来源相同的分录保持生成顺序
            sorted.sort(Comparator.comparingInt(row -> getSrcIndex(row, linkKey, srcOrder)));
            // The rows are cleared and re-added rather than replaced, so the reordered rows stay
            // in the collection the bill already holds.
            rows.clear();
            rows.addAll(sorted);
            // seq restarts at 1 in the new order; a row without a seq property is left alone and
            // does not use up a number.
            int seq = 0;
            for (DynamicObject row : rows) {
                if (row.containsProperty("seq")) {
                    row.set("seq", ++seq);
                }
            }
        }
    }

    /**
     * 分录下的关联子分录标识，没有时为null
     */
    private static String getLinkEntryKey(EntryProp entryProp) {
        // The first sub-entry whose item type is a link entry is taken as the entry's link.
        for (IDataEntityProperty property : entryProp.getItemType().getProperties()) {
            if (property instanceof EntryProp && ((EntryProp) property).getItemType() instanceof LinkEntryType) {
                return property.getName();
            }
        }
        return null;
    }

    private static int getSrcIndex(DynamicObject row, String linkKey, Map<Object, Integer> srcOrder) {
        for (DynamicObject link : row.getDynamicObjectCollection(linkKey)) {
            // The source row id is read from the field named linkKey + "_sid"; the first link
            // record whose id is in the map decides the row's position.
            Integer index = srcOrder.get(link.get(linkKey + "_sid"));
            if (index != null) {
                return index;
            }
        }
        // Integer.MAX_VALUE sends rows with no known source after all others; the stable sort
        // keeps their relative order.
        return Integer.MAX_VALUE;
    }
}
