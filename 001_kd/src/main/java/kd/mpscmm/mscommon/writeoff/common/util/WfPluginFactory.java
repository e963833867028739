/*
 * Creates plugin instances from class names through TypesContainer. newStrategy trims the name,
 * creates the instance and casts it to whatever type the caller expects. getWfManualExtPlugin
 * builds on it and keeps the instance only if it implements IWfManualExtService.
 */
package kd.mpscmm.mscommon.writeoff.common.util;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.form.manual.IWfManualExtService;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 描述: 核销插件工厂类
 */
public class WfPluginFactory {

    private static final Log logger = LogFactory.getLog(WfPluginFactory.class);

    public static <T> T newStrategy(String className) {
        try {
            // The cast is unchecked, so a wrong type fails with ClassCastException at the caller's
            // assignment, not here.
            return (T) TypesContainer.createInstance(className.trim());
        } catch (Exception e) {
            // Any creation failure is logged and rethrown as KDBizException naming the untrimmed
            // class name.
            logger.error("构建插件异常", e);
            throw new KDBizException(String.format(ResManager.loadKDString("构建插件(%s)异常。", "WriteOffPluginFactory_0", "mpscmm-mscommon-writeoff", new Object[0]), className));
        }
	}
	
	@SdkDeprecated
    public static IWfManualExtService getWfManualExtPlugin(String className) {
        Object pagePlugin = newStrategy(className);
        // Callers must handle null when the class exists but does not implement
        // IWfManualExtService.
        if (pagePlugin instanceof IWfManualExtService) {
            return (IWfManualExtService) pagePlugin;
        } else {
            return null;
        }

    }
}
