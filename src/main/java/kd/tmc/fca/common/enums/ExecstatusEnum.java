/*
 * Holds the two execution outcomes of automatic transfer with their stored codes.
 */
package kd.tmc.fca.common.enums;

/**
 * 功能描述：自动划拨执行状态
 */
public enum ExecstatusEnum {
    SUCCESS("success"), FAIL("fail");

    private final String value;

    ExecstatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
