/*
 * Wraps one field-mapping entry row and, when built, splits its source and target field paths into
 * a full key, a bare field name and a segment count that marks head or entry position. When the
 * entry's value type is a formula, it also builds a RecordColumnFunctionConfig from the formula
 * JSON, resolving the formula's variables against the source bill named on the parent mapping row.
 * The source and target property metadata are not read here; RecordMappingConfig fills them in
 * after build through the package-private setters, so those getters return null until then.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.Collections;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.formula.BOSExpression;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 生单指令-单据映射实体-单据映射分录-字段对应及取值-字段
 *
 *
 */
public class RecordColumnConfig extends AbstractObjMappingConfig {

    /**
     * 生单指令-单据映射实体-单据映射分录-字段对应及取值-字段
     *
     * @param fieldMappingEntryObj
     * @return
     */
    public static RecordColumnConfig build(DynamicObject fieldMappingEntryObj) {
        // init must run before the config is handed out, since every column getter reads fields
        // that only init sets; the constructor is private, so build is the only way to create one.
        RecordColumnConfig info = new RecordColumnConfig(fieldMappingEntryObj);
        info.init();
        return info;
    }

    /**
     * Value of the entry's selectvalue that marks a formula-computed field; any other value leaves
     * functionConfig null.
     */
    public static final String FORMULA = "1";
    /**
     * 源单据类型(不建议设置)
     */
    private String srcBillType;
    /**
     * 源单据的完整字段,目前可能是单据头字段（表头,eg: description）,也可能是分录字段（eg:entryentity.sourceoids）
     */
    private String srcFieldKey;
    /**
     * 源单据的字段标识,字段标识可能是存在于表头,也可能是in分录中(eg:description)
     */
    private String srcSimpleFieldKey;
    /**
     * 源单据字段所在位置:在表头,还是在分录中
     */
    private int srcKeyloc = 0;
    /**
     * Source field metadata, looked up by bare field name in the source entity; null until
     * RecordMappingConfig sets it, or when the entity has no field of that name.
     */
    private IDataEntityProperty srcProp;
    /**
     * 目标单据的完整字段,目前可能是单据头字段（表头,eg: description）,也可能是分录字段（eg:detailentry.description）
     */
    private String tgtFieldKey;
    /**
     * 目标单据的字段标识,字段标识可能是存在于表头,也可能是in分录中(eg:description)
     */
    private String tgtSimpleFieldKey;
    /**
     * 目标单据字段所在位置:在表头,还是在分录中
     */
    private int tgtKeyloc = 0;
    private IDataEntityProperty tgtProp;

    /**
     * 字段映射时，源单据的字段与预置字段赋值或者公式计算以及将固定值赋值与字段,;<br/>
     * 该字段的获取请获取{@link RecordColumnFunctionConfig#getBosExpression()}
     *
     */
    private RecordColumnFunctionConfig functionConfig;

    private RecordColumnConfig(DynamicObject obj) {
        super(obj);
    }

    /**
     * 初始化字段映射配置,目前包括两种:字段赋值及取值以及公式计算字段映射
     */
    private void init() {
        String srcBillFieldKey = getObj().getString("sourcebillcol");
        if (StringUtils.isNotEmpty(srcBillFieldKey)) {
            // Splits on literal dots: "description" gives one segment, so srcKeyloc is 1 (head);
            // "entryentity.sourceoids" gives two, so the bare key is sourceoids and srcKeyloc is 2
            // (entry). A three-segment path gives 3, which neither srcFieldIsHead nor
            // srcFieldIsEntry accepts.
            String[] splitKey = srcBillFieldKey.split("\\.");
            // A key made only of dots splits into zero pieces, which this check skips, leaving all
            // three source fields at their defaults.
            if (splitKey.length > 0) {
                srcFieldKey = srcBillFieldKey;
                srcSimpleFieldKey = splitKey[splitKey.length - 1];
                srcKeyloc = splitKey.length;
            }
        }

        // Same split for the target path; an empty targetobjcol leaves the target keys null and
        // tgtKeyloc at 0, so both target position tests return false.
        String tgtBillFieldKey = getObj().getString("targetobjcol");
        if (StringUtils.isNotEmpty(tgtBillFieldKey)) {
            String[] splitKey = tgtBillFieldKey.split("\\.");
            if (splitKey.length > 0) {
                tgtFieldKey = tgtBillFieldKey;
                tgtSimpleFieldKey = splitKey[splitKey.length - 1];
                tgtKeyloc = splitKey.length;
            }
        }

        if (FORMULA.equals(getSelectValue())) {
            String expression = getObj().getString("formula_tag");
            // The parent row is the bill mapping; its source bill number becomes the entity that
            // the formula's variables are resolved against.
            String number = ((DynamicObject) getObj().getParent()).getDynamicObject("sourcebill").getString("number");
            functionConfig = RecordColumnFunctionConfig.build(number, expression);
        }
    }

    /**
     * 字段映射维护类型——字段映射取值类型
     * 
     * @return
     */
    @SdkDeprecated
    public String getSelectValue() {
        return getObj().getString("selectvalue");
    }

    /**
     * 返回源单据字段,目前可能是单据头字段（表头,eg: description）,也可能是分录字段（eg:entryentity.sourceoids）
     *
     * @return
     */
    @SdkDeprecated
    public String getSourceColumn() {
        return srcFieldKey;
    }

    /**
     * 返回源单据字段。只是字段名。<br/>
     * 例如：如果源单据字段为description,则返回description.<br/>
     * 如果源单据字段为entryentity.sourceoid, 则返回sourceoid
     *
     * @return
     */
    public String getSimpleSourceColumn() {
        return srcSimpleFieldKey;
    }

    /**
     * 返回目标单据字段,目前可能是单据头字段（表头,eg: description）,也可能是分录字段（eg:entryentity.sourceoids）
     *
     * @return
     */
    @SdkDeprecated
    public String getTargetColumn() {
        return tgtFieldKey;
    }

    /**
     * 返回目标单据字段,只是字段名称。<br/>
     * 例如：如果目标单据字段为description,则返回description.<br/>
     * 如果目标单据字段为entryentity.sourceoid, 则返回sourceoid
     *
     * @return
     */
    public String getSimpleTargetColumn() {
        return tgtSimpleFieldKey;
    }

    /**
     * 字段取值维护公式
     *
     * @return
     */
    @SdkDeprecated
    public String getExpression() {
        // With no formula, or an empty one, this returns "", whereas getCondition and getFunction
        // return null.
        if (functionConfig != null && functionConfig.getCondition() != null) {
            return functionConfig.getCondition().getExpression();
        }
        return "";
    }

    /**
     * Can still return null: a formula entry whose formula_tag is empty builds a function config
     * that has no params.
     */
    public Set<String> getFunctionParam() {
        if (functionConfig != null) {
            return functionConfig.getParams();
        }
        return Collections.emptySet();
    }

    public CRCondition getCondition() {
        if (functionConfig != null) {
            return functionConfig.getCondition();
        }
        return null;
    }

    /**
     * 和{@link #getExpression()}一样，返回字段取值维护公式
     *
     * @return
     */
    @SdkDeprecated
    public BOSExpression getFunction() {
        if (functionConfig != null) {
            return functionConfig.getBosExpression();
        }
        return null;
    }

    public boolean srcFieldIsHead() {
        return 1 == srcKeyloc;
    }

    public boolean srcFieldIsEntry() {
        return 2 == srcKeyloc;
    }

    public boolean tgtFieldIsHead() {
        return 1 == tgtKeyloc;
    }

    public boolean tgtFieldIsEntry() {
        return 2 == tgtKeyloc;
    }

    public IDataEntityProperty getSrcProp() {
        return srcProp;
    }

    void setSrcProp(IDataEntityProperty srcProp) {
        this.srcProp = srcProp;
    }

    @SdkDeprecated
    public IDataEntityProperty getTgtProp() {
        return tgtProp;
    }

    void setTgtProp(IDataEntityProperty tgtProp) {
        this.tgtProp = tgtProp;
    }

    public String getSrcBillType() {
        return srcBillType;
    }

    public void setSrcBillType(String srcBillType) {
        this.srcBillType = srcBillType;
    }

    public RecordColumnFunctionConfig getFucntionConfig() {
        return functionConfig;
    }
}
