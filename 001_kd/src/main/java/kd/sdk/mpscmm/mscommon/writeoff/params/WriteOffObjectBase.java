/*
 * Wraps one write-off record, which is a DynamicObject that is either a plain object or a bill
 * header or entry row, together with its write-off totals and a map of auxiliary values. The
 * bill's metadata is resolved each time from the write-off bill type number held in wfBillEntity.
 * That metadata is used to find primary keys, bill numbers and field values, and to pick the
 * precision when setLogicWriteOffNumber rescales each auxiliary value in proportion to a new
 * total. Callers must set writeOffObject, mainWFFieldIdKey and wfBillEntity before using most
 * getters.
 */
package kd.sdk.mpscmm.mscommon.writeoff.params;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 核销对象，基类，支持队列
 *
 */
@SdkDeprecated
public class WriteOffObjectBase implements Cloneable {
    /**
     * Holds either a plain object, whose data entity type is named PlainObject in any case, or a
     * bill or entry row. getPkValue and getWriteOffBillPk return null when it is unset; isPlainObj
     * and most other accessors need it set.
     */
    private DynamicObject writeOffObject; //清账对象
    private String primaryColumn; //主字段
    private String primaryColumnEObjId; //主字段实体标识ID
    private Boolean isMainWriteOff; //是否主核销的记录
    private Boolean isWhole = Boolean.FALSE; //是否全额核销
    private BigDecimal writeOffNumber = BigDecimal.ZERO; //核销总金额
    private BigDecimal curWriteOffNumber = BigDecimal.ZERO;//此次核销金额
    /**
     * Keys may be dotted paths, and setAssistWriteOffNumber looks up only the last segment on the
     * bill type. Values are rescaled whenever the total changes through
     * setActualLogicWriteOffNumber.
     */
    private Map<String, BigDecimal> writeOffValues = new HashMap<>(16); //核销辅助字段数值Map: fieldKey->value
    private boolean isInvert = false; //是否反向核销
    private boolean wfComplete = false;//是否完结
    /* {wfTypeId:"id:number:name"}  */
    private DynamicObject wfTypeEntity;
    /* {writeoffbilltype:{"id:number:name"}} */
    private DynamicObject wfBillEntity;
    /**
     * "id" means the main field is on the bill header. Otherwise the text before the first dot
     * names a sub-entity, and for plain objects it is the field read as the primary key.
     */
    private String mainWFFieldIdKey;//核销主字段id
    /**
     * Filled lazily by getMainFieldEntityType and not cleared by the setters, so mainWFFieldIdKey
     * and wfBillEntity must be set before the first call.
     */
    private EntityType mainFieldEntityType; // 核销主字段所在实体类型

    /**
     * When non-null, it replaces the object's own bill in getWfBillPk and getWfBillBillNo.
     */
    private DynamicObject mergeAutoBill;//自动合账所带的尾款单，也有可能为null

    @SdkDeprecated
    public WriteOffObjectBase clone() {
        try {
            // super.clone copies fields shallowly, so the clone shares writeOffObject,
            // wfBillEntity and the other references.
            WriteOffObjectBase writeOffObject = (WriteOffObjectBase)super.clone();
            // A JSON round trip builds a separate map, so rescaling the clone's values leaves the
            // original's map untouched.
            String valuesMapStr = JSON.toJSONString(writeOffObject.getWriteOffValues());
            Map<String, BigDecimal> valuesMap = (Map)JSON.parse(valuesMapStr);
            for (Map.Entry<String, BigDecimal> valueEntry : valuesMap.entrySet()) {
                Object value = valueEntry.getValue();
                // Small whole numbers come back from parsing as Integer, so they are turned back
                // into BigDecimal; for example 5 is parsed as Integer 5 and becomes
                // BigDecimal.valueOf(5). Values of any other parsed type are left as parsed.
                if (value instanceof Integer) {
                    valueEntry.setValue(BigDecimal.valueOf((Integer)value));
                }
            }
            writeOffObject.setWriteOffValues(valuesMap);
            return writeOffObject;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Identity rests only on getPkValue, and hashCode hashes the same value, so two instances with
     * no writeOffObject, both giving a null key, are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof WriteOffObjectBase))
            return false;
        WriteOffObjectBase that = (WriteOffObjectBase)o;
        return Objects.equals(getPkValue(), that.getPkValue());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getPkValue());
    }

    /**
     * 获取核销单据本体对象
     */
    @Deprecated
    public DynamicObject getWriteOffBill() {
        // A plain object or a bill-header object is its own bill; any other object is an entry row
        // whose parent is the bill.
        if (isPlainObj() || "id".equals(mainWFFieldIdKey))
            return getWriteOffObject();
        return (DynamicObject)getWriteOffObject().getParent();
    }

    /**
     * 获取核销对象单据本体主键
     */
    @SdkDeprecated
    public Object getWfBillPk() {
        if (mergeAutoBill != null) {
            return mergeAutoBill.getPkValue();
        }
        return getWriteOffBillPk();
    }

    /**
     * 获取核销主字段所在实体的主键名称
     */
    public String getPkField() {
        // Uses the cached main-field entity type, so the name is that entity's key alias: the
        // bill's own key for "id", otherwise the sub-entity's key.
        EntityType mainFieldEntityType = getMainFieldEntityType();
        return mainFieldEntityType.getPrimaryKey().getAlias();
    }

    /**
     * 获取核销单据主键名称
     */
    public String getBillPkField() {
        MainEntityType mainFieldEntityType = getWFBillEntityType();
        return mainFieldEntityType.getPrimaryKey().getAlias();
    }

    /**
     * 获取核销对象单据本体单据编号
     */
    @SdkDeprecated
    public String getWfBillBillNo() {
        if (mergeAutoBill != null) {
            // Takes the bill-number property name from the merged bill's own type rather than the
            // literal "billno" used below.
            String billNoKey = ((BillEntityType)mergeAutoBill.getDataEntityType()).getBillNo();
            return mergeAutoBill.getString(billNoKey);
        }
        if (isPlainObj()) {
            return (String)getValue("billno");
        }
        return getWriteOffBill().getString("billno");
    }

    /**
     * @return 核销对象，原单据上的BOS标准核销基础页或表体即为主核销项
     */
    @Deprecated
    public DynamicObject getWriteOffObject() {
        return writeOffObject;
    }

    /**
     * 获取核销对象主键
     */
    @SdkDeprecated
    public Object getPkValue() {
        if (writeOffObject == null)
            return null;
        if (isPlainObj()) {
            // For a plain object, the key is the field named by mainWFFieldIdKey, not the object's
            // own primary key.
            return writeOffObject.get(mainWFFieldIdKey);
        }
        return writeOffObject.getPkValue();
    }

    /**
     * 获取核销单据本体主键
     */
    public Object getWriteOffBillPk() {
        if (writeOffObject == null)
            return null;
        if (isPlainObj()) {
            // A plain object carries its bill key in its "id" field.
            return writeOffObject.get("id");
        }
        return getWriteOffBill().getPkValue();
    }

    /**
     * 获取核销对象对应字段的值：普通对象直接取值，否则按单据行上下文取值
     */
    @SdkDeprecated
    public Object getValue(String key) {
        if (isPlainObj()) {
            try {
                // A missing property on a plain object is reported as a KDBizException that names
                // the bill type's display name and the key.
                return getWriteOffObject().get(key);
            } catch (Exception e) {
                // 不存在的属性
                throw new KDBizException(
                    EngineLang.getHintBillFieldFail(getWFBillEntityType().getDisplayName().getLocaleValue(), key));
            }
        }
        // For a bill row, a RowDataModel built on the row's own entity name, with the row set as
        // context at index 0, resolves the key. This is what lets callers pass dotted keys such as
        // relatedUnit + ".precision".
        MainEntityType entryMainType = MetadataServiceHelper.getDataEntityType(getWFBillEntityName());
        String entryName = getWriteOffObject().getDynamicObjectType().getName();
        RowDataModel rowDataModel = new RowDataModel(entryName, entryMainType);
        rowDataModel.setRowContext(getWriteOffObject(), 0);
        return rowDataModel.getValue(key);
    }

    public void setLogicWriteOffNumber(BigDecimal newWriteOffNumber) {
        if (isInvert()) {
            // With isInvert set, the sign is flipped before storing, so 100 is stored as -100 and
            // the auxiliary values scale by the negated total.
            newWriteOffNumber = BigDecimal.ZERO.subtract(newWriteOffNumber);
        }
        setActualLogicWriteOffNumber(newWriteOffNumber);
    }

    public void setActualLogicWriteOffNumber(BigDecimal newWriteOffNumber) {
        // The old total is read before it is overwritten because it is the divisor used to rescale
        // each auxiliary value.
        BigDecimal oldWriteOffNumber = getWriteOffNumber();
        setWriteOffNumber(newWriteOffNumber);
        setAssistWriteOffNumber(newWriteOffNumber, oldWriteOffNumber);
    }

    /**
     * Each auxiliary value becomes newTotal × oldValue / oldTotal. For example, with an old total
     * of 200, a new total of 50 and an old value of 80, the product is 4000, scaled to 10 places,
     * and dividing by 200 gives 20 at the chosen precision. An old total of zero makes the
     * division throw ArithmeticException.
     */
    public void setAssistWriteOffNumber(BigDecimal newWriteOffNumber, BigDecimal oldWriteOffNumber) {
        for (String writeOffKey : getWriteOffValues().keySet()) {
            BigDecimal oldAssistNumber = getWriteOffValues().get(writeOffKey);
            String[] split = writeOffKey.split("\\.");
            String field = split[split.length - 1];
            // Unless a unit or currency overrides them, the result keeps the old value's scale and
            // rounding code 1.
            Integer precision = oldAssistNumber.scale();// 精度默认辅助金额的精度
            Integer precisionAccount = 1;// 默认利用进位法
            // 计算新的母项数量、本位币、金额
            IDataEntityProperty property = getWFBillEntityType().findProperty(field);
            if (property instanceof QtyProp) {
                QtyProp qtyProp = (QtyProp)property;
                String relatedUnit = qtyProp.getControlPropName();// 两个都有的 单据单位
                Long unit = (Long)getValue(relatedUnit);
                // 单位未填时沿用默认精度
                if (null != unit && Long.compare(unit, 0) != 0) {
                    precision = (Integer)getValue(relatedUnit + ".precision");
                    String value = (String)getValue(relatedUnit + ".precisionaccount");
                    if (StringUtils.isNotEmpty(value)) {
                        precisionAccount = Integer.valueOf(value);
                    }
                }
            } else if (property instanceof AmountProp) {
                AmountProp amountProp = (AmountProp)property;
                String controlPropName = amountProp.getControlPropName();// 两个都有的 币别
                Long currency = (Long)getValue(controlPropName);
                // 币别未填时沿用默认精度
                if (null != currency && Long.compare(currency, 0) != 0) {
                    precision = (Integer)getValue(controlPropName + ".amtprecision");
                }
            }
            BigDecimal newAssistValue = BigDecimal.ZERO;
            // Codes map to rounding modes: 1 is HALF_UP, 2 is DOWN, 3 is UP, and any other code
            // falls back to HALF_UP. The product is first rounded to 10 places so that only the
            // division uses the chosen mode.
            if (precisionAccount == 1) {
                newAssistValue = newWriteOffNumber.multiply(oldAssistNumber).setScale(10, RoundingMode.HALF_UP).divide(
                    oldWriteOffNumber, precision, RoundingMode.HALF_UP);
            } else if (precisionAccount == 2) {
                newAssistValue = newWriteOffNumber.multiply(oldAssistNumber).setScale(10, RoundingMode.HALF_UP).divide(
                    oldWriteOffNumber, precision, RoundingMode.DOWN);
            } else if (precisionAccount == 3) {
                newAssistValue = newWriteOffNumber.multiply(oldAssistNumber).setScale(10, RoundingMode.HALF_UP).divide(
                    oldWriteOffNumber, precision, RoundingMode.UP);
            } else {
                newAssistValue = newWriteOffNumber.multiply(oldAssistNumber).setScale(10, RoundingMode.HALF_UP).divide(
                    oldWriteOffNumber, precision, RoundingMode.HALF_UP);
            }
            getWriteOffValues().put(writeOffKey, newAssistValue);
        }
    }

    @SdkDeprecated
    public void setWriteOffObject(DynamicObject writeOffObject) {
        this.writeOffObject = writeOffObject;
    }

    public Boolean getMainWriteOff() {
        return isMainWriteOff;
    }

    public void setMainWriteOff(Boolean mainWriteOff) {
        isMainWriteOff = mainWriteOff;
    }

    @SdkDeprecated
    public String getPrimaryColumn() {
        return primaryColumn;
    }

    @SdkDeprecated
    public void setPrimaryColumn(String primaryColumn) {
        this.primaryColumn = primaryColumn;
    }

    @SdkDeprecated
    public BigDecimal getWriteOffNumber() {
        return writeOffNumber;
    }

    @SdkDeprecated
    public void setWriteOffNumber(BigDecimal writeOffNumber) {
        this.writeOffNumber = writeOffNumber;
    }

    @SdkDeprecated
    public Map<String, BigDecimal> getWriteOffValues() {
        return writeOffValues;
    }

    public void setWriteOffValues(Map<String, BigDecimal> writeOffValues) {
        this.writeOffValues = writeOffValues;
    }

    public boolean isInvert() {
        return isInvert;
    }

    @SdkDeprecated
    public Boolean getWhole() {
        return isWhole;
    }

    @SdkDeprecated
    public void setWhole(Boolean whole) {
        isWhole = whole;
    }

    public BigDecimal getCurWriteOffNumber() {
        return curWriteOffNumber;
    }

    @SdkDeprecated
    public void setInvert(boolean invert) {
        isInvert = invert;
    }

    @SdkDeprecated
    public void setWfComplete(boolean wfComplete) {
        this.wfComplete = wfComplete;
    }

    public boolean isWfComplete() {
        return wfComplete;
    }

    public String getPrimaryColumnEObjId() {
        return primaryColumnEObjId;
    }

    @SdkDeprecated
    public void setPrimaryColumnEObjId(String primaryColumnEObjId) {
        this.primaryColumnEObjId = primaryColumnEObjId;
    }

    /**
     * @return true ：是单据，false: 是基础页
     */
    public boolean isBillObj() {
        // Tests the same "id" key that getWriteOffBill and getMainFieldEntityType branch on.
        return "id".equals(mainWFFieldIdKey);
    }

    /**
     * 本次核销不为零
     */
    public boolean isCurWriteOffNotZero() {
        // compareTo ignores scale, so 0.00 counts as zero here.
        return BigDecimal.ZERO.compareTo(curWriteOffNumber) != 0;
    }

    public void setCurWriteOffNumber(BigDecimal curWriteOffNumber) {
        this.curWriteOffNumber = curWriteOffNumber;
    }

    @SdkDeprecated
    public DynamicObject getWfTypeEntity() {
        return wfTypeEntity;
    }

    @SdkDeprecated
    public void setWfTypeEntity(DynamicObject wfTypeEntity) {
        this.wfTypeEntity = wfTypeEntity;
    }

    @SdkDeprecated
    public DynamicObject getWfBillEntity() {
        return wfBillEntity;
    }

    @SdkDeprecated
    public String getWFBillEntityName() {
        // Needs wfBillEntity with a writeoffbilltype reference; that reference's number is used as
        // the bill entity name by every metadata lookup in this class.
        return wfBillEntity.getDynamicObject("writeoffbilltype").getString("number");
    }

    @SdkDeprecated
    public MainEntityType getWFBillEntityType() {
        // Looked up again on each call rather than cached, unlike mainFieldEntityType.
        return MetadataServiceHelper.getDataEntityType(getWFBillEntityName());
    }

    /**
     * 获取核销主字段所在实体类型：单据实体/基础页面子实体
     */
    @SdkDeprecated
    public EntityType getMainFieldEntityType() {
        if (mainFieldEntityType == null) {
            if ("id".equals(mainWFFieldIdKey)) {
                mainFieldEntityType = getWFBillEntityType();
            } else {
                // For a key such as "entry.id", the part before the first dot selects the entity
                // from all entities of the bill type.
                mainFieldEntityType = getWFBillEntityType().getAllEntities().get(mainWFFieldIdKey.split("\\.")[0]);
            }
        }
        return mainFieldEntityType;
    }

    @SdkDeprecated
    public DynamicObject getWFBillEntityObj() {
        String wfBillEntityName = getWFBillEntityName();
        // Returns a new, unsaved bos_entityobject whose id and number are both the bill entity
        // name.
        DynamicObject bosEntity = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        bosEntity.set("id", wfBillEntityName);
        bosEntity.set("number", wfBillEntityName);
        return bosEntity;
    }

    public Boolean isMainShare() {
        // Read from wfBillEntity on each call, which throws if wfBillEntity is unset.
        return wfBillEntity.getBoolean("ismainshare");
    }

    @SdkDeprecated
    public void setWfBillEntity(DynamicObject wfBillEntity) {
        this.wfBillEntity = wfBillEntity;
    }

    public DynamicObject getMergeAutoBill() {
        return mergeAutoBill;
    }

    public void setMergeAutoBill(DynamicObject mergeAutoBill) {
        this.mergeAutoBill = mergeAutoBill;
    }

    public boolean isPlainObj() {
        // Decides the branch in most getters, and dereferences writeOffObject without a null
        // check.
        return "PlainObject".equalsIgnoreCase(writeOffObject.getDataEntityType().getName());
    }

    @Deprecated
    public Object getWriteOffObjectPk() {
        return getPkValue();
    }

    public String getMainWFFieldIdKey() {
        return mainWFFieldIdKey;
    }

    @SdkDeprecated
    public void setMainWFFieldIdKey(String mainWFFieldIdKey) {
        this.mainWFFieldIdKey = mainWFFieldIdKey;
    }

    @Override
    public String toString() {
        // Shows the same key that equals and hashCode compare.
        return "WriteOffObjectBase [" + getPkValue() + "]";
    }
}
