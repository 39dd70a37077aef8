/*
 * Holds the stored codes for manual and rule-based posting of receipts.
 */
package kd.tmc.fca.common.enums;

/**
 * 功能描述：收付款入账方式：手工入账、规则入账
 */
public enum ReceredWayEnum {
    HAND("hand"), RULE("rule");

    private final String value;

    ReceredWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
