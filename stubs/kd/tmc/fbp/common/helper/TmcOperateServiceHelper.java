/*
 * Stand-in for the treasury base framework's operation helper: hands on to the host pipeline, and
 * throws the result's messages when asked to (the default).
 */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.host.Operations;

public class TmcOperateServiceHelper {
    public static OperationResult execOperate(String key, String entity, DynamicObject[] bills, OperateOption option) {
        return execOperate(key, entity, bills, option, true);
    }

    public static OperationResult execOperate(String key, String entity, DynamicObject[] bills, OperateOption option, boolean isThrow) {
        OperationResult result = Operations.execute(key, entity, bills, option);
        if (isThrow && !result.isSuccess()) {
            throw new KDBizException(decodeErrorMsg(result));
        }
        return result;
    }

    public static OperationResult execOperate(String key, String entity, Object[] ids, OperateOption option) {
        return execOperate(key, entity, ids, option, true);
    }

    public static OperationResult execOperate(String key, String entity, Object[] ids, OperateOption option, boolean isThrow) {
        return execOperate(key, entity, Operations.loadBills(entity, ids), option, isThrow);
    }

    public static OperationResult execOperateWithoutThrow(String key, String entity, Object[] ids, OperateOption option) {
        return execOperate(key, entity, ids, option, false);
    }

    public static OperationResult execOperateWithoutThrow(String key, String entity, DynamicObject[] bills, OperateOption option) {
        return execOperate(key, entity, bills, option, false);
    }

    /** The messages of a result, one a line. */
    public static String decodeErrorMsg(OperationResult result) {
        List<String> messages = new ArrayList<>();
        for (OperateErrorInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        for (OperateErrorInfo info : result.getAllErrorInfo()) {
            messages.add(info.getMessage());
        }
        if (messages.isEmpty() && result.getMessage() != null) {
            messages.add(result.getMessage());
        }
        return String.join("\n", messages);
    }
}
