/*
 * Wraps one match condition row that compares a source-bill field with a target-bill field. Both
 * setters must run before the property lookups. Until then the lookups return null, so the name
 * falls back to the key, the empty-value list is empty, and the base-data zero test is false. The
 * clone lets one row be reused with different bill types.
 */
package kd.mpscmm.mscommon.feeshare.business.config.vo;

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
import kd.mpscmm.mscommon.writeoff.business.config.vo.AbstractObjMappingConfig;

/**
 * 分摊匹配条件：源单字段与目标单字段的比较。源单、目标单据由所属的匹配关系设置
 */
public class FsMatchConditionConfig extends AbstractObjMappingConfig implements Cloneable {

    private String srcBillType;

    private String targetBillType;

    public static FsMatchConditionConfig build(DynamicObject matchConditionRow) {
        return new FsMatchConditionConfig(matchConditionRow);
    }

    private FsMatchConditionConfig(DynamicObject obj) {
        super(obj);
    }

    @Override
    public FsMatchConditionConfig clone() {
        try {
            // Object.clone copies fields by reference, so the clone shares the wrapped row, and
            // only the two bill types can later differ.
            return (FsMatchConditionConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            // Rethrown unchecked so that callers of clone need no try block.
            throw new IllegalStateException(e);
        }
    }

    public void setSrcBillType(String srcBillType) {
        this.srcBillType = srcBillType;
    }

    public void setTargetBillType(String targetBillType) {
        this.targetBillType = targetBillType;
    }

    public String getSrcBillFieldKey() {
        return getObj().getString("srcbillfield");
    }

    public String getTargetBillFieldKey() {
        return getObj().getString("targetbillfield");
    }

    /**
     * 目标单字段的名称，找不到字段时为字段标识
     */
    public String getTargetBillFieldName() {
        IDataEntityProperty property = getTgtPropType();
        // Uses the display name's value for the current locale.
        return property == null || property.getDisplayName() == null ? getTargetBillFieldKey() : property.getDisplayName().getLocaleValue();
    }

    /**
     * 是否提示条件
     */
    public boolean getHint() {
        return getObj().getBoolean("ishint");
    }

    public IDataEntityProperty getSrcPropType() {
        return findProperty(srcBillType, getSrcBillFieldKey());
    }

    public IDataEntityProperty getTgtPropType() {
        return findProperty(targetBillType, getTargetBillFieldKey());
    }

    /**
     * The field is looked up by its last segment, e.g. "detailentry.e_material" by "e_material".
     */
    private static IDataEntityProperty findProperty(String billType, String fieldKey) {
        if (billType == null || fieldKey == null) {
            return null;
        }
        // With no dot, lastIndexOf gives -1 and the whole key is used. The bill type must have
        // metadata in the cache.
        return EntityMetadataCache.getDataEntityType(billType).findProperty(fieldKey.substring(fieldKey.lastIndexOf('.') + 1));
    }

    /**
     * 比较符：=、>、>=、<、<=、!=，读作“源单字段 比较符 目标单字段”
     */
    public String getComparison() {
        return getObj().getString("comparison");
    }

    /**
     * 两边对调后的比较符，读作“目标单字段 比较符 源单字段”
     */
    public String comparisonResver() {
        String comparison = getComparison();
        // A null comparison makes the switch throw NullPointerException, so the row must have one.
        // = and != map to themselves, and for example "src >= tgt" becomes "tgt <= src".
        switch (comparison) {
            case ">":
                return "<";
            case ">=":
                return "<=";
            case "<":
                return ">";
            case "<=":
                return ">=";
            default:
                return comparison;
        }
    }

    /**
     * 空值是否相等：两边都为空值时视为匹配
     */
    public boolean getEmptyEqual() {
        return getObj().getBoolean("isemptyequal");
    }

    /**
     * 目标单字段的空值：基础资料为0，文本为空串和空格，其他类型没有可比较的空值
     */
    public Collection<Object> getEmptyValue() {
        IDataEntityProperty tgtPropType = getTgtPropType();
        // Depends on the target field's type, so with no target bill type set the list is empty.
        if (tgtPropType instanceof BasedataProp) {
            // Base-data ids are compared as the Long 0.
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
        // An empty list gives false.
        return values.stream().anyMatch(this::checkEmptyValue);
    }

    /**
     * 是否全部源单字段值为空，没有值时也为true
     */
    public boolean checkAllEmptyValues(List<Object> values) {
        return values.stream().allMatch(this::checkEmptyValue);
    }

    /**
     * Null, blank text, and for a base-data source field an id of 0 (or an object with that id)
     * are empty.
     */
    public boolean checkEmptyValue(Object value) {
        // A DynamicObject is judged by its pk, so a base-data object with id 0 counts as empty.
        Object v = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        if (v == null) {
            return true;
        }
        if (v instanceof String) {
            return StringUtils.isBlank((String) v);
        }
        // Zero counts as empty only when the source field is base data. A numeric 0 in any other
        // field, for example a quantity, is a real value.
        return getSrcPropType() instanceof BasedataProp && v instanceof Number && ((Number) v).longValue() == 0L;
    }
}
