/*
 * Get-or-create helpers for nested maps, built on computeIfAbsent. Also merges of the nested
 * write-back SQL map and of field-set maps, which reuse those helpers so target levels are created
 * on demand.
 */
package kd.mpscmm.mscommon.writeoff.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Map 工具：取值不存在时新建并放入
 */
public class MapUtils {

    /**
     * 取键对应的Map，没有时新建一个空Map放入后返回
     */
    public static <K, K1, V1> Map<K1, V1> mapGetMapValue(Map<K, Map<K1, V1>> map, K key) {
        // computeIfAbsent also replaces an existing null value with a new map.
        return map.computeIfAbsent(key, k -> new HashMap<>(16));
    }

    /**
     * 取键对应的Set，没有时新建一个空Set放入后返回
     */
    public static <K, V> Set<V> mapGetSetValue(Map<K, Set<V>> map, K key) {
        return map.computeIfAbsent(key, k -> new HashSet<>(16));
    }

    /**
     * 取键对应的List，没有时新建一个空List放入后返回
     */
    public static <K, V> List<V> mapGetListValue(Map<K, List<V>> map, K key) {
        return map.computeIfAbsent(key, k -> new ArrayList<>(16));
    }

    /**
     * 合并回写SQL：类型 -> SQL -> 参数集合；同一类型同一SQL的参数追加在后。src为空时不变
     */
    public static void add(Map<String, Map<String, List<Object[]>>> target, Map<String, Map<String, List<Object[]>>> src) {
        if (src == null) {
            return;
        }
        for (Map.Entry<String, Map<String, List<Object[]>>> typeEntry : src.entrySet()) {
            // The type level is created in target before the null check, so a type whose SQL map
            // is null in src still appears in target with an empty map.
            Map<String, List<Object[]>> sqlMap = mapGetMapValue(target, typeEntry.getKey());
            if (typeEntry.getValue() == null) {
                continue;
            }
            for (Map.Entry<String, List<Object[]>> sqlEntry : typeEntry.getValue().entrySet()) {
                // Likewise the SQL level is created even when src holds no parameter list for it.
                List<Object[]> params = mapGetListValue(sqlMap, sqlEntry.getKey());
                if (sqlEntry.getValue() != null) {
                    // Parameter arrays are added by reference, not copied, after any already in
                    // target. A target with two arrays for a SQL plus src with one for the same
                    // SQL gives three.
                    params.addAll(sqlEntry.getValue());
                }
            }
        }
    }

    /**
     * 合并字段集合：单据 -> 字段；src为空时不变，src中值为空的单据在target中有一个空集合
     */
    public static void addSet(Map<String, Set<String>> target, Map<String, Set<String>> src) {
        if (src == null) {
            return;
        }
        for (Map.Entry<String, Set<String>> entry : src.entrySet()) {
            Set<String> fields = mapGetSetValue(target, entry.getKey());
            if (entry.getValue() != null) {
                fields.addAll(entry.getValue());
            }
        }
    }
}
