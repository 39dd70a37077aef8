/*
 * Wraps a code and an already-resolved message in a new ErrorCode.
 */
package kd.tmc.fca.common.errorcode;

import kd.bos.exception.ErrorCode;

/**
 * 功能描述：错误码工具
 */
public class ErrorCodeUtils {

    public static ErrorCode create(String code, String message) {
        return new ErrorCode(code, message);
    }
}
