package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 一个单据在某个分录层级上的查询字段
 */
public class BillFieldInfo {

    /**
     * 查询字段，按添加顺序，不重复
     */
    private final Set<String> selectFields = new LinkedHashSet<>(16);

    private BillFieldInfo() {
    }

    /**
     * Selects the head fields (key null) and the fields of entryKey, entry fields prefixed with
     * the entry key; fields of other entries are left out. Each selected field is followed by its
     * referenced base-data properties, e.g. "billentry.unit" then "billentry.unit.precision".
     *
     * @param entity      单据标识
     * @param entryKey    分录标识，单据头层级时为null或单据标识
     * @param entryFields 分录标识（单据头为null） -> 字段标识 -> 字段
     * @param refFields   字段标识 -> 需一并查询的基础资料属性
     */
    public static BillFieldInfo build(String entity, String entryKey, Map<String, Map<String, IDataEntityProperty>> entryFields,
            Map<String, Set<String>> refFields) {
        BillFieldInfo info = new BillFieldInfo();
        if (entryFields != null) {
            info.addFields(null, entryFields.get(null), refFields);
            if (entryKey != null && !entity.equals(entryKey)) {
                info.addFields(entryKey, entryFields.get(entryKey), refFields);
            }
        }
        return info;
    }

    private void addFields(String prefix, Map<String, IDataEntityProperty> fields, Map<String, Set<String>> refFields) {
        if (fields == null) {
            return;
        }
        for (String field : fields.keySet()) {
            String fullField = prefix == null ? field : prefix + "." + field;
            selectFields.add(fullField);
            Set<String> refs = refFields == null ? null : refFields.get(field);
            if (refs != null) {
                for (String ref : refs) {
                    selectFields.add(fullField + "." + ref);
                }
            }
        }
    }

    /**
     * 逗号分隔的查询字段，没有字段时为空串
     */
    public String getFullSelectField() {
        return String.join(",", selectFields);
    }
}
