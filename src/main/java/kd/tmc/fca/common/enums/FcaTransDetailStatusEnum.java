/*
 * Maps transfer detail statuses to one-letter codes; isDiscard is true only for "C" and returns
 * false for null.
 */
package kd.tmc.fca.common.enums;

/**
 * 功能描述：划拨明细状态
 */
public enum FcaTransDetailStatusEnum {
    NORMAL("A"), BACK("B"), DISCARD("C"), DELETE("D");

    private final String value;

    FcaTransDetailStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isDiscard(String value) {
        return DISCARD.value.equals(value);
    }
}
