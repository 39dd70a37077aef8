/*
 * Maps the three down-transfer ways to the codes that AmtCalcHelper compares with the strategy's
 * downway.
 */
package kd.tmc.fca.common.enums;

/**
 * 功能描述：下拨方式：定额下拨、补足余额下拨、资金计划驱动下拨
 */
public enum FcaDownWayEnum {
    ISDOWNQUOTA("isdownquota"), ISPOLISH("ispolish"), ISFPM("isfpm");

    private final String value;

    FcaDownWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
