/*
 * Checks each payment-channel change record on submit. The source transfer bill must read as
 * audited from the database, and it must have no other unaudited fca_transchgbill row. The chosen
 * channel must be enabled on the account that will pay. Source status is checked first and ends
 * the record's checks when it fails. The duplicate check and the channel check can each add a
 * further message, so one record may end with several errors.
 */
package kd.tmc.fca.business.validate.transbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fca.common.enums.FcaTransPayChanEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;

public class TransBillChangePaySubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Loads the source reference, paychan and account fields that validate reads.
        List<String> selector = super.getSelector();
        selector.add("sourcebilltype");
        selector.add("sourcebillid");
        selector.add("paychan");
        selector.add("subacct");
        selector.add("accountbank");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            // The source query uses the entity name held in sourcebilltype, so one query serves
            // both downward and upward transfer bills.
            DynamicObject data = extendedDataEntity.getDataEntity();

            // 源单状态
            DynamicObject dbTransBill = QueryServiceHelper.queryOne(data.getString("sourcebilltype"),
                    "id, billstatus", new QFilter[]{new QFilter("id", "=", data.getLong("sourcebillid"))});
            Object billStatus = dbTransBill.get("billstatus");
            if(!BillStatusEnum.AUDIT.getValue().equals(billStatus)){
                addErrorMessage(extendedDataEntity,ResManager.loadKDString("单据状态不是已审核，无法变更支付渠道。","TransBillChgpaySubmitValidator_0", "tmc-fca-business", new Object[0]));
                // Moves to the next record after the status message, so nothing else is reported
                // for this one.
                continue;
            }

            // Matches other change rows for the same source bill, excluding this record's own id
            // and ignoring rows already audited.
            boolean existsChangePay = QueryServiceHelper.exists("fca_transchgbill", new QFilter[]{
                    new QFilter("sourcebillid", "=", dbTransBill.get("id")),
                    new QFilter("id", "<>", data.getPkValue()),
                    new QFilter("billstatus", "<>",  BillStatusEnum.AUDIT.getValue())});
            // An error here does not stop the channel checks, which can add another message to
            // this record.
            if(existsChangePay){
                addErrorMessage(extendedDataEntity,ResManager.loadKDString("单据正在变更支付渠道，无法变更支付渠道。","TransBillChgpaySubmitValidator_1", "tmc-fca-business", new Object[0]));
            }

            // 变更渠道
            if("fca_transdownbill".equals(data.getString("sourcebilltype"))){
                // Downward bills check only the header account. If paychan is neither BEI nor
                // ONLINE, no channel error is added.
                DynamicObject accountBank = data.getDynamicObject("accountbank");
                boolean motherIsOpenBei = accountBank.getBoolean("issetbankinterface");
                boolean motherIsOpenOnline = accountBank.getBoolean("isopenbank");
                if(FcaTransPayChanEnum.BEI.getValue().equals(data.getString("paychan")) && !motherIsOpenBei){
                    addErrorMessage(extendedDataEntity,ResManager.loadKDString("母账户银行账号未开通银企。", "TransBillChgpaySubmitValidator_2", "tmc-fca-business", new Object[0]));
                }else if(FcaTransPayChanEnum.ONLINE.getValue().equals(data.getString("paychan")) && !motherIsOpenOnline){
                    addErrorMessage(extendedDataEntity,ResManager.loadKDString("母账户银行账号未开通网上银行。", "TransBillChgpaySubmitValidator_3", "tmc-fca-business", new Object[0]));
                }
            }else if("fca_transupbill".equals(data.getString("sourcebilltype"))){
                DynamicObjectCollection entries = data.getDynamicObjectCollection("entrys");
                // Upward bills check each entry's subacct in turn. The break after the first
                // failure keeps this to one sub-account message per record.
                for (DynamicObject entry : entries) {
                    DynamicObject subAccount = entry.getDynamicObject("subacct");
                    boolean subIsOpenBei = subAccount.getBoolean("issetbankinterface");
                    boolean subIsOpenOnline = subAccount.getBoolean("isopenbank");
                    if(FcaTransPayChanEnum.BEI.getValue().equals(data.getString("paychan")) && !subIsOpenBei){
                        addErrorMessage(extendedDataEntity,ResManager.loadKDString("子账户银行账号未开通银企。", "TransBillChgpaySubmitValidator_4", "tmc-fca-business", new Object[0]));
                        break;
                    }else if(FcaTransPayChanEnum.ONLINE.getValue().equals(data.getString("paychan")) && !subIsOpenOnline){
                        addErrorMessage(extendedDataEntity,ResManager.loadKDString("子账户银行账号未开通网上银行。", "TransBillChgpaySubmitValidator_5", "tmc-fca-business", new Object[0]));
                        break;
                    }
                }
            }
        }
    }
}
