/*
 * Supplies the validation errors for transfer strategies: one for a duplicate code, and the rest
 * for the up and down sides. On each side a way must be chosen, the amount that way needs must be
 * positive or non-zero, and the minimum amount may not be below the rounding unit. Every method
 * returns a new ErrorCode through create, with a code equal to its own name.
 */
package kd.tmc.fca.common.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 功能描述：划拨策略错误码
 */
public class TransErrorCode {

    private static final String SYSTEM_TYPE = "tmc-fca-common";

    /**
     * Resolves the message by key in the tmc-fca-common resources, with message as the default
     * text.
     */
    private static ErrorCode create(String code, String message, String key) {
        return new ErrorCode(code, ResManager.loadKDString(message, key, SYSTEM_TYPE, new Object[0]));
    }

    public ErrorCode EXISTNUMBER() {
        return create("EXISTNUMBER", "编码已存在。", "TransErrorCode_0");
    }

    public ErrorCode MUSTWRITEUPANDDOWN() {
        return create("MUSTWRITEUPANDDOWN", "上划和下拨至少选择一项。", "TransErrorCode_1");
    }

    public ErrorCode MUSTUPCOMPARE() {
        return create("MUSTUPCOMPARE", "最低上划金额不能小于上划取整单位。", "TransErrorCode_2");
    }

    public ErrorCode MUSTWRITEUPWAY() {
        return create("MUSTWRITEUPWAY", "请选择上划方式。", "TransErrorCode_3");
    }

    public ErrorCode MUSTWRITEUPQUOTAAMT() {
        return create("MUSTWRITEUPQUOTAAMT", "上划方式为定额上划时，上划定额必须大于零。", "TransErrorCode_4");
    }

    public ErrorCode MUSTWRITETRANSUPSCALE() {
        return create("MUSTWRITETRANSUPSCALE", "上划方式为按比例上划时，上划比例不能为零。", "TransErrorCode_5");
    }

    public ErrorCode MUSTWRITESAFETYAMT() {
        return create("MUSTWRITESAFETYAMT", "上划方式为保留安全余额时，安全余额必须大于零。", "TransErrorCode_6");
    }

    public ErrorCode MUSTDOWNCOMPARE() {
        return create("MUSTDOWNCOMPARE", "最低下拨金额不能小于下拨取整单位。", "TransErrorCode_7");
    }

    public ErrorCode MUSTWRITEDOWNWAY() {
        return create("MUSTWRITEDOWNWAY", "请选择下拨方式。", "TransErrorCode_8");
    }

    public ErrorCode MUSTWRITEDOWNQUOTAAMT() {
        return create("MUSTWRITEDOWNQUOTAAMT", "下拨方式为定额下拨时，下拨定额必须大于零。", "TransErrorCode_9");
    }

    /**
     * Goes with FcaDownWayEnum.ISPOLISH, whose amount AmtCalcHelper derives from this fixed
     * balance.
     */
    public ErrorCode MUSTWRITESOLIDBALANCE() {
        return create("MUSTWRITESOLIDBALANCE", "下拨方式为补足余额下拨时，固定余额必须大于零。", "TransErrorCode_10");
    }
}
