/*
 * Lists the six transfer bill source types by stored code. isManual and isAutoTran each compare a
 * code with one constant and return false for null.
 */
package kd.tmc.fca.common.enums;

/**
 * 功能描述：划拨单来源类型
 */
public enum FcaTransSourceTypeEnum {
    MANUAL("manual"), GENERATE("generate"), ROUNDINGAMOUNT("roundingamount"), AUTOTRAN("autotran"),
    RECINITIATIVE("recinitiative"), PAYPASSIVE("paypassive");

    private final String value;

    FcaTransSourceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isManual(String value) {
        return MANUAL.value.equals(value);
    }

    public static boolean isAutoTran(String value) {
        return AUTOTRAN.value.equals(value);
    }
}
