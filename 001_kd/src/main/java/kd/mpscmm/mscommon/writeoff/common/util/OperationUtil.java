/*
 * Runs a named bill operation through the operation service and turns a failed result into a
 * business exception carrying its error messages.
 */
package kd.mpscmm.mscommon.writeoff.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 单据操作调用
 */
public class OperationUtil {

    /**
     * 对单据执行操作（如 delete），操作失败时抛出业务异常，异常信息为操作的各条错误信息
     *
     * @param ids 单据主键
     * @param operationKey 操作标识
     * @param entity 单据标识
     * @param option 操作参数
     */
    public static void invokeOperation(Object[] ids, String operationKey, String entity, OperateOption option) {
        OperationResult result = OperationServiceHelper.executeOperate(operationKey, entity, ids, option);
        if (result.isSuccess()) {
            return;
        }
        // Messages are collected from every error info in order and joined with line breaks.
        List<String> messages = new ArrayList<>(16);
        for (OperateErrorInfo errorInfo : result.getAllErrorInfo()) {
            messages.add(errorInfo.getMessage());
        }
        if (messages.isEmpty()) {
            // A failed result with no error entries still yields a message, taken from the
            // result's overall message.
            messages.add(result.getMessage());
        }
        throw new KDBizException(String.join("\n", messages));
    }
}
