/*
 * Runs after an operation's transaction on a write-off scheme and passes control to
 * WriteOffPluginRegisterService by operation key. Save and enable register the scheme, delete
 * removes the bill registration, disable refreshes every registration, and any other key does
 * nothing.
 */
package kd.mpscmm.mscommon.writeoff.business.config.service;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;

/**
 * 核销方案保存、启用、删除、禁用后，同步单据上的核销/分摊操作注册
 */
public class WriteOffPluginRegisterOp extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        switch (e.getOperationKey()) {
            case "save":
            case "enable":
                WriteOffPluginRegisterService.register(e);
                break;
            case "delete":
                WriteOffPluginRegisterService.deleteBillRegister(e);
                break;
            case "disable":
                // Disable passes no event arguments, so the refresh does not depend on which
                // records were disabled.
                WriteOffPluginRegisterService.refreshRegister();
                break;
            default:
        }
    }
}
