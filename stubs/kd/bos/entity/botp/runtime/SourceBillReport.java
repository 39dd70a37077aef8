/* Stand-in for the host platform's conversion report of one source bill. */
package kd.bos.entity.botp.runtime;

public class SourceBillReport {
    private final String ruleName;
    private final String billNo;
    private final String failMessage;

    public SourceBillReport(String ruleName, String billNo, String failMessage) {
        this.ruleName = ruleName;
        this.billNo = billNo;
        this.failMessage = failMessage;
    }

    public String getRuleName() {
        return ruleName;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getFailMessage() {
        return failMessage;
    }
}
