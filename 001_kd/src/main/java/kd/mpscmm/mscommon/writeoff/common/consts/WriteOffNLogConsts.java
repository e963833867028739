/*
 * Names the fields of the rule-execution log and the one-letter codes stored in them. These codes
 * cover write-off mode, status, task status, match status and error type. Letters repeat across
 * the code sets, for example "A" and "F", so a letter only has meaning together with the field it
 * was read from.
 */
package kd.mpscmm.mscommon.writeoff.common.consts;

/**
 * 规则执行日志常量
 */
public class WriteOffNLogConsts {
    /**
     * 公共记录
     */
    public static final String WF_SEQ = "wfseq";
    /**
     * Fields that identify the source bill and the operation behind a log record.
     */
    public static final String SRC_BILL_ENTITY = "srcbillentity";
    public static final String SRC_BILL_NO = "srcbillno";
    public static final String SRC_BILL_ID_TAG = "srcbillid_tag";
    public static final String SRC_BILL_ID = "srcbillid";
    public static final String SRC_BILL_NO_TAG = "srcbillno_tag";
    public static final String OPERATE = "operate";

	/**
	 * 核销方案类型
	 */
    public static final String WF_TYPE = "wftype";
	/**
	 * 核销方式
	 */
    public static final String WF_MODE = "wfmode";
	/**
	 * 核销方式-F
	 */
	public static final String WF_MODE_FLOW = "F";
	/**
	 * 核销方式-M
	 */
	public static final String WF_MODE_MANU = "M";
	/**
	 * 核销方式-A
	 */
	public static final String WF_MODE_AUTOMANU = "A";

    public static final String STATUS = "status";
    /**
     * STATUS_FAIL "F" equals WF_MODE_FLOW and E_TASK_STATUS_FAIL, but each of them belongs to a
     * different field.
     */
    public static final String STATUS_SUCCESS = "S";
    public static final String STATUS_FAIL = "F";
    public static final String STATUS_WAIT = "W";
    /**
     * Header fields for the creator, the creation date and the trace id.
     */
    public static final String CREATER = "creater";
    public static final String CREATE_DATE = "createdate";
    public static final String TRACE_ID = "traceid";
    /**
     * 执行信息
     */
    public static final String EXECUTE_INFO = "executeinfo";

    /**
     * 单据明细
     */
    public static final String ENTRY_DT = "entryentity";
    /**
     * 匹配日志
     */
   public static final String MATCHLOGENTRY_DT = "entryentity1";
    /**
     * Fields of the task entry; taskstatus takes the U, A, S and F codes declared below.
     */
    public static final String E_TASK_NAME = "taskname";
    public static final String E_TASK_STATUS = "taskstatus";
    /**
     * 待发送
     */
    public static final String E_TASK_STATUS_UNSEND = "U";
    /**
     * 任务已发送
     */
    public static final String E_TASK_STATUS_ALREADY = "A";
    /**
     * 成功
     */
    public static final String E_TASK_STATUS_SUCCESS = "S";
    /**
     * 失败
     */
    public static final String E_TASK_STATUS_FAIL = "F";

    /**
     * 匹配成功
     */
    public static final String E_MATCH_STATUS_SUCCESS = "A";
    /**
     * 匹配失败
     */
    public static final String E_MATCH_STATUS_FAIL = "B";
    /**
     * 匹配插件失败
     */
    public static final String E_MATCH_STATUS_PLGIN_FAIL = "C";
    /**
     * The stored key is spelled taskexeucteinfo, and that exact spelling must be kept wherever the
     * field is read or written.
     */
    public static final String E_TASK_EXEC_TIME = "taskexectime";
    public static final String E_TASK_EXEC_INFO = "taskexeucteinfo";

    /**
     * 异常类型字段
     */
    public static final String ERROR_TYPE = "errortype";
    /**
     * 互斥
     */
    public static final String ERROR_MUTUAL = "A";
    /**
     * 匹配失败
     */
    public static final String ERROR_MATCH = "B";
    /**
     * 规则校验
     */
    public static final String ERROR_CHECK = "C";
    /**
     * 其他
     */
    public static final String ERROR_OTHER = "D";
    /**
     * 核销规则禁止
     */
    public static final String ERROR_RULE_FORBIT = "E";
    /**
     * 已尝试核销
     */
    public static final String ERROR_HAS_TRY = "F";
    /**
     * 正在执行
     */
    public static final String ERROR_ING = "I";
    /**
     * 成功
     */
    public static final String ERROR_SUCCESS = "N";
    /**
     * The request-info field and its _tag companion.
     */
    public static final String E_TASK_REQ_INFO = "reqinfo";
    public static final String E_TASK_REQ_INFO_TAG = "reqinfo_tag";
}
