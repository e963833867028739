/*
 * Turns field keys and filter or formula JSON held on a form's data model into readable text in
 * the request language, and writes that text into a display field. create captures the data model
 * and the language code once. The public translate methods read a source value from a header field
 * or from each row of an entry, and look up entity metadata by number. They then write back either
 * dotted display names built by getEntityKeyWithLang or filter text produced by FilterBuilder.
 * Rows or headers with a blank source value keep whatever the display field already held.
 */
package kd.mpscmm.mscommon.assigncfg.common.helper;

import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRValByCondition;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.property.BasedataProp;
import kd.bos.util.CollectionUtils;

/**
 * 取值字段名称翻译工具
 */
public class FieldLangFormTranslator {
    /** 数据模型 **/
    private final IDataModel model;
    /** 语言码 */
    private final String langName;

    /**
     * Private, so instances come only from create, and the language is always the one read there.
     */
    private FieldLangFormTranslator(IDataModel model, String langName) {
        this.model = model;
        this.langName = langName;
    }

    public static FieldLangFormTranslator create(IDataModel model) {
        // The language name is read once here, so a translator reused later keeps translating into
        // the language of the request that created it.
        return new FieldLangFormTranslator(model, RequestContext.get().getLang().name());
    }

    /**
     * 通过fieldkey、entity获取国际化字段名
     */
    public static String getEntityKeyWithLang(String langName, MainEntityType dt, String fieldKey) {
        // 以.分隔开，如果有引用字段，即有子实体或单据体进行拆分
        String[] splitKey = fieldKey.split("\\.");
        // Each dot-separated segment becomes one name in the output, rejoined with dots. For
        // example, in "material.modelnum" the first segment is found on the bill, and the second
        // is found either on the bill or in the referenced base data entity.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < splitKey.length; i++) {
            String curSplitKey = splitKey[i];
            String name = curSplitKey;
            if (builder.length() != 0) {
                //设置获取出来的多语字段名分隔符号
                builder.append(".");
            }
            // 先在本单据中查找字段，一级、二级（包括子实体、单据体）都能找到
            IDataEntityProperty property = dt.findProperty(curSplitKey);
            // A segment equal to "id" is always replaced by the localized internal-id label,
            // whatever the property lookup returned.
            if ("id".equals(curSplitKey)) {
                name = ResManager.loadKDString("%s.内码", "EntityParseHelper_1", "mpscmm-mscommon-common",
                    new Object[] {""});
                // With an empty argument the resource text begins with its separator, and
                // substring(1) drops that first character so only the label remains.
                name = name.substring(1);
            } else {
                //如果本单据中找不到且有前一级存在则表示是基础资料多层引用，如pd.number, pdsub.material.bdsub.number
                if (property == null && i > 0) {
                    // Only the immediately preceding segment is looked up, and only on the bill
                    // entity itself. In a chain deeper than two levels that segment may not be
                    // found there, and the raw key is then kept.
                    IDataEntityProperty preProperty = dt.findProperty(splitKey[i - 1]);
                    if (preProperty instanceof BasedataProp) {
                        BasedataProp prop = (BasedataProp)preProperty;
                        // Metadata of the referenced base data entity, reached through the
                        // property's base entity id.
                        MainEntityType baseDt = EntityMetadataCache.getDataEntityType(prop.getBaseEntityId());
                        IDataEntityProperty baseProperty = baseDt.findProperty(curSplitKey);
                        // If the referenced entity lacks the field too, the raw segment key stays
                        // as the name.
                        name = baseProperty == null ? name : baseProperty.getDisplayName().get(langName);
                    }
                } else {
                    // Reached either when the property exists, or when the first segment is not
                    // found; in the second case the raw key is used unchanged.
                    if (property != null) {
                        name = property.getDisplayName().get(langName);
                        if (StringUtils.isEmpty(name)) {
                            // In zh_CN a missing display name aborts the whole translation and
                            // returns the original fieldKey, discarding segments already built.
                            // Other languages fall back to the property's own name for this
                            // segment only.
                            if ("zh_CN".equals(langName)) {
                                //中文下取不到显示名则直接使用指定字段名
                                return fieldKey;
                            }
                            name = property.getName();
                        }
                    }
                }
            }
            builder.append(name);
        }
        return builder.toString();
    }

    /**
     * 国际化翻译：单据头。
     *
     * @param entityNumber
     *            根据哪个实体取国际化字段名。
     * @param fieldKey
     *            要取哪个字段的值去取国际化字段名。
     * @param displayKey
     *            要显示字段值（国际化字段值）的字段名称。
     */
    public void headFieldTranslate(String entityNumber, String fieldKey, String displayKey) {
        // Any blank argument makes the call a no-op that leaves the model untouched.
        if (StringUtils.isBlank(entityNumber) || StringUtils.isBlank(fieldKey) || StringUtils.isBlank(displayKey)) {
            return;
        }
        // Metadata is fetched by entity number; bindFieldName writes nothing if this yields null.
        MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        bindFieldName(billEntityType, fieldKey, displayKey);
    }

    /**
     * 国际化翻译：单据列。
     *
     * @param fieldKey
     *            要取哪个字段的值去取国际化字段名。
     */
    public void entryFieldTranslate(String entryKey, String entityNumber, String fieldKey, String displayKey) {
        if (StringUtils.isBlank(entryKey) || StringUtils.isBlank(entityNumber) || StringUtils.isBlank(fieldKey)
            || StringUtils.isBlank(displayKey)) {
            return;
        }
        MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // The row count is read once, and rows 0 to count-1 are translated independently.
        int count = this.model.getEntryRowCount(entryKey);
        for (int i = 0; i < count; i++) {
            bindColNames(i, billEntityType, fieldKey, displayKey);
        }
    }

    /**
     * 绑定单据头字段名称
     *
     * @param billEntityType
     *            多语种转换时的实体类型
     * @param fieldKey
     *            多语言翻译来源字段
     * @param displayKey
     *            多语言翻译结果字段
     */
    private void bindFieldName(MainEntityType billEntityType, String fieldKey, String displayKey) {
        // The source field must hold a String key path because of the cast. Its text, not the
        // field itself, is what gets translated.
        String sourceValue = (String)this.model.getValue(fieldKey);
        // Null metadata or a blank source value leaves the display field unchanged.
        if (billEntityType != null && StringUtils.isNotBlank(sourceValue)) {
            String sourceColName = getEntityKeyWithLang(this.langName, billEntityType, sourceValue);
            this.model.setValue(displayKey, sourceColName);
        }
    }

    /**
     * 绑定单据体字段名称
     *
     * @param index
     *            分录索引，
     * @param billEntityType
     *            多语种转换时的实体类型
     * @param fieldKey
     *            多语言翻译来源字段
     * @param displayKey
     *            多语言翻译结果字段
     */
    private void bindColNames(int index, MainEntityType billEntityType, String fieldKey, String displayKey) {
        // Same flow as bindFieldName, but reading and writing at the given entry row index.
        String sourceValue = (String)this.model.getValue(fieldKey, index);
        if (billEntityType != null && StringUtils.isNotBlank(sourceValue)) {
            String sourceColName = getEntityKeyWithLang(this.langName, billEntityType, sourceValue);
            this.model.setValue(displayKey, sourceColName, index);
        }
    }

    /**
     * 规则条件翻译
     *
     * @param entityKey
     *            要取规则的实体。
     * @param fieldKey
     *            从字段的字段值中取规则。
     */
    public void filterTranslate(String entityKey, String fieldKey, String displayKey) {
        if (StringUtils.isBlank(entityKey) || StringUtils.isBlank(fieldKey) || StringUtils.isBlank(displayKey)) {
            return;
        }
        // The field holds a serialized CRCondition; a blank value ends the call with no change.
        String filterJson = (String)this.model.getValue(fieldKey);
        if (StringUtils.isBlank(filterJson)) {
            return;
        }
        MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(entityKey);
        // The deserialized condition's filter is rendered against this entity's metadata.
        CRCondition crCondition = SerializationUtils.fromJsonString(filterJson, CRCondition.class);
        FilterBuilder filterBuilder = new FilterBuilder(billEntityType, crCondition.getFilterCondition());
        String[] scripts = filterBuilder.buildFilterScript();
        // Only the second element of the built script array is written, and here it is not
        // truncated, unlike the per-row variant that cuts it to 255 characters.
        this.model.setValue(displayKey, scripts[1]);
    }

    /**
     * 单据体字段公式翻译
     *
     * @param entryKey 分录标识
     * @param entityNumber 转换信息实体
     * @param fieldKey 确定转换来源字段
     * @param displayKey 转换结果字段
     */
    public void entryFormulaTranslate(String entryKey, String entityNumber, String fieldKey, String displayKey) {
        if (StringUtils.isBlank(entryKey) || StringUtils.isBlank(entityNumber) || StringUtils.isBlank(fieldKey)
                || StringUtils.isBlank(displayKey)) {
            return;
        }
        MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        int count = this.model.getEntryRowCount(entryKey);
        for (int index = 0; index < count; index++) {
            // Each row holds its own CRValByConditions JSON; blank rows are skipped.
            String filterJson = (String)this.model.getValue(fieldKey, index);
            if (StringUtils.isBlank(filterJson)) {
                continue;
            }
            CRValByConditions crCondition = SerializationUtils.fromJsonString(filterJson, CRValByConditions.class);
            // Rows with an empty condition list are skipped, so their display value stays as it
            // was.
            if (CollectionUtils.isEmpty(crCondition.getItems())) {
                continue;
            }
            // The Java literal "\\" is one backslash, so formulas "a.b" and "c" become the name of
            // "a.b", a backslash, then the name of "c".
            StringJoiner stringJoiner = new StringJoiner("\\");
            for (CRValByCondition crValByCondition : crCondition.getItems()) {
                // Items without a formula add nothing, so a row whose items all lack formulas gets
                // an empty string written.
                if (null == crValByCondition.getFormula()) {
                    continue;
                }
                // The expression is split on dots like a field key; segments matching no property
                // stay as written.
                String formula = crValByCondition.getFormula().getExpression();
                String sourceColName = getEntityKeyWithLang(this.langName, billEntityType, formula);
                stringJoiner.add(sourceColName);
            }
            this.model.setValue(displayKey, stringJoiner.toString(), index);
        }
    }

    /**
     * 单据体字段规则翻译
     *
     * @param entryKey 分录标识
     * @param entityKey 取转换信息实体的分录字段
     * @param fieldKey 确定转换来源字段
     * @param displayKey 转换结果字段
     */
    public void entryFilterTranslate(String entryKey, String entityKey, String fieldKey, String displayKey) {
        if (StringUtils.isBlank(entryKey) || StringUtils.isBlank(entityKey) || StringUtils.isBlank(fieldKey)
            || StringUtils.isBlank(displayKey)) {
            return;
        }
        int count = this.model.getEntryRowCount(entryKey);
        for (int index = 0; index < count; index++) {
            Object bizBillType = this.model.getValue(entityKey, index);
            // Here the entity comes from each row: the row's value supplies its "number", or an
            // empty string when the value is not a DynamicObject.
            String entityNumber = bizBillType instanceof DynamicObject ? ((DynamicObject)bizBillType).getString("number") : "";
            // The metadata lookup runs before the blank-JSON check, so it happens even for rows
            // that are then skipped.
            final MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            String filterJson = (String)this.model.getValue(fieldKey, index);
            if (StringUtils.isBlank(filterJson)) {
                continue;
            }
            CRCondition crCondition = SerializationUtils.fromJsonString(filterJson, CRCondition.class);
            FilterBuilder filterBuilder = new FilterBuilder(billEntityType, crCondition.getFilterCondition());
            String[] scripts = filterBuilder.buildFilterScript();
            // The second script element is cut to at most 255 characters before being written to
            // the row.
            this.model.setValue(displayKey, StringUtils.substring(scripts[1], 0, 255), index);
        }
    }
}
