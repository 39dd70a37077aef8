/*
 * Carries one bank journal line to be registered: the source bill and entry it came from, the
 * company, bank account, currency, amount, direction, business date and booking date.
 * TransBillPayBookJournalBuilder fills one per paid transfer entry. The class does no checks, so
 * any field may stay null.
 */
package kd.tmc.fca.common.helper;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 功能描述：登记银行日记账的信息：来源单据及分录、银行账户、币种、金额、收付方向、业务日期、记账日期
 */
public class JournalInfo {

    /**
     * Entity name of the source bill, taken from its data entity type.
     */
    private String sourceBillType;
    /**
     * Primary key of the source bill; with sourceBillEntryId it points at the entry that produced
     * this line.
     */
    private Long sourceBillId;
    private Long sourceBillEntryId;
    private String billNo;
    private Long companyId;
    /**
     * Id of the account to book against; the builder puts the entry's sub-account here and leaves
     * it null when the entry has none.
     */
    private Long accountBankId;
    private Long currencyId;
    /**
     * Taken from the entry's transfer amount without a sign; direction says whether money comes in
     * or goes out.
     */
    private BigDecimal amount;
    /** 收付方向：rec 收款，pay 付款 */
    private String direction;
    private Date bizDate;
    /**
     * Accounting date, read from the entry's bookdate field, separate from the payment date in
     * bizDate.
     */
    private Date bookDate;

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public Long getSourceBillEntryId() {
        return sourceBillEntryId;
    }

    public void setSourceBillEntryId(Long sourceBillEntryId) {
        this.sourceBillEntryId = sourceBillEntryId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public Long getAccountBankId() {
        return accountBankId;
    }

    public void setAccountBankId(Long accountBankId) {
        this.accountBankId = accountBankId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public Date getBookDate() {
        return bookDate;
    }

    public void setBookDate(Date bookDate) {
        this.bookDate = bookDate;
    }
}
