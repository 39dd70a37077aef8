/*
 * Holds the stored codes for the two transfer directions, up and down.
 */
package kd.tmc.fca.common.enums;

/**
 * 功能描述：划拨类型：上划、下拨
 */
public enum FcaTransTypeEnum {
    TRANSUP("transup"), TRANSDOWN("transdown");

    private final String value;

    FcaTransTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
