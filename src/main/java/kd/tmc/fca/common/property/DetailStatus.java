/*
 * Carries the outcome of paying one transfer detail: pay status and date, bank check flag, submit
 * time, detail state and returned message, plus discard and bitBack information. It is a plain
 * holder with no logic. The two flags start false and every other field starts null until set.
 */
package kd.tmc.fca.common.property;

import java.util.Date;

/**
 * 功能描述：划拨明细的付款结果（同步付款状态的 detailMap 的值）
 */
public class DetailStatus {

    /** 付款状态 */
    private String payStatus;
    /** 付款日期 */
    private Date payDate;
    /** 对账标识 */
    private String bankcheckflag;
    /** 提交支付时间 */
    private Date submitPayTime;
    /** 明细状态 */
    private String detailStatus;
    /** 付款返回信息 */
    private String payReturninfo;
    /** 是否作废 */
    private boolean isDiscard;
    /** 作废原因 */
    private String discardReason;
    /** 作废人 */
    private Long discardUser;
    /** 作废时间 */
    private Date discardTime;
    /** 是否打回 */
    private boolean bitBack;
    /** 打回意见 */
    private String bitbackopinion;

    public String getPayStatus() {
        return payStatus;
    }

    public void setPayStatus(String payStatus) {
        this.payStatus = payStatus;
    }

    public Date getPayDate() {
        return payDate;
    }

    public void setPayDate(Date payDate) {
        this.payDate = payDate;
    }

    public String getBankcheckflag() {
        return bankcheckflag;
    }

    public void setBankcheckflag(String bankcheckflag) {
        this.bankcheckflag = bankcheckflag;
    }

    public Date getSubmitPayTime() {
        return submitPayTime;
    }

    public void setSubmitPayTime(Date submitPayTime) {
        this.submitPayTime = submitPayTime;
    }

    public String getDetailStatus() {
        return detailStatus;
    }

    public void setDetailStatus(String detailStatus) {
        this.detailStatus = detailStatus;
    }

    public String getPayReturninfo() {
        return payReturninfo;
    }

    public void setPayReturninfo(String payReturninfo) {
        this.payReturninfo = payReturninfo;
    }

    /**
     * Keeps the get prefix on a boolean, so bean introspection sees a property named isDiscard
     * rather than discard.
     */
    public boolean getIsDiscard() {
        return isDiscard;
    }

    public void setIsDiscard(boolean isDiscard) {
        this.isDiscard = isDiscard;
    }

    public String getDiscardReason() {
        return discardReason;
    }

    public void setDiscardReason(String discardReason) {
        this.discardReason = discardReason;
    }

    /**
     * The discard user is held as an id, not a user object.
     */
    public Long getDiscardUser() {
        return discardUser;
    }

    public void setDiscardUser(Long discardUser) {
        this.discardUser = discardUser;
    }

    /**
     * Discard time, user and reason are set independently; nothing here ties them to isDiscard
     * being true.
     */
    public Date getDiscardTime() {
        return discardTime;
    }

    public void setDiscardTime(Date discardTime) {
        this.discardTime = discardTime;
    }

    /**
     * Uses the is prefix, so bean introspection sees this as the property bitBack.
     */
    public boolean isBitBack() {
        return bitBack;
    }

    public void setBitBack(boolean bitBack) {
        this.bitBack = bitBack;
    }

    public String getBitbackopinion() {
        return bitbackopinion;
    }

    public void setBitbackopinion(String bitbackopinion) {
        this.bitbackopinion = bitbackopinion;
    }
}
