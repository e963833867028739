/*
 * Loads write-off settings once from two tables and answers typed lookups with defaults.
 * loadFromDB reads inventory-level keys from t_im_invdbparam into invParams, turning some values
 * into Integer or Boolean as it goes. It reads per-write-off-type settings from msmod_wf_dbparam
 * into three maps keyed by type id. Instances come only from create, which loads at once, and
 * getParamValue also loads through initParam while invParams is still null. Getters over invParams
 * turn stored text into Boolean where asked and fall back to fixed defaults when a key is absent,
 * while autoBillFullLoad queries the database afresh on every call.
 */
package kd.mpscmm.mscommon.writeoff.business.config.manager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.BooleanUtils;

/**
 * 业务参数管理器
 */
public class WriteOffParamManager {

    private static final Log logger = LogFactory.getLog(WriteOffParamManager.class);

    /**
     * The constructor is private, so this is the only way to get an instance, and it loads all
     * settings before returning. The per-type maps are therefore filled before any getter reads
     * them.
     */
    @SdkDeprecated
    public static WriteOffParamManager create() {
        WriteOffParamManager manager = new WriteOffParamManager();
        manager.loadFromDB();
        return manager;
    }

    /**
     * Null until loadFromDB runs, and that null is the flag loadFromDB and initParam check to
     * decide whether to load. Values are Integer, Boolean or String, except under iswriteoffplan,
     * which holds a Map of org id to text.
     */
    private Map<String, Object> invParams = null;
    /**
     * Holds the write-off type ids whose mergeAutoBill value is exactly "1".
     */
    private Set<Long> mergeAutoBillTypes = new HashSet<>(16);
    /**
     * Maps each write-off type id to its breakplugin values, which isBreakPlugin matches as
     * className@methodName.
     */
    private Map<Long, Set<String>> breakPluginMethods = new HashMap<>(16);

    /**
     * Maps each write-off type id to its wfmanualtopquery number. A later row for the same type
     * overwrites an earlier one.
     */
    private Map<Long, Integer> wfManualTopQuery = new HashMap<>(16);
    private WriteOffParamManager() {}

    private void loadFromDB() {
        if (invParams != null) {
            return;
        }
        // Set before the queries run, so any later call to loadFromDB returns at once.
        invParams = new HashMap<>(16);
        DBRoute route = new DBRoute("scm");
        SqlBuilder imSqlBuilder = new SqlBuilder();
        imSqlBuilder.append("select forgid,fkey,fvalue from t_im_invdbparam where fkey in ('iswriteoffplan','wf_maxhandbillsize','wf_islogkdtxparam','wf_maxquerysize','wf_iswriteoffshare','wf_strictvalidate','wf_isnetctr','wf_newagency','wf_preindatachange')", new Object[0]);
        DataSet paramSet = DB.queryDataSet("WriteOffParamManager", route, imSqlBuilder);
        try {
            Map<Long, String> orgAndValueMap = new HashMap<>(16);
            for (Row param : paramSet) {
                String key = param.getString("fkey");
                String paramValue = param.getString("fvalue");
                // Per-org values are gathered on their own and stored as one map after the loop.
                // If an org id repeats, the last row's value is kept.
                if ("iswriteoffplan".equals(key)) {
                    orgAndValueMap.put(param.getLong("forgid"), paramValue);
                } else if ("wf_maxhandbillsize".equals(key) || "wf_maxquerysize".equals(key)) {
                    // An empty value is skipped, so the getter's default applies. Non-numeric text
                    // makes Integer.valueOf throw NumberFormatException, and the finally block
                    // still closes the data set.
                    if (StringUtils.isNotEmpty(paramValue)) {
                        invParams.put(key, Integer.valueOf(paramValue));
                    }
                } else if ("wf_islogkdtxparam".equals(key) && "1".equals(paramValue)) {
                    invParams.put(key, Boolean.TRUE);
                } else if ("wf_iswriteoffshare".equals(key)){
                    parseBooleanValue(key, paramValue);
                } else if("wf_strictvalidate".equals(key) && "0".equals(paramValue)){
                    invParams.put(key, Boolean.FALSE);
                } else if ("wf_newagency".equals(key)){
                    parseBooleanValue(key,paramValue);
                } else if ("wf_isnetctr".equals(key)){
                    parseBooleanValue(key,paramValue);
                } else if ("wf_preindatachange".equals(key)){
                    parseBooleanValue(key,paramValue);
                } else {
                    invParams.put(key, paramValue);
                }
            }
            // Put even when no iswriteoffplan row exists, in which case the map is empty.
            invParams.put("iswriteoffplan", orgAndValueMap);
        } finally {
            if (paramSet != null) {
                paramSet.close();
            }
        }

        // Per-type settings. Keys other than the three checked below are ignored.
        DataSet wfParamSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "msmod_wf_dbparam",
            "id, writeofftype, key, value", CommonHelper.getAllFilter().toArray(),"");
        try {
            for (Row param : wfParamSet) {
                Long wfType = param.getLong("writeofftype");
                String key = param.getString("key");
                String value = param.getString("value");
                // The value must be exactly "1". Because the target is a set, a type id is held
                // only once.
                if( "mergeAutoBill".equals(key) && "1".equals(value)){
                    mergeAutoBillTypes.add(wfType);
                }else if( "breakplugin".equals(key) && StringUtils.isNotEmpty(value)){
                    Set<String> classMethods = MapUtils.mapGetSetValue(breakPluginMethods, wfType);
                    classMethods.add(value);
                }else if("wfmanualtopquery".equals(key) && StringUtils.isNotEmpty(value)) {
                    wfManualTopQuery.put(wfType, Integer.valueOf(value));
                }
            }
        } finally {
            if (wfParamSet != null) {
                wfParamSet.close();
            }
        }

    }

    /**
     * Strict parsing: only "1" gives TRUE, while "true", empty or null all store FALSE. The key is
     * then present, so the getter's default never applies for it.
     */
    private void parseBooleanValue(String key, String paramValue) {
        if ("1".equals(paramValue)) {
            invParams.put(key, Boolean.TRUE);
        } else {
            invParams.put(key, Boolean.FALSE);
        }
    }

    /**
     * The default applies only when the key is absent or stored as null. For keys written by
     * parseBooleanValue, that means no row exists.
     */
    private boolean getBooleanValue(String key, boolean defaultValue){
        Boolean paramValue = getParamValue(key, Boolean.class);
        if (paramValue == null) {
            paramValue = defaultValue;
        }
        return paramValue;
    }

    /**
     * Loads first if needed. When a Boolean is asked for and the stored value is not one, "0"
     * gives false, "1" gives true and other text goes through Boolean.valueOf, so "TRUE" is true
     * and "yes" is false. Other types are cast unchecked, so the requested class must match what
     * loadFromDB stored.
     */
    private <T> T getParamValue(String key, Class<T> clazz) {
        initParam();

        Object value = invParams.get(key);

        if(Boolean.class.equals(clazz) && !(value instanceof Boolean) && value != null){
            String valueStr = String.valueOf(value);
            if("0".equals(valueStr)){
                value = Boolean.FALSE;
            }else if("1".equals(valueStr)){
                value = Boolean.TRUE;
            }else{
                value = Boolean.valueOf(valueStr);
            }
        }

        return (T)value;
    }

    /**
     * Defaults to 5000 when the key has no row or its value was empty.
     */
    public Integer getMaxHandleBillSize() {
        Integer paramValue = getParamValue("wf_maxhandbillsize", Integer.class);
        if(paramValue == null){
            paramValue = 5000;
        }
        return paramValue;
    }

    /**
     * False when no row exists or when the stored text turns into false.
     */
    public boolean isLogKdtxParam() {
        Boolean paramValue = getParamValue("wf_islogkdtxparam", Boolean.class);
        if (paramValue != null) {
            return paramValue.booleanValue();
        }
        return false;
    }

    @SdkDeprecated
    public Integer getMaxQuerySize() {
        // Defaults to 10000 under the same rules as getMaxHandleBillSize.
        Integer paramValue = getParamValue("wf_maxquerysize", Integer.class);
        if(paramValue == null){
            paramValue = 10000;
        }
        return paramValue;
    }

    @SdkDeprecated
    public boolean isWriteOffShare() {
        // The default of true applies only when no row exists, since parseBooleanValue stores
        // FALSE for any value other than "1".
        Boolean paramValue = getParamValue("wf_iswriteoffshare", Boolean.class);
        if(paramValue == null){
            paramValue = true;
        }
        return paramValue;
    }

    public boolean isStrictValidate() {
        return getBooleanValue("wf_strictvalidate", true);
    }

    public boolean isNewAgency() {
        return getBooleanValue("wf_newagency", true);
    }

    public boolean isNetCtr() {
        return getBooleanValue("wf_isnetctr", true);
    }

    public Set<Long> getMergeAutoBillTypes() {
        return mergeAutoBillTypes;
    }

    /**
     * Needs an exact, case-sensitive match: class A with method run matches a stored "A@run". A
     * type id with no entries gives false.
     */
    public boolean isBreakPlugin(Long wftypeId, String className, String methodName) {
        Set<String> classNameMethod = breakPluginMethods.get(wftypeId);
        if( classNameMethod != null ){
            return classNameMethod.contains(className + "@" + methodName);
        }
        return false;
    }

    private void initParam() {
        if (invParams == null) {
            loadFromDB();
        }
    }

    public Map<Long, Set<String>> getBreakPluginMethods() {
        return breakPluginMethods;
    }

    /**
     * Static and uncached, so each call queries the database. If several rows come back, the last
     * one read wins. Empty or missing text gives false; otherwise BooleanUtils.toBoolean decides,
     * so "true" or "yes" give true and "false" gives false.
     */
    public static boolean autoBillFullLoad() {
        DBRoute route = new DBRoute("scm");
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fkey,fvalue from t_im_invdbparam where fkey in ('wf_autobillfullload')", new Object[0]);
        DataSet paramSet = DB.queryDataSet("WriteOffParamManager", route, sqlBuilder);
        String value = null;
        try {
            for (Row param : paramSet) {
                value = param.getString("fvalue");
            }
        } finally {
            if (paramSet != null) {
                paramSet.close();
            }
        }
        if(StringUtils.isEmpty(value)){
            return false;
        }
        return BooleanUtils.toBoolean(value);
    }
    /**
     * 是否允许修改预销库、预销发租赁表数据 true允许，false不允许
     */
    public boolean allowUpdatePresetData(){
        // The default of false applies only when no row exists, because any row is stored by
        // parseBooleanValue.
        return getBooleanValue("wf_preindatachange", false);
    }

    /**
     * 获取手动核销查询的条数
     */
    public Integer getWfManualTopQuery(Long wfType){
        // Returns 500000 when the type has no wfmanualtopquery row.
        Integer top = wfManualTopQuery.get(wfType);
        if(top == null){
            return 500000;
        }
        return top;
    }
}
