/*
 * Wraps one match-condition row that compares a source-bill field with a target-bill field. build
 * resolves both fields' metadata properties once, from the bills on the parent relation row. The
 * empty-value helpers then use those properties: the target property decides which values count as
 * the target's empty values, and the source property decides whether a numeric 0 counts as an
 * empty source value.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;

/**
 * 匹配规则-匹配关系-匹配条件：源单字段与目标单字段的比较
 */
public class MatchConditionConfig extends AbstractObjMappingConfig {

    private IDataEntityProperty srcPropType;

    private IDataEntityProperty tgtPropType;

    /**
     * The row must sit in a match relation row (matchrelationentry) whose source and target bills
     * are set: the field types are looked up on those bills.
     */
    public static MatchConditionConfig build(DynamicObject matchConditionRow) {
        MatchConditionConfig config = new MatchConditionConfig(matchConditionRow);
        // The parent must be the relation row, with both bill references set; otherwise the
        // dereferences below throw a NullPointerException.
        DynamicObject relation = (DynamicObject) matchConditionRow.getParent();
        config.srcPropType = findProperty(relation.getDynamicObject("srcbilltype"), config.getSrcBillFieldKey());
        config.tgtPropType = findProperty(relation.getDynamicObject("targetbilltype"), config.getTargetBillFieldKey());
        return config;
    }

    /**
     * The field is looked up by its last segment, e.g. "billentry.material" by "material".
     */
    private static IDataEntityProperty findProperty(DynamicObject wfBillAlias, String fieldKey) {
        String billType = wfBillAlias.getDynamicObject("wfbill").getString("number");
        // A key with no dot gives lastIndexOf -1, so the whole key is searched.
        return EntityMetadataCache.getDataEntityType(billType).findProperty(fieldKey.substring(fieldKey.lastIndexOf('.') + 1));
    }

    private MatchConditionConfig(DynamicObject obj) {
        super(obj);
    }

    public String getSrcBillFieldKey() {
        return getObj().getString("srcbillfield");
    }

    public String getTargetBillFieldKey() {
        return getObj().getString("targetbillfield");
    }

    /**
     * 比较符：=、>、>=、<、<=、!=
     */
    public String getComparison() {
        return getObj().getString("comparison");
    }

    /**
     * 空值是否相等：两边都为空值时视为匹配
     */
    public boolean getEmptyEqual() {
        return getObj().getBoolean("isemptyequal");
    }

    public IDataEntityProperty getSrcPropType() {
        return srcPropType;
    }

    public IDataEntityProperty getTgtPropType() {
        return tgtPropType;
    }

    /**
     * 目标单字段的空值：基础资料为0，文本为空串和空格，其他类型没有可比较的空值
     */
    public Collection<Object> getEmptyValue() {
        // For example, a base-data target yields [0L], a text target yields ["", " "], and a
        // numeric or unresolved (null) target yields an empty list.
        if (tgtPropType instanceof BasedataProp) {
            return Collections.singletonList(0L);
        }
        if (tgtPropType instanceof TextProp) {
            return Arrays.asList("", " ");
        }
        return Collections.emptyList();
    }

    /**
     * 是否有源单字段值为空
     */
    public boolean checkEmptyValues(List<Object> values) {
        // An empty list gives false, because anyMatch finds nothing.
        return values.stream().anyMatch(this::isEmptyValue);
    }

    /**
     * 是否全部源单字段值为空，没有值时也为true
     */
    public boolean checkAllEmptyValues(List<Object> values) {
        return values.stream().allMatch(this::isEmptyValue);
    }

    /**
     * Null, blank text, and for a base-data source field an id of 0 (or an object with that id)
     * are empty.
     */
    private boolean isEmptyValue(Object value) {
        // A DynamicObject is reduced to its primary key first, so the checks below only see plain
        // values.
        Object plainValue = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        if (plainValue == null) {
            return true;
        }
        if (plainValue instanceof String) {
            return StringUtils.isBlank((String) plainValue);
        }
        // A number is empty only when the source field is base data; for example, Long 0 is empty
        // for a base-data source but not for a numeric source field.
        return srcPropType instanceof BasedataProp && plainValue instanceof Number && ((Number) plainValue).longValue() == 0L;
    }
}
