/*
 * Base for plugins that compute a write-off main field from numeric fields of one bill or one of
 * its entries. Subclasses supply the bill, the entry (null for the header), the field names and a
 * formula. The base turns these into what the interface needs: the matching write-off type entry
 * ids, the entry holding the field, and the prefixed field keys to load. It then evaluates the
 * same formula over a data object, a query row or a plain map.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;

/**
 * 标准主字段计算插件的基类：主字段值由单据（或其一个分录）上的字段算出。
 * 适用的核销类型单据行：核销类型中本插件单据的行，且其核销字段的取值插件为本插件类。
 */
public abstract class AbstractMainFieldCalPlugin implements IWriteOffMainFieldCalPlugin {

    /**
     * 主字段所在的单据
     */
    protected abstract String getBillType();

    /**
     * 主字段所在的分录，单据头为null
     */
    protected abstract String getEntryKey();

    /**
     * 计算用到的字段，不带分录标识
     */
    protected abstract String[] getCalFields();

    /**
     * 由字段值算出主字段值
     *
     * @param values 字段 -> 值，空值为0
     */
    protected abstract BigDecimal calculate(Function<String, BigDecimal> values);

    @Override
    public Set<Long> getWfTypeBillEntryId() {
        QFilter filter = new QFilter("writeoffbillentry.writeoffbilltype", "=", getBillType());
        // getClass() is the runtime subclass, so each concrete plugin matches only type rows that
        // name it.
        filter.and("writeoffbillentry.wffieldsubentry.wffieldplugin", "=", getClass().getName());
        Set<Long> entryIds = new HashSet<>(8);
        // Several matching sub-entry rows can share one bill entry id; the set keeps it once.
        for (DynamicObject row : QueryServiceHelper.query("msmod_writeofftype", "writeoffbillentry.id as entryid", filter.toArray())) {
            entryIds.add(row.getLong("entryid"));
        }
        return entryIds;
    }

    @Override
    public String mainFieldEntry() {
        return getEntryKey() == null ? getBillType() : getEntryKey();
    }

    private String fullKey(String field) {
        // Entry key billentry and field qty give billentry.qty; header fields stay unprefixed.
        return getEntryKey() == null ? field : getEntryKey() + "." + field;
    }

    @Override
    public List<String> calNeedFields() {
        List<String> fields = new ArrayList<>(getCalFields().length);
        for (String field : getCalFields()) {
            fields.add(fullKey(field));
        }
        return fields;
    }

    /**
     * 查询行的字段带分录标识，单据、分录行的字段为本名
     */
    @Override
    public BigDecimal mainFieldCal(DynamicObject wfOb) {
        return calculate(field -> wfOb.containsProperty(fullKey(field)) ? wfOb.getBigDecimal(fullKey(field)) : wfOb.getBigDecimal(field));
    }

    @Override
    public BigDecimal wfManualmainFieldCal(Row row) {
        return calculate(field -> {
            BigDecimal value = row.getBigDecimal(fullKey(field));
            return value == null ? BigDecimal.ZERO : value;
        });
    }

    @Override
    public BigDecimal dynamicMainFieldCal(Map<String, Object> mapValue) {
        return calculate(field -> {
            // The prefixed key wins when both exist. The value is parsed from its text, so Integer
            // 5 becomes 5, and text that is not a number throws NumberFormatException.
            Object value = mapValue.containsKey(fullKey(field)) ? mapValue.get(fullKey(field)) : mapValue.get(field);
            return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
        });
    }
}
