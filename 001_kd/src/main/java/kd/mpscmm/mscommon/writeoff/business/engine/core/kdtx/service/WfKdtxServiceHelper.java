/*
 * Loads write-off records for the eventual-consistency services. The first overload loads one
 * entity's records by id. The second scans a map keyed "typeId#recordEntity" and feeds only the
 * entries for the requested write-off type into the first overload, collecting all results in one
 * list.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.kdtx.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 核销最终一致性服务的公共处理
 */
final class WfKdtxServiceHelper {

    private WfKdtxServiceHelper() {
    }

    /**
     * 按id加载核销记录
     */
    static List<DynamicObject> loadRecords(String recordNumber, List<Object> ids) {
        // Null or empty ids return an empty list without calling the load service.
        if (ids == null || ids.isEmpty()) {
            return new ArrayList<>(0);
        }
        return Arrays.asList(BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType(recordNumber)));
    }

    /**
     * 加载核销类型的核销记录：记录表 key 为 核销类型id#记录单标识
     */
    static List<DynamicObject> loadRecords(Map<String, List<Object>> recordMap, Long wfTypeId) {
        List<DynamicObject> records = new ArrayList<>(16);
        if (recordMap == null) {
            return records;
        }
        for (Map.Entry<String, List<Object>> entry : recordMap.entrySet()) {
            // A key such as "123#rec" splits into ["123", "rec"]. The type id is compared as text,
            // so Long 123 matches "123".
            String[] keys = entry.getKey().split("#");
            if (String.valueOf(wfTypeId).equals(keys[0])) {
                records.addAll(loadRecords(keys[1], entry.getValue()));
            }
        }
        return records;
    }
}
