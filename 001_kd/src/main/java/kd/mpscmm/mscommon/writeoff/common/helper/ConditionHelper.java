/*
 * Turns stored condition JSON into database filters or expressions, and evaluates boolean
 * expressions against write-off data. A JSON string is parsed into a CRCondition. buildFilter
 * builds that condition's FilterCondition against the bill type's metadata. The resulting builder
 * yields either a QFilter for queries or a script wrapped as a BOSExpression. The
 * checkHighCondition overloads and checkHighConditionByRow evaluate an expression with the shared
 * function library, resolving each variable from a DynamicObject, a WriteOffObjectBase or a
 * dataset Row. The getValue methods collect named parameter values for such expressions, reducing
 * localized values to their current-locale form.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.formula.OutValue;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.FunctionManage;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserService;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

public class ConditionHelper {

    public static CRCondition parseCondtion(String condition) {
        return SerializationUtils.fromJsonString(condition, CRCondition.class);
    }

    /**
     * Returns null when the condition carries no FilterCondition, so callers must handle a missing
     * filter as distinct from an empty one.
     */
    public static QFilter getQFiltersFromConditon(String billType, CRCondition filterCondition) {
        final FilterBuilder filter = ConditionHelper.buildFilter(billType, filterCondition);
        if (filter == null) {
            return null;
        }
        return filter.getQFilter();
    }

    public static BOSExpression getExpressionFromCondtion(String billType, CRCondition filterCondition) {
        final FilterBuilder filter = buildFilter(billType, filterCondition);
        if (filter == null) {
            return null;
        }
        // Only the first script string produced by the builder becomes the expression; any further
        // strings are ignored.
        String[] filterStrings = filter.buildFilterScript();
        return new BOSExpression(filterStrings[0]);
    }

    @SdkDeprecated
    public static BOSUDFunction[] createUdFunctions(final BOSExpression function, ExpressionContext expContext) {
        // A null expression gives null, while an expression that references no functions gives an
        // empty array.
        if (function == null) {
            return null;
        } else {
            Set<String> funcs = function.getFuncs();
            if (funcs.isEmpty()) {
                return new BOSUDFunction[0];
            }

            FunctionManage funcLib = FunctionManage.get();
            List<BOSUDFunction> instances = new ArrayList<>(16);
            Iterator<String> funcIterator = funcs.iterator();

            while (funcIterator.hasNext()) {
                String funcName = funcIterator.next();
                // Names not registered in the function library are skipped. The array can
                // therefore be shorter than the name set: with funcs {A, B} and only A registered,
                // one instance is returned.
                if (funcLib.getFuncMap().containsKey(funcName)) {
                    BOSUDFunction instance = funcLib.getFuncMap().get(funcName).getInstance(expContext);
                    instances.add(instance);
                }
            }

            return instances.toArray(new BOSUDFunction[0]);
        }
    }

    public static FilterBuilder buildFilter(String billType, CRCondition filterCondition) {
        // filterCondition itself must be non-null; only its inner FilterCondition may be missing,
        // which yields null.
        FilterCondition condition = filterCondition.getFilterCondition();
        if (condition == null) {
            return null;
        }
        final FilterBuilder filterBuilder =
                new FilterBuilder(EntityMetadataCache.getDataEntityType(billType), condition);

        // The builder gets a user service and is built once here, so the returned builder is ready
        // for getQFilter or buildFilterScript without further calls.
        UserService userService = new UserService();
        filterBuilder.setUserService(userService);
        filterBuilder.buildFilter(false);
        return filterBuilder;
    }

    /**
     * Each parameter name is read from the write-off object and stored under the same name, with
     * handleValue applied; an empty name set gives an empty map.
     */
    public static Map<String, Object> getValueFromWriteOffObjectBase(Set<String> params, WriteOffObjectBase billHeadObj) {
        Map<String, Object> paramValues = new HashMap<>(16);
        for (String param : params) {
            Object result = billHeadObj.getValue(param);
            paramValues.put(param,
                    handleValue(result));
        }
        return paramValues;
    }


    public static Map<String, Object> getValueFromBillObj(Set<String> params, WriteOffObject billHeadObj) {
        return getValueFromWriteOffObjectBase(params, billHeadObj.getWriteOffObjectBase());
    }

    /**
     * The first segment of each parameter before a dot names a property of the bill head type. If
     * that property belongs to an entry, the value is read from the given entry row; otherwise it
     * is read from the row's parent bill head. For example, "material.number" checks where
     * "material" lives.
     */
    public static Map<String, Object> getValueFromBillEntryObj(Set<String> params, DynamicObject billEntryObj) {
        DynamicObject billHeadObj = (DynamicObject)billEntryObj.getParent();
        Map<String, Object> paramValues = new HashMap<>(16);
        BillEntityType entityType = (BillEntityType)billHeadObj.getDataEntityType();
        for (String param : params) {
            String[] splitProps = param.split("\\.");
            String propKey = splitProps[0];
            IDataEntityProperty prop = entityType.findProperty(propKey);
            IDataEntityType parentType = prop.getParent();
            DynamicObject curObj;
            if (parentType instanceof EntryType) {
                curObj = billEntryObj;
            } else {
                curObj = billHeadObj;
            }
            // The full dotted path, not just its first segment, is then read through the row model
            // built from the chosen object.
            RowDataModel billEntry = CommonUtils.getBillEntry(curObj);
            paramValues.put(param,
                    handleValue(billEntry.getValue(param)));
        }
        return paramValues;
    }

    /**
     * A localized value is reduced to its current-locale text; every other value, including null,
     * passes through unchanged.
     */
    private static Object handleValue(Object value) {
        if (value instanceof OrmLocaleValue) {
            return ((OrmLocaleValue)value).getLocaleValue();
        }
        return value;
    }


    /**
     * Both public overloads reorder their arguments to reach a private evaluator; the argument
     * type, DynamicObject or WriteOffObjectBase, selects which one runs.
     */
    public static boolean checkHighCondition(String preCondition, DynamicObject checkObj, MainEntityType checkObjMainEntiy) {
        return checkHighCondition(checkObjMainEntiy, preCondition, checkObj);
    }

    public static boolean checkHighCondition(String highExpression, WriteOffObjectBase writeOffObjectBase, MainEntityType checkObjMainEntiy) {
        return checkHighCondition(checkObjMainEntiy, highExpression, writeOffObjectBase);
    }

    /**
     * Variables are resolved by name from the object. A null field is reported as not found rather
     * than supplied as null. The expression must yield a Boolean, because the result is cast and
     * unboxed.
     */
    private static boolean checkHighCondition(MainEntityType type, String preCondition, DynamicObject dynamicObject) {
        ExpressionContext context = new ExpressionContext() {
            public Boolean tryGetValue(String name, OutValue<Object> outValue) {
                Object value = dynamicObject.get(name);
                if (value == null) {
                    return false;
                }
                outValue.set(value);
                return true;
            }
        };
        return (Boolean)CalcExprParser.getExpressionValue(preCondition, context, FunctionManage.get());
    }


    // 细粒度
    public static boolean checkHighConditionByRow(final BOSExpression expr, final Row row) {
        // Uses the same lookup rule as the other evaluators, but reads from a dataset row and
        // takes an already built BOSExpression instead of a string.
        ExpressionContext context = new ExpressionContext() {
            public Boolean tryGetValue(String name, OutValue<Object> outValue) {
                Object value = row.get(name);
                if (value == null) {
                    return false;
                }
                outValue.set(value);
                return true;
            }
        };
        return (Boolean)CalcExprParser.getExpressionValue(expr, context, FunctionManage.get());
    }


    /**
     * Same evaluation as the DynamicObject variant, but each variable is read through
     * objbase.getValue.
     */
    private static boolean checkHighCondition(MainEntityType type, String preCondition, WriteOffObjectBase objbase) {
        ExpressionContext context = new ExpressionContext() {
            public Boolean tryGetValue(String name, OutValue<Object> outValue) {
                Object value = objbase.getValue(name);
                if (value == null) {
                    return false;
                }
                outValue.set(value);
                return true;
            }
        };
        return (Boolean)CalcExprParser.getExpressionValue(preCondition, context, FunctionManage.get());
    }
}
