/* Stand-in for the treasury base framework's match flag of a bill with bank transaction details. */
package kd.tmc.fbp.common.enums;

public enum MatchStatusEnum {
    UNSMARTMATCH("0"), SMARTMATCH("1"), NONEEDMATCH("2");

    private final String value;

    MatchStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
