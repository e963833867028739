/*
 * Collects the string keys used by the workflow manual write-off pages. These cover entity
 * numbers, request parameters, form control and operation keys, matching-option keys, page-cache
 * keys and quantity and amount field names. Every value is looked up by its string, so each one
 * must match exactly wherever the same key is read or written.
 */
package kd.mpscmm.mscommon.writeoff.common.consts;

import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description:
 * 工作流手工核销相关公共常量类
 */
@SdkDeprecated
public class WfManualConst{

    /**
     * Entity numbers for the scheme and for the record-type group.
     */
    public final static String MSMOD_SCHEME = "msmod_scheme";
    public final static String MSMOD_WFTYPE_GROUP = "msmod_recordtypegroup";
    public final static String  WRITEOFFTYPE="writeofftype";

    /**
     * 常量：查询流程历史记录 customparam
     */
    public final static String VIEW_HISTORY_CUSTPARAM = "viewhistorycustparam";
    /**
     * Has the same value as OP_WFMANUAL, so this key and that operation code compare equal.
     */
    public final static String WF_MANUAL_KEY = "wfmanual";
    /**
     * 单据界面自定义查询参数A
     */
    public final static String QUERY_CONDITION_A = "querycondition_a";
    /**
     * 单据界面自定义查询参数B
     */
    public final static String QUERY_CONDITION_B = "querycondition_b";

    /**
     * 单据界面自定义查询参数C
     */
    public final static String QUERY_CONDITION_C = "querycondition_c";

    /**
     * 单据界面自定义查询参数D
     */
    public final static String QUERY_CONDITION_D = "querycondition_d";

    /**
     * 公共自定义查询参数
     */
    public final static String MSCOMMON_QUERY_CONDITION = "mscommon_query_condition";

    /**
     * 流转单据关联的流程类型
     */
    public final static String PARAM_WFTYPE = "wftypenumber";
    /**
     * 流转单据关联的流程类型id
     */
    public final static String PARAM_WFTYPE_ID = "wftypeid";
    /**
     * 流转单据关联的流程类型组
     */
    public final static String PARAM_WFTYPE_GROUP = "wfGroupNum";

    /**
     * Held as a boxed Character; auto-unboxing lets it be compared directly with a char value.
     */
    public final static Character MIN_SUFFIX = 'a';
    /**
     * 工作流字段后缀
     */
    public final static String WFFIELD_SUFFIX = "_cur";
    /**
     * 重复字段后缀
     */
    public final static String WFFIELD_REPEATIX = "_x";
    /**
     * Generic keys for an entry and for a filter.
     */
    public final static String KEY_ENTRY = "entry";
    public final static String KEY_FILTER = "filter";
    /**
     * 常量：单据ID
     */
    public final static String KEY_BILLID = "billid";
    /**
     * 常量：单据行ID
     */
    public final static String KEY_BILLENTRYID = "billentryid";
    /**
     * Operation codes for querying, automatic write-off and manual write-off.
     */
    public final static  String OP_QUERY = "query";
    public final static  String OP_WFAUTO = "wfauto";
    public final static String OP_WFMANUAL = "wfmanual";
    /**
     * Keys of controls on the page: the query panel, the scheme, the filter name, the toolbar, and
     * the history and current workflow buttons.
     */
    public final static  String KEY_QUERYPANEL = "querypanel";
    public final static String KEY_WFSCHEME = "wfscheme";
    public final static String KEY_FILTERNAME = "filtername";
    public final static String KEY_TOOLBARAP = "toolbarap";
    public final static String KEY_BTNHISTORYWF = "btnhistorywf";
    public final static String KEY_BTNCURWF = "btncurwf";
    /**
     * Keys naming the matching options the page offers.
     */
    public final static String KEY_WHOLE = "whole";
    /**
     * 全前整后匹配
     */
    public final static String KEY_LAST_WHOLE = "lastwhole";
    public final static  String KEY_SINGLE = "single";
    public final static String KEY_REDBLUEFIRST = "redbluefirst";
    public final static String KEY_EQUALSFIRST = "equalsfirst";
    public final static String KEY_ONLYEQUALS = "onlyequals";

    /**
     * 单据日期查询字段
     */
    public final static String KEY_WFDATE = "wfdate";
    /**
     * Page-cache keys. The reader and the writer of each cached map must use the same constant.
     */
    public final static String CACHE_WFCOUNT = "wfcount";
    public final static String CACHE_ENTRYWFMAINFIELDMAP = "entrywfmainfieldmap";
    public final static String CACHE_ENTRYWFFIELDMAP = "entrywffieldmap";
    public final static String CACHE_ENTRYWFFIELDPREMAP = "entrywffieldpremap";
    public final static String CACHE_ENTRYBILLMAP = "entrybillmap";
    public final static String CACHE_ENTRYFILTERSTRMAP = "entryfilterstrmap";
    /**
     * 保存过滤条件map key分录标识,value[]{billno,entrydata,entitymap,filterstr}
     */
    public final static String CACHE_ENTRYCFILTERSTRMAP = "entrycfilterstrmap";
    public final static String CACHE_RECORDENTITY = "recordentity";
    /**
     * The stored key writeOffTypeEntryIdsMap does not follow the constant's name. When tracing its
     * use, search for this value rather than for entryidmap.
     */
    public final static String CACHE_ENTRYIDMAP = "writeOffTypeEntryIdsMap";

    /**
     * 记录当前核销类型的Id
     */
    public final static String CACHE_WRITE_OFF_TYPE_ID = "writeOffTypeId";
    public final static String WRITEOFF_PAGE_FILTER = "writeOffPageFilter";
    /**
     * A three-character separator, distinct from CommonConst's "&&" and "@@". None of its
     * characters is a regex metacharacter, so String.split treats it literally.
     */
    public final static  String SPIT_CHAR="&@&";
    /**
     * 数量字段
     */
    public final static String QTY_FIELD = "qty";
    /**
     * 金额字段
     */
    public final static String AMOUNT_FIELD = "amount";

	/**
	 * 记录分录选中状态
	 */
	public final static String ENTRY_ROW_CLICK = "entryRowClick";

	/**
	 * 单据类型
	 */
	public final static String BILL_TYPE = "billType";

	/**
	 * 分录标记
	 */
	public final static String ENTRY_KEY = "entryKey";

	/**
	 * 回写查询条件缓存
	 */
	public final static String QUERY_CONDITION_CALLBACK = "queryConditionCallBack";

}
