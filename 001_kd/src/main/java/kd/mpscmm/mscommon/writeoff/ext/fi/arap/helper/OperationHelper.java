/*
 * Turns a failed operation result into a KDBizException and lets a successful one pass silently.
 */
package kd.mpscmm.mscommon.writeoff.ext.fi.arap.helper;

import java.util.stream.Collectors;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

/**
 * 操作结果处理
 */
public class OperationHelper {

    /**
     * 操作失败时抛出业务异常，消息为操作的各条错误信息，没有错误信息时取操作消息
     *
     * @param result 操作结果
     */
    public static void assertResult(OperationResult result) {
        if (result.isSuccess()) {
            return;
        }
        // Error messages are joined with CRLF. When the error list is empty, the joined text is
        // empty and the operation's own message is used instead.
        String message = result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining("\r\n"));
        throw new KDBizException(message.isEmpty() ? result.getMessage() : message);
    }
}
