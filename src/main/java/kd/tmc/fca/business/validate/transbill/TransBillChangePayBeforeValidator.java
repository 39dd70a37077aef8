/*
 * Decides whether an audited transfer bill may start a payment-channel change. It first gets a map
 * of messages keyed by id from the parent validBankBillStatus. For each bill it then checks the
 * header status and the ischangepaych lock. Only when both pass does it walk the entries to judge
 * their payment status. Messages from the parent map are attached for each live entry and, when
 * the entry checks pass, for the bill itself.
 */
package kd.tmc.fca.business.validate.transbill;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fca.common.enums.FcaTransDetailStatusEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;

public class TransBillChangePayBeforeValidator extends AbsTransBillValidator {

    @Override
    public List<String> getSelector() {
        // Adds the header status, the lock flag and the entry paystatus and state fields, which
        // validate reads below.
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("ischangepaych");
        selector.add("entrys.paystatus");
        selector.add("entrys.state");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Computed once for the whole batch before the loop, then looked up below by entry id and
        // by bill id.
        Map<Long, List<String>> validResultMap = super.validBankBillStatus(dataEntity);
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            // 1、单据状态
            if(!BillStatusEnum.AUDIT.getValue().equals(bill.getString("billstatus"))){
                // The checks form one if/else chain, so a bill that is not audited gets only this
                // message, and its lock flag and entries are not examined.
                addErrorMessage(extendedDataEntity,ResManager.loadKDString("只有已审核的单据才能变更支付渠道。", "TransBillChangePayBeforeValidator_0", "tmc-fca-business", new Object[0]));
            }

            // 2、流程锁标识
            else if(bill.getBoolean("ischangepaych")){
                // A true ischangepaych means a change is already running, and the entries are then
                // skipped.
                addErrorMessage(extendedDataEntity,ResManager.loadKDString("该单据正在变更支付渠道流程中，无法变更支付渠道。", "TransBillChangePayBeforeValidator_1", "tmc-fca-business", new Object[0]));
            }else{
                DynamicObjectCollection entries = bill.getDynamicObjectCollection("entrys");

                // 3、明细：1）交易状态；2）状态
                boolean hasChgpayFlag = false;
                // hasChgpayFlag becomes true once any entry that is not DISCARD or DELETE has
                // paystatus PAYFAIL or INIT.
                for(DynamicObject entry :entries){
                    String payStatus = entry.getString("paystatus");
                    String state = entry.getString("state");

                    if(FcaTransDetailStatusEnum.DISCARD.getValue().equals(state)
                            || FcaTransDetailStatusEnum.DELETE.getValue().equals(state)){
                        // Discarded or deleted entries count neither toward the flag nor toward
                        // the parent's per-entry messages.
                        continue;
                    }

                    // 存在可变更的情况
                    if(FcaTransPayStatusEnum.PAYFAIL.getValue().equals(payStatus)
                            || FcaTransPayStatusEnum.INIT.getValue().equals(payStatus)){
                        hasChgpayFlag = true;
                    }

                    // Each remaining entry's messages from the parent map are attached, whatever
                    // its payment status.
                    List<String> errMsgList = validResultMap.get(entry.getLong("id"));
                    super.addErrorMessage(extendedDataEntity, errMsgList);
                }

                // Finds any entry whose state is NORMAL or BACK and whose paystatus is neither
                // PAYFAIL nor INIT. Example: entries NORMAL/PAYFAIL plus BACK with some other
                // paystatus give the first error even though the flag is true, while NORMAL/INIT
                // plus a DISCARD entry pass.
                Optional<DynamicObject> isAllHas = entries.stream().filter(e -> (FcaTransDetailStatusEnum.NORMAL.getValue().equals(e.getString("state")) || FcaTransDetailStatusEnum.BACK.getValue().equals(e.getString("state"))) &&
                        !FcaTransPayStatusEnum.PAYFAIL.getValue().equals(e.getString("paystatus")) && !FcaTransPayStatusEnum.INIT.getValue().equals(e.getString("paystatus"))).findFirst();
                if(isAllHas.isPresent()){
                    addErrorMessage(extendedDataEntity,ResManager.loadKDString("明细记录的付款状态应为：“准备提交”或“交易失败”。", "TransBillChangePayBeforeValidator_2", "tmc-fca-business", new Object[0]));
                }else if(!hasChgpayFlag){
                    // Reached when no entry blocks the change but no live entry is PAYFAIL or INIT
                    // either, for example when the entry list is empty or holds only discarded and
                    // deleted entries.
                    addErrorMessage(extendedDataEntity,ResManager.loadKDString("没有满足变更支付渠道明细数据，无法变更支付渠道。", "TransBillChangePayBeforeValidator_3", "tmc-fca-business", new Object[0]));
                }else{
                    // Bill-level messages from the parent map are added only after every entry
                    // check has passed.
                    List<String> errMsgList = validResultMap.get(bill.getLong("id"));
                    super.addErrorMessage(extendedDataEntity, errMsgList);
                }
            }
        }
    }
}
