/*
 * Computes the denominator of a share rule by matching rows of a configured third-party bill
 * against the fee share objects. resolveMatchField gathers the fields to query, builds one match
 * expression per object and builds query filters from the same conditions. getDenominator then
 * queries the bill itself, runs every expression on every row and sums the denominator values of
 * the matched rows. Alternatively, buildQFilterAndQueryProperties hands the filter and fields to a
 * caller who queries the data. That caller then passes the rows to
 * getDenominatorByMatchExpression, which does the same matching and summing. Matched rows are
 * keyed by their id field, so a row matched by several expressions counts once.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.match.share;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsFieldInfo;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsMatchConditionConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.DenominatorConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.ShareRuleBillConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.core.plugin.BillFieldWFMainFieldCal;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FsDataTable;
import kd.mpscmm.mscommon.feeshare.common.util.MatcherUtil;
import kd.mpscmm.mscommon.feeshare.lang.EngineLang;
import kd.sdk.mpscmm.mscommon.feeshare.extpoint.IDenominatorGetPlugin;
import kd.sdk.mpscmm.mscommon.feeshare.params.FeeShareObjectBase;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;

public class QueryDenomBillMatcher implements IDenominatorGetPlugin {
    private static final Log logger = LogFactory.getLog(QueryDenomBillMatcher.class);
    /**
     * Supplies the match conditions, the denominator bill, its filters and the absolute-value
     * setting.
     */
    private ShareRuleBillConfig shareRuleBillConfig;

    public QueryDenomBillMatcher(ShareRuleBillConfig shareRuleConfig) {
        this.shareRuleBillConfig = shareRuleConfig;
    }

    /**
     * Sums the denominator value of every queried row that matches at least one object's
     * expression; if no row matches, it throws instead of returning zero. For example, rows id 1
     * with 10 and id 2 with -4 give 6, or 14 when the denominator is absolute.
     */
    public BigDecimal getDenominator(DynamicObject shareRuleEntry, List<FeeShareObjectBase> writeOffObjects) {

        List<FsMatchConditionConfig> matchConditionConfigs = this.shareRuleBillConfig.getDenomMatchConfigs().getMatchConditionConfigs();
        DenominatorConfig denominator = this.shareRuleBillConfig.getDenominator();
        FsFieldInfo denomField = denominator.getWfFieldInfo();

        Map<String, Object> resolveMap = this.resolveMatchField(matchConditionConfigs, writeOffObjects, denominator);
        Set<String> targetfields = (Set<String>) resolveMap.get("targetFields");
        List<QFilter> demosBillFilters = (List<QFilter>) resolveMap.get("billFilter");
        List<BOSExpression> bosExpressions = (List<BOSExpression>) resolveMap.get("expression");

        Map<Long, BigDecimal> matchedField = new HashMap<>(16);
        // Selects exactly the resolved target fields, so the expressions, the id field and the
        // plugin's needed fields can all be read from each row.
        DataSet queryDataSet = QueryServiceHelper.queryDataSet("queryDemosBillInfo", denominator.getBillEntity(), String.join(",", targetfields), demosBillFilters.toArray(new QFilter[demosBillFilters.size()]), null);
        Throwable primaryError = null;

        try {
            for(Row row : queryDataSet) {
                // Row values are copied into a map keyed by field name because FormulaEngine
                // resolves the expression's variables from a map.
                Map<String, Object> targetValue = new HashMap<>(16);

                for(String targetField : targetfields) {
                    targetValue.put(targetField, row.get(targetField));
                }

                for(BOSExpression expr : bosExpressions) {
                    Boolean isMatch = (Boolean)FormulaEngine.execExcelFormula(expr.getExpr(), targetValue);
                    if (isMatch) {
                        // The row's id field is the map key, so a row matched by several
                        // expressions is stored once and added to the sum once.
                        Long rowValue = row.getLong(denomField.getWfCalcFieldIdName());
                        IWriteOffMainFieldCalPlugin mainFieldCalClass = denomField.getMainFieldCalClass();
                        BigDecimal demonValue = null;
                        // The plain bill-field calculator reads the write-off field straight from
                        // the row; any other calculator computes the value from the whole row.
                        if (mainFieldCalClass instanceof BillFieldWFMainFieldCal) {
                            demonValue = row.getBigDecimal(denomField.getWriteOffFieldKey());
                        } else {
                            demonValue = denomField.getMainFieldCalClass().wfManualmainFieldCal(row);
                        }

                        matchedField.put(rowValue, demonValue);
                    }
                }
            }
        } catch (Throwable error) {
            primaryError = error;
            throw error;
        } finally {
            // Always closes the DataSet; if the loop already failed, a close failure is attached
            // as suppressed so the original error is the one thrown.
            if (queryDataSet != null) {
                if (primaryError != null) {
                    try {
                        queryDataSet.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    queryDataSet.close();
                }
            }

        }

        if (matchedField.isEmpty()) {
            if (logger.isDebugEnabled()) {
                logger.debug("核销平台-分摊：匹配第三方单据失败，查询信息：" + denominator.getBillEntity() + "SelectField" + targetfields + " Fitler:" + demosBillFilters);
                logger.debug("核销平台-分摊：匹配第三方单据失败，匹配条件：" + bosExpressions.toString());
            }

            throw new KDBizException(EngineLang.demonBillMatchFail(this.shareRuleBillConfig));
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("核销平台-分摊：获取匹配到第三方单据信息：" + matchedField.toString());
            }

            // Absolute mode turns each value positive before adding it, so negative rows increase
            // the total instead of cancelling it.
            BigDecimal allDemons = BigDecimal.ZERO;

            for(BigDecimal demon : matchedField.values()) {
                if (denominator.isAbsolute()) {
                    demon = demon.abs();
                }

                allDemons = allDemons.add(demon);
            }

            return allDemons;
        }
    }

    /**
     * Joins one "targetField comparison value" clause per condition with " and ". With org as a
     * DynamicObject of id 100, billno "A1" and comparison "=", the result is "org = 100 and billno
     * = 'A1'". An empty source value returns null, which drops the object, unless the condition
     * allows empty equality; in that case an empty base-data value becomes 0.
     */
    private BOSExpression buildTargetExpresion(List<FsMatchConditionConfig> matchConditionConfigs, Map<String, Object> srcValues) {
        StringBuilder expressionStr = new StringBuilder();

        for(FsMatchConditionConfig config : matchConditionConfigs) {
            Object value = srcValues.get(config.getSrcBillFieldKey());
            if (config.checkEmptyValue(value)) {
                if (!config.getEmptyEqual()) {
                    return null;
                }

                if (config.getSrcPropType() instanceof BasedataProp) {
                    value = 0L;
                }
            }

            // Values are rewritten into formula literals: dates as to_date text, strings in single
            // quotes, and base-data objects as their id.
            if (value instanceof Date) {
                String date = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format((Date)value);
                value = String.format("to_date('%s','yyyy-MM-dd HH:mm:ss')", date);
            } else if (value instanceof String) {
                value = String.format("'%s'", value);
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject)value).getLong("id");
            }

            String singleExpr = String.format("%s %s %s", config.getTargetBillFieldKey(), config.getComparison(), value);
            // Once the first clause has been appended the builder is no longer empty, so every
            // later clause is preceded by " and ".
            if (expressionStr.length() > 1) {
                expressionStr.append(" and ");
            }

            expressionStr.append(singleExpr);
        }

        return new BOSExpression(expressionStr.toString());
    }

    /**
     * The filters built from the matched source values are combined with the denominator's own
     * configured filters in one list.
     */
    private List<QFilter> buildQueryFilter(List<FsMatchConditionConfig> matchConditionConfigs, FsDataTable numesBillTable) {
        List<QFilter> demosBillFilters = MatcherUtil.buildQueryFilter(matchConditionConfigs, numesBillTable);
        DenominatorConfig denominator = this.shareRuleBillConfig.getDenominator();
        demosBillFilters.addAll(denominator.getFilters());
        return demosBillFilters;
    }

    public Set<Long> getShareDemonEntryIds() {
        return null;
    }

    /**
     * Returns a map with "targetFields", "expression" and "billFilter". Target fields always
     * include the id field and the fields the calculator needs, and they include the write-off
     * field only when valuemethod is "A". Objects whose expression is null are left out of both
     * the expressions and the filter table. Their primary keys are cast to Long.
     */
    private Map<String, Object> resolveMatchField(List<FsMatchConditionConfig> matchConditionConfigs, List<FeeShareObjectBase> writeOffObjects, DenominatorConfig denominator) {
        Map<String, Object> resolveMap = new HashMap<>(16);
        List<String> srcFields = new ArrayList<>(16);
        Set<String> targetFields = new HashSet<>(16);
        FsFieldInfo denomField = denominator.getWfFieldInfo();

        for(FsMatchConditionConfig matchColumnConfig : matchConditionConfigs) {
            srcFields.add(matchColumnConfig.getSrcBillFieldKey());
            targetFields.add(matchColumnConfig.getTargetBillFieldKey());
        }

        DynamicObject dynamicObject = denominator.getObj();
        if ("A".equals(dynamicObject.getString("valuemethod"))) {
            targetFields.add(denomField.getWriteOffFieldKey());
        }

        targetFields.add(denomField.getWfCalcFieldIdName());
        targetFields.addAll(denomField.getMainFieldCalClass().calNeedFields());
        resolveMap.put("targetFields", targetFields);

        FsDataTable numesBillTable = FsDataTable.create(srcFields.toArray(new String[srcFields.size()]));
        List<BOSExpression> targetExpression = new ArrayList<>(16);

        for(FeeShareObjectBase writeOffObject : writeOffObjects) {
            Map<String, Object> values = new HashMap<>(16);

            for(String srcField : srcFields) {
                values.put(srcField, writeOffObject.getValue(srcField));
            }

            BOSExpression expression = this.buildTargetExpresion(matchConditionConfigs, values);
            if (expression != null) {
                targetExpression.add(expression);
                numesBillTable.addData((Long)writeOffObject.getPkValue(), values);
            }
        }

        // With no usable object there is nothing to match, so this throws before any filter is
        // built or any query runs.
        if (targetExpression.isEmpty()) {
            throw new KDBizException(EngineLang.demonBillNoDataToMatch(this.shareRuleBillConfig));
        } else {
            resolveMap.put("expression", targetExpression);
            List<QFilter> qFilterList = this.buildQueryFilter(matchConditionConfigs, numesBillTable);
            resolveMap.put("billFilter", qFilterList);
            return resolveMap;
        }
    }

    /**
     * ANDs all resolved filters into one QFilter, which is null if the list is empty, and returns
     * it with the query fields. The expressions are rebuilt later by
     * getDenominatorByMatchExpression.
     */
    public Map<String, Object> buildQFilterAndQueryProperties(List<FeeShareObjectBase> writeOffObjects) {
        Map<String, Object> result = new HashMap<>(16);

        List<FsMatchConditionConfig> matchConditionConfigs = this.shareRuleBillConfig.getDenomMatchConfigs().getMatchConditionConfigs();
        DenominatorConfig denominator = this.shareRuleBillConfig.getDenominator();

        Map<String, Object> resolveMap = this.resolveMatchField(matchConditionConfigs, writeOffObjects, denominator);
        Set<String> targetFields = (Set<String>) resolveMap.get("targetFields");

        List<QFilter> qFilterList = (List<QFilter>) resolveMap.get("billFilter");
        QFilter qFilter = null;
        for (QFilter filter : qFilterList) {
            if (qFilter == null) {
                qFilter = filter;
            } else {
                qFilter = qFilter.and(filter);
            }
        }
        result.put("queryProperties", targetFields);
        result.put("qFilter", qFilter);
        return result;
    }

    /**
     * Same matching and summing as getDenominator, but over maps the caller has already queried;
     * when nothing matches it returns zero instead of throwing. Each map must hold the id field as
     * a Long and, for the plain bill-field calculator, the write-off field as a BigDecimal.
     */
    public BigDecimal getDenominatorByMatchExpression(List<FeeShareObjectBase> writeOffObjects, List<Map<String, Object>> targetValues) {
        List<FsMatchConditionConfig> matchConditionConfigs = this.shareRuleBillConfig.getDenomMatchConfigs().getMatchConditionConfigs();
        DenominatorConfig denominator = this.shareRuleBillConfig.getDenominator();
        FsFieldInfo denomField = denominator.getWfFieldInfo();

        List<String> srcfields = new ArrayList<>(16);
        for(FsMatchConditionConfig matchColumnConfig : matchConditionConfigs) {
            srcfields.add(matchColumnConfig.getSrcBillFieldKey());
        }

        Map<Long, BigDecimal> matchedField = new HashMap<>(16);
        for (FeeShareObjectBase writeOffObject : writeOffObjects){
            Map<String, Object> values = new HashMap<>(16);
            for(String srcField : srcfields) {
                values.put(srcField, writeOffObject.getValue(srcField));
            }
            BOSExpression expression = this.buildTargetExpresion(matchConditionConfigs, values);

            // Objects with an empty required source value produce no expression here, just as in
            // resolveMatchField, so they match no rows.
            if (expression != null) {
                for (Map<String, Object> targetValue : targetValues){
                    Boolean isMatch = (Boolean)FormulaEngine.execExcelFormula(expression.getExpr(), targetValue);
                    if (isMatch) {
                        Long rowValue = (Long) targetValue.get(denomField.getWfCalcFieldIdName());
                        IWriteOffMainFieldCalPlugin mainFieldCalClass = denomField.getMainFieldCalClass();
                        BigDecimal demonValue = null;
                        if (mainFieldCalClass instanceof BillFieldWFMainFieldCal) {
                            demonValue = (BigDecimal) targetValue.get(denomField.getWriteOffFieldKey());
                        } else {
                            // Here the calculator works from the value map instead of a DataSet
                            // row.
                            demonValue = mainFieldCalClass.dynamicMainFieldCal(targetValue);
                        }
                        matchedField.put(rowValue, demonValue);
                    }
                }
            }
        }

        BigDecimal allDemons = BigDecimal.ZERO;

        for(BigDecimal demon : matchedField.values()) {
            if (denominator.isAbsolute()) {
                demon = demon.abs();
            }
            allDemons = allDemons.add(demon);
        }

        return allDemons;
    }
}
