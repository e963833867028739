/*
 * KDBizException subclass for write-off warnings, carrying only a message under an error code with
 * an empty code.
 */
package kd.mpscmm.mscommon.writeoff.common.util;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 描述: 核销警告异常类
 */
public class WfWarnException extends KDBizException {
	
	private static final long serialVersionUID = 1L;

	@SdkDeprecated
	public WfWarnException(String message) {
		super(new ErrorCode("", message));
	}
	
}
