/* Stand-in for the treasury base framework's bill status: its values and names. */
package kd.tmc.fbp.common.enums;

public enum BillStatusEnum {
    SAVE("A", "暂存"), SUBMIT("B", "已提交"), AUDIT("C", "已审核"), PAYING("D", "付款中"), PAYED("E", "已付款"),
    DISCARD("F", "已作废"), BIT_BACK("G", "已打回"), REPAY("H", "已失败重付");

    private final String value;
    private final String name;

    BillStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public static boolean isSave(String value) {
        return SAVE.value.equals(value);
    }

    public static boolean isSubmit(String value) {
        return SUBMIT.value.equals(value);
    }

    public static boolean isAudit(String value) {
        return AUDIT.value.equals(value);
    }
}
