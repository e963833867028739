/*
 * Parses one field formula, given as a serialized CRCondition JSON string, into the condition, a
 * BOSExpression, a parsed Expr and the user-defined functions it calls. The formula's variable
 * names are mapped to full field paths in the named entity, so callers can read entry fields with
 * their entry prefix. Everything is computed once in build; an empty formula string leaves every
 * parsed field null and the full-key map empty.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.formula.BOSExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.ExprParser;
import kd.mpscmm.mscommon.writeoff.common.helper.ConditionHelper;

public class RecordColumnFunctionConfig {
    private final String functionStr;
    private String entity;
    private CRCondition condition;
    private BOSExpression bosExpression;
    private Expr expr;
    private Set<String> params;
    private Map<String, String> paramsFullKey = new HashMap<>();
    private BOSUDFunction[] udFunctions;

    private RecordColumnFunctionConfig(String functionStr) {
        this.functionStr = functionStr;
    }

    public static RecordColumnFunctionConfig build(String entity, String functionStr) {
        RecordColumnFunctionConfig config = new RecordColumnFunctionConfig(functionStr);
        config.entity = entity;
        config.init();
        return config;
    }

    private void init() {
        if (StringUtils.isEmpty(functionStr)) {
            return;
        }
        condition = SerializationUtils.fromJsonString(functionStr, CRCondition.class);
        String expression = condition.getExpression();
        bosExpression = new BOSExpression(expression);
        expr = ExprParser.parse(bosExpression.getExpression());

        params = bosExpression.getVars();
        if (params != null) {
            // curdata is dropped from the variables, so it is neither resolved against the entity
            // nor returned by getParams.
            params.remove("curdata");

            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entity);
            paramsFullKey = new HashMap<>(16);
            for (String column : params) {
                IDataEntityProperty property = mainEntityType.findProperty(column);
                // 分录字段加上分录标识前缀
                if (property != null && property.getParent() instanceof EntryType) {
                    // For example, a variable qty found on an entry named billentry maps to
                    // billentry.qty; a head field, or a name the entity lacks, maps to itself.
                    paramsFullKey.put(column, property.getParent().getName() + "." + column);
                } else {
                    paramsFullKey.put(column, column);
                }
            }
        }
        // 创建自定义函数
        BOSExpressionContext expContext = new BOSExpressionContext(null);
        // Runs even when the expression has no variables, using a context built on a null
        // argument.
        udFunctions = ConditionHelper.createUdFunctions(bosExpression, expContext);
    }

    /**
     * 计算字段全路径
     *
     * @return
     */
    public Map<String, String> getParamFullKey() {
        return paramsFullKey;
    }

    public CRCondition getCondition() {
        return condition;
    }

    public String getFunctionStr() {
        return functionStr;
    }

    /**
     * 计算字段，计算字段不带实体前缀
     *
     * @return
     */
    public Set<String> getParams() {
        return params;
    }

    public BOSExpression getBosExpression() {
        return bosExpression;
    }

    public Expr getExpr() {
        return expr;
    }

    public BOSUDFunction[] getFunctions() {
        return udFunctions;
    }
}
