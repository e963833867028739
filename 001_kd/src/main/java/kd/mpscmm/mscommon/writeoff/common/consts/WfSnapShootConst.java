package kd.mpscmm.mscommon.writeoff.common.consts;

/**
 * 核销快照常量
 */
public class WfSnapShootConst {
    /**
     * 核销快照实体
     */
    public static final String ENTITY = "msmod_wf_sp";
    /**
     * 核销快照表，代码中的SQL直接使用
     */
    public static final String TABLE = "t_msmod_wf_sp";
    /**
     * 状态：A 新增，B 已生效
     */
    public static final String STATUS = "status";
    /**
     * 执行时间
     */
    public static final String EXETIME = "exetime";
    /**
     * 核销单据标识
     */
    public static final String VERIFYFORM = "verifyform";
    /**
     * 核销单据id
     */
    public static final String VERIFYBILLID = "verifybillid";
    /**
     * 核销单据分录标识
     */
    public static final String VERIFYENTRYSIGN = "verifyentrysign";
    /**
     * 核销单据分录id
     */
    public static final String VERIFYBILLENTRYID = "verifybilleid";
    /**
     * 是否插件取值
     */
    public static final String ISPLUGIN = "isplugin";
    /**
     * 核销字段
     */
    public static final String VERIFYFIELD = "verifyfield";
    /**
     * 本次核销数量
     */
    public static final String VERIFYQTY = "verifyqty";
}
