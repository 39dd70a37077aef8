/*
 * Holds the code of the single operation that automatic transfer runs, dosubmitbei.
 */
package kd.tmc.fca.common.enums;

/**
 * 功能描述：自动划拨执行的操作：生成划拨单并提交银企
 */
public enum FcaOperNameEnum {
    DOSUBMITBEI("dosubmitbei");

    private final String value;

    FcaOperNameEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
