/*
 * Carries the filter parameters for the manual write-off page as two lists. One holds maps from
 * entry id to a BigDecimal main-field value, the other holds sets of bill ids. The constructor
 * stores the lists it is given, replacing the initial empty lists, and the getters return those
 * same list objects.
 */
package kd.mpscmm.mscommon.writeoff.form.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 手工核销页面过滤参数实体类
 */
public class ManualWFParamEntity {

    private List<Map<Object, BigDecimal>> entryIdCurMainFieldValueMaps = new ArrayList<>(16);
    private List<Set<Object>> billIdMaps = new ArrayList<>(16);

    public ManualWFParamEntity(List<Map<Object, BigDecimal>> entryIdCurMainFieldValueMaps, List<Set<Object>> billIdMaps) {
        this.entryIdCurMainFieldValueMaps = entryIdCurMainFieldValueMaps;
        this.billIdMaps = billIdMaps;
    }

    public List<Map<Object, BigDecimal>> getEntryIdCurMainFieldValueMaps() {
        return entryIdCurMainFieldValueMaps;
    }

    public List<Set<Object>> getBillIdMaps() {
        return billIdMaps;
    }
}
