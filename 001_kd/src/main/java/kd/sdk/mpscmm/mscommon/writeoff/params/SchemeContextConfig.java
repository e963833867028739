/*
 * Settings a write-off strategy reads: sort order, whole-bill, last-whole and single modes,
 * equal-amount preferences, scheme ID and business date. Only the manual-whole flag and the
 * last-whole execution flag have setters.
 */
package kd.sdk.mpscmm.mscommon.writeoff.params;

import java.util.Date;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 核销各种策略的上下文设置信息
 */
public interface SchemeContextConfig {
    /**
     * 核销模式
     */
	@Deprecated
    String getWfMode();

    /**
     * 获取队列排序
     */
    int getSort();

    /**
     * 是否整单核销
     */
    @SdkDeprecated
    boolean isWhole();

    /**
     * 是否最后整单匹配
     */
    @SdkDeprecated
    boolean isLastWhole();

    /**
     * 是否单次核销
     */
    @SdkDeprecated
    boolean isSingle();

    /**
     * 是否优先相等金额核销
     */
    boolean isEqualsFirst();

    /**
     * 是否只核销相等金额
     */
    boolean isOnlyEquals();

    /**
     * 核销方案ID
     */
    @SdkDeprecated
    long getSchemeId();

    /**
     * 业务日期，默认为当前时间
     */
    @SdkDeprecated
    default Date getWriteOffDate(){return  new Date();}

    /**
     * 手工整单标识，默认false
     */
    @SdkDeprecated
    default boolean isManualWhole() { return false;}
    /**
     * The default setter ignores its argument, so isManualWhole keeps returning false unless an
     * implementation overrides both methods.
     */
    default void setManualWhole(boolean isManualWhole) { };

    /**
     * 是否执行剩余整核
     */
    @Deprecated
    @SdkDeprecated
    boolean hasExcuteLastWhole();

    /**
     * 设置是否执行剩余整核
     */
    @Deprecated
    @SdkDeprecated
    void setHasExcuteLastWhole(boolean hasExcuteLastWhole);

}
