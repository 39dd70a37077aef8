/*
 * Maps the three up-transfer ways to the codes that AmtCalcHelper compares with the strategy's
 * upway.
 */
package kd.tmc.fca.common.enums;

/**
 * 功能描述：上划方式：定额上划、按比例上划、保留安全余额上划
 */
public enum FcaUpWayEnum {
    ISUPQUOTA("isupquota"), ISSCALE("isscale"), ISSAFETY("issafety");

    private final String value;

    FcaUpWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
