/*
 * Finds the fee-share records of one share type that reference the given bills, using one query
 * for the whole batch, and groups them by bill primary key.
 */
package kd.mpscmm.mscommon.feeshare.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;

/**
 * 分摊记录帮助类
 */
public class FeeShareRecordHelper {

    /**
     * 加载单据的分摊记录：分摊类型的记录单中，有分录行是这些单据的记录，按单据主键归类（一张记录可归到多张单据）
     */
    public static Map<Long, List<DynamicObject>> loadWfRecord(FeeShareTypeConfig typeConfig, DynamicObject[] bills) {
        Map<Long, List<DynamicObject>> billRecords = new HashMap<>(16);
        // Precondition: bills must be non-empty and all of one entity type, because the type is
        // read only from the first element. An empty array throws ArrayIndexOutOfBoundsException.
        String billType = bills[0].getDataEntityType().getName();
        List<Object> billIds = Arrays.asList(Arrays.stream(bills).map(DynamicObject::getPkValue).toArray());
        QFilter filter = new QFilter("writeofftypeid", "=", typeConfig.getId());
        filter.and("entry.billtype", "=", billType);
        filter.and("entry.billid", "in", billIds);
        for (DynamicObject record : BusinessDataServiceHelper.load(typeConfig.getRecordNum(), "id", filter.toArray())) {
            for (DynamicObject row : record.getDynamicObjectCollection(typeConfig.getRecordEntryType())) {
                Long billId = row.getLong("billid");
                // The query matches a record when any of its rows fits, so each row is checked
                // again here. Example: a record R with rows for bills 1, 1 and 2 gives 1 → [R] and
                // 2 → [R], and the contains check keeps R only once per bill. Bills with no record
                // get no key.
                if (billType.equals(row.getString("billtype.id")) && billIds.contains(billId)) {
                    List<DynamicObject> records = billRecords.computeIfAbsent(billId, k -> new ArrayList<>(4));
                    if (!records.contains(record)) {
                        records.add(record);
                    }
                }
            }
        }
        return billRecords;
    }
}
