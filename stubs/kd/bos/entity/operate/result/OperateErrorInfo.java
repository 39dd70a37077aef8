/* Stand-in for the host platform's operation message: level, bill, text. */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo {
    private final ErrorLevel level;
    private String message;
    private String billNo;

    public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue) {
        this.level = level;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** The number of the bill the message is about, as the host shows it. */
    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
