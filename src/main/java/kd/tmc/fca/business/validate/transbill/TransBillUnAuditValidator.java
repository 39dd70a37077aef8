/*
 * Rejects unaudit of transfer bills. Each bill first gets the bank-status messages the parent
 * computes. Its detail rows are then scanned for payment results that forbid reversal. A bill
 * whose pay channel is being changed is rejected on its own. The single map returned by
 * validBankBillStatus is looked up by both bill id and detail id.
 */
package kd.tmc.fca.business.validate.transbill;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fca.common.enums.FcaTransDetailStatusEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;

/**
 * @Description: 反审核单据校验器
 **/
public class TransBillUnAuditValidator extends AbsTransBillValidator {

    /**
     * Adds the detail collection, the pay channel fields and each detail's pay status and state to
     * the parent's field list, because validate reads every one of them.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entrys");
        selector.add("paychanel");
        selector.add("ischangepaych");
        selector.add("paystatus");
        selector.add("state");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        Map<Long, List<String>> validResultMap = super.validBankBillStatus(dataEntity);
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            // While the pay channel is being changed, no bank-status or detail check runs; only
            // the channel-change message is added.
            if (!bill.getBoolean("ischangepaych")) {
                super.addErrorMessage(extendedDataEntity, validResultMap.get(bill.getLong("id")));

                DynamicObjectCollection entries = bill.getDynamicObjectCollection("entrys");
                // The scan stops at the first detail that failed without being returned or that
                // paid successfully, so at most one such message is added per bill. Bank-status
                // messages for later details are then skipped. Example: with details whose
                // statuses are other, PAYSUCCESS, PAYFAIL, the first detail's messages are added,
                // then the success message, and nothing for the third.
                for (int i = 0; i < entries.size(); i++) {
                    DynamicObject entry = entries.get(i);
                    String payStatus = entry.getString("paystatus");
                    String state = entry.getString("state");
                    if (FcaTransPayStatusEnum.PAYFAIL.getValue().equals(payStatus) && FcaTransDetailStatusEnum.NORMAL.getValue().equals(state)) {
                        addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("单据号%s的单据中存在支付失败且未打回的明细，无法反审核。", "TransBillUnAuditValidator_1", "tmc-fca-business", new Object[0]), bill.getString("billno")));
                        break;
                    } else if (FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(payStatus)) {
                        addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("单据号%s的单据中存在付款成功的明细，无法反审核。", "TransBillUnAuditValidator_2", "tmc-fca-business", new Object[0]), bill.getString("billno")));
                        break;
                    }
                    super.addErrorMessage(extendedDataEntity, validResultMap.get(entry.getLong("id")));
                }
            } else {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("单据正在变更支付渠道，无法反审核。", "TransBillUnAuditValidator_0", "tmc-fca-business", new Object[0]));
            }
        }
    }
}
