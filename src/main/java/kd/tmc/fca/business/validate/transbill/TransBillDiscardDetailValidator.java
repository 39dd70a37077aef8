/*
 * Checks that the chosen entries of an audited transfer bill may be discarded, recording errors on
 * the bill instead of throwing. The discardIndex option picks the entries as a comma-separated
 * list of zero-based positions. Each bill is reloaded from storage, and its bill-level state is
 * checked first; its entries are checked only if that passes. The parent's bank-status messages,
 * computed once for the batch, are merged for the bill and for each chosen entry that passes its
 * own checks.
 */
package kd.tmc.fca.business.validate.transbill;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fca.common.enums.FcaTransDetailStatusEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;

/**
 * 作废明细校验
 *
 */
public class TransBillDiscardDetailValidator extends AbsTransBillValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entrys");
        selector.add("paychanel");
        selector.add("paystatus");
        selector.add("state");
        selector.add("ischangepaych");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Each token must parse as an integer, or Integer.valueOf throws NumberFormatException;
        // for example "0,2" chooses the first and third entries. The map serves only as a set of
        // positions.
        String[] discardIndexs = getOption().getVariableValue("discardIndex").split(",");
        Map<Integer, Void> discardIndexMap = new HashMap<Integer, Void>(discardIndexs.length);
        for (String discardIndex : discardIndexs) {
            discardIndexMap.put(Integer.valueOf(discardIndex), null);
        }
        Map<Long, List<String>> validResultMap = super.validBankBillStatus(dataEntity);
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject curData = extendedDataEntity.getDataEntity();
            // Reloads the status fields by primary key, so the checks below use stored values
            // rather than whatever the in-memory bill holds.
            DynamicObject dbTransBill = BusinessDataServiceHelper.loadSingle(curData.getPkValue(), curData.getDataEntityType().getName(), "billstatus, ischangepaych, entrys.paystatus, entrys.state");
            Object billStatus = dbTransBill.get("billstatus");
            // A bill that is not audited, or that is changing its pay channel, gets one message,
            // and none of its entries are examined.
            if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("单据状态非已审核，无法作废明细。",
                        "TransBillDiscardDetailValidator_0", "tmc-fca-business", new Object[0]));
                continue;
            }
            if (dbTransBill.getBoolean("ischangepaych")) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("单据正在变更支付渠道，无法作废明细。",
                        "TransBillDiscardDetailValidator_1", "tmc-fca-business", new Object[0]));
                continue;
            }
            super.addErrorMessage(extendedDataEntity, validResultMap.get(dbTransBill.getLong("id")));

            DynamicObjectCollection dbEntities = dbTransBill.getDynamicObjectCollection("entrys");
            int curIndex = 0;
            for (DynamicObject entity : dbEntities) {
                // The counter is incremented inside the test so every entry moves the position on,
                // skipped ones included; with discardIndex "1" only the second entry is checked.
                if (!discardIndexMap.containsKey(curIndex++)) {
                    continue;
                }

                Object payStatus = entity.get("paystatus");
                Object state = entity.get("state");
                // A failing entry adds its own message and the loop goes on, so two bad chosen
                // entries give two messages; only entries passing both checks get their
                // bank-status messages merged.
                if (FcaTransDetailStatusEnum.DISCARD.getValue().equals(state)
                        || FcaTransDetailStatusEnum.DELETE.getValue().equals(state)) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("操作失败，状态为交易作废或删除的明细不能作废明细。",
                            "TransBillDiscardDetailValidator_2", "tmc-fca-business", new Object[0]));
                    continue;
                }
                // Only INIT and PAYFAIL are allowed; any other pay status, including a value
                // outside the enum, is rejected.
                if (!FcaTransPayStatusEnum.INIT.getValue().equals(payStatus)
                        && !FcaTransPayStatusEnum.PAYFAIL.getValue().equals(payStatus)) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("操作失败，只有付款状态为交易失败或空才能作废明细。",
                            "TransBillDiscardDetailValidator_3", "tmc-fca-business", new Object[0]));
                    continue;
                }
                super.addErrorMessage(extendedDataEntity, validResultMap.get(entity.getLong("id")));
            }
        }
    }
}
