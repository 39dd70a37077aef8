/*
 * Decides whether a transfer bill may be voided. The link statuses of bank bills are computed once
 * for the whole batch through validBankBillStatus, and then each bill is tested in a fixed order.
 * Only the first failing header rule adds an error. The messages about linked bank bills are added
 * only when every header and entry rule passes.
 */
package kd.tmc.fca.business.validate.transbill;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;
import kd.tmc.fca.common.enums.FcaTransSourceTypeEnum;

public class TransBillCancellationValidator extends AbsTransBillValidator {

    /**
     * Adds the header flags and the entry fields that the void rules read.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("ischangepaych");
        selector.add("sourcetype");
        // 匹配标识
        selector.add("matchflag");
        // 是否按抬头匹配
        selector.add("ismatchbyhead");
        selector.add("entrys.paystatus");
        selector.add("entrys.state");
        selector.add("entrys.entrymatchflag");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // The result map is keyed by id, and both header ids and entry ids are looked up in it.
        Map<Long, List<String>> validResultMap = super.validBankBillStatus(dataEntity);
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject data = extendedDataEntity.getDataEntity();
            String matchFlag = data.getString("matchflag");
            // 匹配标识须为未匹配
            if (!"0".equalsIgnoreCase(matchFlag)){
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("匹配标识为未匹配才能作废。", "TransBillCancellationValidator_0", "tmc-fca-business"));
            } else if (!BillStatusEnum.SAVE.getValue().equals(data.getString("billstatus"))){
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("暂存的单据才能作废。", "TransBillCancellationValidator_1", "tmc-fca-business"));
            } else if (!FcaTransSourceTypeEnum.MANUAL.getValue().equals(data.getString("sourcetype"))){
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("手工创建的单据才能作废。", "TransBillCancellationValidator_2", "tmc-fca-business"));
            } else if (data.getBoolean("ischangepaych")){
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("该单据正在变更支付渠道流程中，无法作废。", "TransBillCancellationValidator_3", "tmc-fca-business"));
            } else {
                DynamicObjectCollection entries = data.getDynamicObjectCollection("entrys");
                // One successfully paid detail is enough to block voiding, whatever that detail's
                // state.
                boolean isCheck = entries.stream().anyMatch(e -> FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(e.getString("paystatus")));
                if (isCheck){
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("明细付款状态存在“交易成功”，不能作废。", "TransBillCancellationValidator_4", "tmc-fca-business"));
                } else {
                    // 校验主单关联的银行账单
                    super.addErrorMessage(extendedDataEntity, validResultMap.get(data.getLong("id")));
                    // 校验明细关联的银行账单
                    for (DynamicObject entry : entries) {
                        // Each entry's messages are looked up by the entry's own id rather than by
                        // the bill id.
                        super.addErrorMessage(extendedDataEntity, validResultMap.get(entry.getLong("id")));
                    }
                }
            }
        }
    }
}
