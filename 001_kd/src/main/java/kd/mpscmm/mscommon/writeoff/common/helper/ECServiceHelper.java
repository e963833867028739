/*
 * Wraps calls to eventual-consistency services. Every overload ends in the ten-argument one, which
 * logs the target and then calls ECServiceInvoker.invoke. The shorter overloads pass a null route,
 * and the two shortest also pass an empty business-info list, a null business info and a false
 * async flag.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.util.Collections;
import java.util.List;

import kd.bos.kdtx.sdk.api.ECServiceInvoker;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 最终一致性（kdtx）服务调用工具：按场景、子场景和服务名称调用服务
 */
public class ECServiceHelper {

    private static final Log logger = LogFactory.getLog(ECServiceHelper.class);

    /**
     * 调用最终一致服务
     *
     * @param sceneCode 场景编码
     * @param subSceneCode 子场景编码
     * @param cloudId 服务所在云
     * @param appId 服务所在应用
     * @param dbRouteKey 服务执行的数据库路由
     * @param serviceName 服务名称
     * @param businessInfos 本次调用涉及的业务标识
     * @param param 服务参数
     * @param businessInfo 本次调用的业务标识
     * @param isAsyn 是否异步
     */
    public static void execute(String sceneCode, String subSceneCode, String cloudId, String appId, String dbRouteKey,
                               String serviceName, List<String> businessInfos, Object param, String businessInfo, boolean isAsyn) {
        logger.info("调用最终一致服务：" + cloudId + "." + appId + "." + serviceName + "，路由：" + dbRouteKey + "，异步：" + isAsyn);
        // The invoker takes businessInfo before param, the reverse of this method's own parameter
        // order.
        ECServiceInvoker.invoke(sceneCode, subSceneCode, serviceName, businessInfos, businessInfo, param);
    }

    /**
     * 调用最终一致服务，不指定数据库路由
     */
    public static void execute(String sceneCode, String subSceneCode, String cloudId, String appId, String serviceName,
                               List<String> businessInfos, String businessInfo, Object param, boolean isAsyn) {
        // This overload takes businessInfo before param, unlike the ten-argument one, and swaps
        // them back when passing on.
        execute(sceneCode, subSceneCode, cloudId, appId, null, serviceName, businessInfos, param, businessInfo, isAsyn);
    }

    /**
     * 同步调用最终一致服务，不带业务标识
     */
    public static void execute(String sceneCode, String subSceneCode, String cloudId, String appId, String dbRouteKey,
                               String serviceName, Object param) {
        // An empty list and a null business info make a call with no business keys; the call is
        // synchronous.
        execute(sceneCode, subSceneCode, cloudId, appId, dbRouteKey, serviceName, Collections.emptyList(), param, null, false);
    }

    /**
     * 同步调用最终一致服务，不指定数据库路由，不带业务标识
     */
    public static void execute(String sceneCode, String subSceneCode, String cloudId, String appId, String serviceName,
                               Object param) {
        execute(sceneCode, subSceneCode, cloudId, appId, null, serviceName, Collections.emptyList(), param, null, false);
    }
}
