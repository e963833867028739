/*
 * Table of match-dimension values keyed by row id, limited to the fields named at creation. Rows
 * keep their insertion order, so getDimValues returns values in the order the rows were first
 * added.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 匹配维度数据表：按行ID保存各维度字段的值，用于按维度组装查询条件
 */
public class FsDataTable {

    private final List<String> fields;

    /**
     * 行ID -> 字段 -> 值，按添加顺序
     */
    private final Map<Object, Map<String, Object>> rows = new LinkedHashMap<>(16);

    private FsDataTable(String[] fields) {
        this.fields = Arrays.asList(fields);
    }

    public static FsDataTable create(String... fields) {
        return new FsDataTable(fields);
    }

    /**
     * 添加一行的各维度值，只取本表的字段
     */
    public void addData(Long id, Map<String, Object> values) {
        // Keys outside the table's fields are ignored, so this overload never throws on extra
        // keys. The id must not be null, because it is unboxed.
        for (String field : fields) {
            if (values.containsKey(field)) {
                addData(id.longValue(), field, values.get(field));
            }
        }
    }

    /**
     * 添加一行的一个维度值，同一行同一字段后加的覆盖先加的
     */
    public void addData(long id, String field, Object value) {
        if (!fields.contains(field)) {
            throw new IllegalArgumentException("FsDataTable has no field " + field);
        }
        // Example: adding a=1 and then a=2 for id 7 leaves row 7 with a=2, and row 7 keeps its
        // first position.
        rows.computeIfAbsent(id, k -> new HashMap<>(16)).put(field, value);
    }

    /**
     * 某维度在各行的值，按行的添加顺序；没有该字段值的行不计入。每次返回新列表，调用方可修改
     */
    public List<Object> getDimValues(String field) {
        List<Object> values = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows.values()) {
            if (row.containsKey(field)) {
                values.add(row.get(field));
            }
        }
        return values;
    }
}
