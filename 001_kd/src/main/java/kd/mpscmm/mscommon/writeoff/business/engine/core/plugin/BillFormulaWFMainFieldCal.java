/*
 * Computes a write-off main field from a formula over bill fields. The constructor parses the
 * formula's JSON once and resolves each variable to its entry and full field key. It records the
 * first variable's entry as the main entry. calNeedFields lists those full keys for loading, and
 * mainFieldCal fills the variables from a row, evaluates the expression and returns a BigDecimal.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.plugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.formula.FormulaEngine;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;

/**
 * 取值方式为公式的核销主字段：主字段值按公式由单据字段计算
 */
public class BillFormulaWFMainFieldCal implements IWriteOffMainFieldCalPlugin {

    private final String billType;

    /**
     * 公式配置（CRCondition JSON）
     */
    private final String formula;

    private final Long wfTypeBillEntryId;

    private final String expression;

    /**
     * 公式变量 -> 字段全标识（分录字段带分录标识），按变量在公式中首次出现的顺序
     */
    private final Map<String, String> paramsFullKey = new LinkedHashMap<>(16);

    /**
     * 第一个变量所在的分录，单据头字段为单据标识
     */
    private String mainFieldEntry;

    public BillFormulaWFMainFieldCal(String billType, String formula, Long wfTypeBillEntryId) {
        this.billType = billType;
        this.formula = formula;
        this.wfTypeBillEntryId = wfTypeBillEntryId;
        // Parsing happens once per instance, so a malformed formula fails at construction rather
        // than at calculation time.
        CRCondition condition = SerializationUtils.fromJsonString(formula, CRCondition.class);
        this.expression = condition.getExpression();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billType);
        for (String variable : FormulaEngine.extractVariables(expression)) {
            // A variable is either an entry-qualified key such as "billentry.qty" or a field name,
            // whose entry is looked up.
            int lastPointIndex = variable.lastIndexOf('.');
            String prefix = lastPointIndex > 0 ? variable.substring(0, lastPointIndex) : null;
            String entry;
            String fullKey;
            // "billentry.qty" on a bill that has an entry "billentry" keeps entry "billentry" and
            // full key "billentry.qty".
            if (prefix != null && entityType.getAllEntities().containsKey(prefix)) {
                entry = prefix;
                fullKey = variable;
            } else {
                // Otherwise the first dotted segment is looked up. "qty" inside entry "billentry"
                // gives full key "billentry.qty", while a head field such as "billno" keeps its
                // name and takes the bill type as its entry.
                IDataEntityProperty property = entityType.findProperty(variable.split("\\.")[0]);
                entry = property.getParent() instanceof EntryType ? property.getParent().getName() : billType;
                fullKey = billType.equals(entry) ? variable : entry + "." + variable;
            }
            // Only the first variable sets the main entry, so reordering a formula's variables can
            // change it.
            if (mainFieldEntry == null) {
                mainFieldEntry = entry;
            }
            // A variable repeated in the formula resolves to the same key again, so the map keeps
            // a single entry for it.
            paramsFullKey.put(variable, fullKey);
        }
    }

    @Override
    public Set<Long> getWfTypeBillEntryId() {
        return Collections.singleton(wfTypeBillEntryId);
    }

    @Override
    public String getPluginField() {
        return formula;
    }

    @Override
    public String mainFieldEntry() {
        return mainFieldEntry;
    }

    @Override
    public List<String> calNeedFields() {
        // A new list is returned each call, in the map's variable order.
        return new ArrayList<>(paramsFullKey.values());
    }

    /**
     * A query row carries each field under its full key; a bill or entry row under its own name.
     */
    @Override
    public BigDecimal mainFieldCal(DynamicObject wfOb) {
        Map<String, Object> args = new HashMap<>(16);
        for (Map.Entry<String, String> param : paramsFullKey.entrySet()) {
            // The full key is tried first, as a query row has it, with a fallback to the bare
            // variable for bill or entry rows.
            String key = wfOb.containsProperty(param.getValue()) ? param.getValue() : param.getKey();
            args.put(param.getKey(), wfOb.get(key));
        }
        Object value = FormulaEngine.execExcelFormula(expression, args);
        // A null result returns null. Other non-BigDecimal results are converted through their
        // text, so Double 2.5 becomes 2.5.
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString());
    }
}
