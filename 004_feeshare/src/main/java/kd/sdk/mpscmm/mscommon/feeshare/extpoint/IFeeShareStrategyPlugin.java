package kd.sdk.mpscmm.mscommon.feeshare.extpoint;

import kd.sdk.annotation.SdkPublic;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

/**
 * 费用分摊策略插件，按分摊类型id适用
 */
@SdkPublic
public interface IFeeShareStrategyPlugin extends IWriteOffBasePlugin {
}
