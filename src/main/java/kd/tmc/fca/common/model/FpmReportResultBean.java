/*
 * Holds a planned amount and the start and end of its plan period, for down transfers driven by a
 * fund plan.
 */
package kd.tmc.fca.common.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 功能描述：资金计划驱动下拨的计划金额及其计划期间
 */
public class FpmReportResultBean {

    /**
     * Starts at zero rather than null, so a bean with no amount set still gives a usable number.
     */
    private BigDecimal amount = BigDecimal.ZERO;
    private Date startDate;
    private Date endDate;

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
