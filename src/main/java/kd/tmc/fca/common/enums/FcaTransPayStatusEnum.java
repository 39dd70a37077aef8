/*
 * Holds the payment status codes and converts a bank detail's trade status into one of them.
 */
package kd.tmc.fca.common.enums;

/**
 * 功能描述：划拨明细付款状态
 */
public enum FcaTransPayStatusEnum {
    INIT("A"), PAYFAIL("C"), PAYSUCCESS("D");

    /**
     * 银行划拨单明细的交易状态：交易成功、交易失败；其余状态为处理中
     */
    private static final String BANK_SUCCESS = "success";
    private static final String BANK_FAIL = "fail";

    private final String value;

    FcaTransPayStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isPaySuccess(String value) {
        // A null value simply counts as not a success.
        return PAYSUCCESS.value.equals(value);
    }

    /**
     * 银行划拨单明细交易状态转换为付款状态，未完成的交易为准备提交
     */
    public static String beiBankStatusTransfor(String bankStatus) {
        // "success" maps to "D" and "fail" to "C"; any other status, including null, maps to "A"
        // and is treated as still in progress.
        if (BANK_SUCCESS.equals(bankStatus)) {
            return PAYSUCCESS.value;
        }
        if (BANK_FAIL.equals(bankStatus)) {
            return PAYFAIL.value;
        }
        return INIT.value;
    }
}
