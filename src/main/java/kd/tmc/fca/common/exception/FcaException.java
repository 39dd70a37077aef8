/*
 * Raises a business error from an ErrorCode plus arguments for its message placeholders.
 */
package kd.tmc.fca.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * 功能描述：资金调度业务异常
 */
public class FcaException extends KDBizException {

    public FcaException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
