/*
 * Holds string keys and codes shared by the write-off module: parameter and cache keys,
 * separators, write-back, field-source and write-off mode codes, and entity and field identifiers.
 */
package kd.mpscmm.mscommon.writeoff.common.consts;

/**
 * @Description:
 * 存放通用常量
 */
public class CommonConst {
    /**
     * 通用插件系统类型 标识
     */
    @Deprecated
    public static final String SYSTEM_TYPE = "mpscmm-mscommon-writeoff";
    /**
     * Has the same value as the deprecated SYSTEM_TYPE, so code that compares against either one
     * matches the same system type.
     */
    public static final String WF_SYSTEM_TYPE = "mpscmm-mscommon-writeoff";
    /**
     * 标识符字段拼接切割符
     */
    public static final String SPIT_KEY = "&&";
    /**
     * 是否为分录标识
     */
    public static final String IS_RE_ENTRY = "isReEntry";
    /**
     * 不是分录标识
     */
    public static final String IS_NOT_RE_ENTRY = "isNotReEntry";
    /**
     * 回写类型-增加addnum
     */
    public static final String WRITE_BACK_TYPE_ADD = "0";
    /**
     * 回写类型-扣减usednum
     */
    public static final String WRITE_BACK_TYPE_SUB = "1";
    /**
     * 回写类型-覆盖
     */
    public static final String WRITE_BACK_TYPE_COVER = "2";
    /**
     * 数据库路由
     */
    public static final String DBROUT = "dbRout";
    /**
     * SQL构建器
     */
    public static final String SQL_BUILDER = "sqlBuilder";
    /**
     * 单据字段
     */
    public static final String WFFIELD_BILL = "A";
    /**
     * 字段公式
     */
    public static final String WFFIELD_FORMULA = "B";
    /**
     * 插件实现
     */
    public static final String WFFIELD_PLUGIN = "C";

    /**
     * Several unrelated codes in this class share the value "1": this one, WRITE_BACK_TYPE_SUB,
     * WF_MODE_FLOW and NOWRITEOFF. A stored value can therefore only be read correctly if you know
     * which field it came from.
     */
    public static final String OTHER_BILL_BACK_WRITE = "1";
    public static final String SQL = "sql";
    public static final String PARAM = "params";
    /**
     * This is a single space, not an empty string: StringUtils.isEmpty reports it as non-empty,
     * while isBlank reports it as blank.
     */
    public static final String EMPTY = " ";

    public static final String AP_FINAPBILL = "ap_finapbill";
    /**
     * These are written as entry.field paths, unlike plain header keys such as BIZ_BILLID.
     */
    public static final String SOURCE_BILLID = "detailentry.e_sourcebillid";
    public static final String SOURCE_ENTRY_BILLID = "detailentry.e_sourcebillentryid";
    public static final String CAL_COSTRECORD = "cal_costrecord_subentity";
    public static final String BIZ_BILLID = "bizbillid";

    public static final String BIZ_ENTRY_BILLID = "entry.bizbillentryid";

    /**
     * 流程核销类型
     */
    public static final String WF_MODE_FLOW = "1";
    /**
     * 手动核销类型
     */
    public static final String WF_MODE_MANUAL = "2";
    /**
     * 手动核销且手动核销完成后流程
     */
    public static final String WF_MODE_MANUAL_FLOW = "3";

    /**
     * This separator is distinct from SPIT_KEY "&&" and SPIT "@@". Values joined with one of them
     * must be split with that same one.
     */
    public static final String KDTX_SPIT_KEY = "#";
    public static final String CA_RECORD_KEY = "chargeAgainstRecordKey";
    /**
     * 指定单据分录字段的操作码
     */
    public static final String ACTION_SET_ENTRYFIELD = "configuregrid";
    /**
     * 后缀
     */
    public static final String SUFFIX = "suffix";
    /**
     * 核销辅对象
     */
    public static final String ASSIS_FIELD = "assisField";
    /**
     * 核销主对象
     */
    public static final String MAIN_FIELD = "mainField";
    /**
     * 别名
     */
    public static final String ALIAS = "alias";
    /**
     * Holds four entry keys in order, so index 0 is entry_a and index 3 is entry_d.
     */
    public static final String[] ENTRY_KEYS = new String[]{"entry_a","entry_b","entry_c","entry_d"};
    /**
     * 工作流数据参数
     */
    public static final String CURWF_DATA = "curwfdata";
    /**
     * 流程字段A=「单据字段」
     */
    public static final String WFFIELD_FIELD = "A";
    /**
     * 分隔符字段拼接切割符@@
     */
    public static final String SPIT="@@";
    /**
     * 核销记录
     */
    public static final String RECORD = "record";
    public static final String WRITEOFF_OBJECTS = "writeoffObjects";
	/**
	 * 是否手工核销标志
	 */
	public static final String IS_MANUAL = "ismanual";
	public static final String IM_PURINBILL = "im_purinbill";
	public static final String BILLNO="billno";
	public static final String IMAPP_ID="=9Q86DR2P+Q";
	public static final String PURINISWITHBLUEDOCAUTO="puriniswithbluedocauto";
	/**
	 * 不核销
	 */
	public static final String NOWRITEOFF = "1";

    public static final String IS_NOT_WRITE_LOG = "isNotWriteLog";

    /**
     * This "F" differs from WF_MODE_FLOW "1" in this class but equals
     * WriteOffNLogConsts.WF_MODE_FLOW. The two flow-mode codes are therefore not interchangeable.
     */
    public static final String FLOW_WRITEOFF_MODE = "F";
	public static final String IS_MATCH = "ismatch";
	public static final String CAN_WRITEOFF = "canwriteoff";

	public static final String EXECUTE_STRATEGY = "executeStrategy";
 	public static final String EXECUTE_STRATEGY_NAME = "strategyName";
}
