/*
 * Blocks deletion of transfer bills that can no longer be removed, adding error messages to each
 * rejected bill instead of throwing. getSelector extends the parent's field list so validate can
 * read the match amount, bill status and three per-entry flags. validate gets the parent's
 * bank-status messages for all bills in one call. It then checks each bill's status, match amount
 * and entries in turn, merging those messages by bill id or entry id.
 */
package kd.tmc.fca.business.validate.transbill;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;

/**
 * 删除操作校验
 *
 */
public class TransBillDeleteValidator extends AbsTransBillValidator {

    @Override
    public List<String> getSelector() {
        // Starts from the parent's list and appends to it, so the parent's fields stay loaded
        // alongside the ones validate reads below.
        List<String> selector = super.getSelector();
        selector.add("matchamount");
        selector.add("entrys.isinneracccashbill");
        selector.add("entrys.iscashbill");
        selector.add("entrys.isifmbill");
        selector.add("billstatus");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Computed once for the whole batch and looked up below by bill id and by entry id.
        Map<Long, List<String>> validResultMap = super.validBankBillStatus(dataEntity);
        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject bill = data.getDataEntity();
            Object billStatus = bill.get("billstatus");
            // The status rule is waived only when the byAutoTrans option is exactly the string
            // "true". An absent option falls back to "false", so a manual delete of an audited
            // bill gets one message and continue skips all later checks.
            if (!"true".equals(getOption().getVariableValue("byAutoTrans", "false"))
                    && !BillStatusEnum.SAVE.getValue().equals(billStatus)) {
                this.addErrorMessage(data, ResManager.loadKDString("只有暂存状态单据才能删除。",
                        "TransBillDeleteValidator_0", "tmc-fca-business", new Object[0]));
                continue;
            }
            BigDecimal matchAmount = bill.getBigDecimal("matchamount");
            // Any positive match amount rejects the bill, but unlike the status check it does not
            // skip what follows, so more messages can pile up on the same bill.
            if (matchAmount.floatValue() > 0) {
                this.addErrorMessage(data, ResManager.loadKDString("单据已经关联交易明细，不能删除。",
                        "TransBillDeleteValidator_1", "tmc-fca-business", new Object[0]));
            }
            super.addErrorMessage(data, validResultMap.get(bill.getLong("id")));

            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entrys");
            // Set by the first entry that trips a check and never reset, so the loop stops at that
            // entry. That entry may add several messages, and bank-status messages are merged only
            // for the entries before it.
            boolean checkFlag = Boolean.FALSE;
            for (DynamicObject entry : entries) {
                String payStatus = entry.getString("paystatus");

                if (entry.getBoolean("isinneracccashbill")) {
                    this.addErrorMessage(data, ResManager.loadKDString("已生成内部户回单，不能删除。",
                            "TransBillDeleteValidator_2", "tmc-fca-business", new Object[0]));
                    checkFlag = Boolean.TRUE;
                }
                if (entry.getBoolean("iscashbill")) {
                    this.addErrorMessage(data, ResManager.loadKDString("已生成子账户回单，不能删除。",
                            "TransBillDeleteValidator_3", "tmc-fca-business", new Object[0]));
                    checkFlag = Boolean.TRUE;
                }
                if (entry.getBoolean("isifmbill")) {
                    this.addErrorMessage(data, ResManager.loadKDString("已生成内部金融单据，不能删除。",
                            "TransBillDeleteValidator_4", "tmc-fca-business", new Object[0]));
                    checkFlag = Boolean.TRUE;
                }
                if (FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(payStatus)) {
                    this.addErrorMessage(data, ResManager.loadKDString("明细付款状态存在“交易成功”，不能删除。",
                            "TransBillDeleteValidator_5", "tmc-fca-business", new Object[0]));
                    checkFlag = Boolean.TRUE;
                }
                if (checkFlag) {
                    break;
                }
                super.addErrorMessage(data, validResultMap.get(entry.getLong("id")));
            }
        }
    }
}
