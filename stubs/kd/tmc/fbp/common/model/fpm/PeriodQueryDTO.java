/* Stand-in for the treasury base framework's query of the fund-plan period holding a date. */
package kd.tmc.fbp.common.model.fpm;

import java.io.Serializable;
import java.util.Date;

public class PeriodQueryDTO implements Serializable {
    private Long systemId;
    private Long reportTypeId;
    private Date bizDate;

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }
}
