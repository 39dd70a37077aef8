/*
 * Validates each payment-channel change record before audit. The source transfer bill must still
 * be audited in the database. No other unaudited fca_transchgbill record may point at the same
 * source bill. The chosen channel must be open on the bank account that will carry the payment.
 * getSelector adds the fields that validate reads, so the two must change together. Errors are
 * attached to each record through addErrorMessage, and only a failed source-status check stops the
 * later checks for that record.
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

public class TransBillChangePayAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Extends the base field list with the source bill reference, channel and account fields,
        // because validate reads each of them from the loaded record.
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
            // The source bill is queried by the entity name and id stored on this record, fetching
            // only id and billstatus, so the status check sees the database row rather than a
            // loaded copy.
            DynamicObject data = extendedDataEntity.getDataEntity();

            // 源单状态
            DynamicObject dbTransBill = QueryServiceHelper.queryOne(data.getString("sourcebilltype"),
                    "id, billstatus", new QFilter[]{new QFilter("id", "=", data.getLong("sourcebillid"))});
            Object billStatus = dbTransBill.get("billstatus");
            if(!BillStatusEnum.AUDIT.getValue().equals(billStatus)){
                addErrorMessage(extendedDataEntity,ResManager.loadKDString("单据状态不是已审核，无法变更支付渠道。","TransBillChgpaySubmitValidator_0", "tmc-fca-business", new Object[0]));
                // Skips every later check once the source bill is not audited, so this record then
                // gets this one message only.
                continue;
            }

            // Looks for another fca_transchgbill row that is tied to the same source bill and not
            // yet audited, excluding this record by its primary key. An unaudited change record
            // with a different id blocks this one; audited earlier ones do not.
            boolean existsChangePay = QueryServiceHelper.exists("fca_transchgbill", new QFilter[]{
                    new QFilter("sourcebillid", "=", dbTransBill.get("id")),
                    new QFilter("id", "<>", data.getPkValue()),
                    new QFilter("billstatus", "<>",  BillStatusEnum.AUDIT.getValue())});
            // This check has no continue, so the channel checks below can still add more messages
            // to the same record.
            if(existsChangePay){
                addErrorMessage(extendedDataEntity,ResManager.loadKDString("单据正在变更支付渠道，无法变更支付渠道。","TransBillChgpaySubmitValidator_1", "tmc-fca-business", new Object[0]));
            }

            // 变更渠道
            if("fca_transdownbill".equals(data.getString("sourcebilltype"))){
                // For a fca_transdownbill source only the header accountbank is checked against
                // paychan. A paychan other than BEI or ONLINE adds no error here.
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
                // For a fca_transupbill source each entry's subacct is checked, and break stops at
                // the first failing entry, so at most one sub-account message is added even when
                // several entries fail.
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
