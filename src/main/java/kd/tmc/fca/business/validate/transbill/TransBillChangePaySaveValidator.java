/*
 * Runs the payment-channel change checks on each record being saved. The source transfer bill it
 * names must be audited when read fresh from the database, and no other unaudited fca_transchgbill
 * row may share that source. The paychan value must be enabled on the mother account for downward
 * bills, or on every entry's sub-account for upward bills. The fields listed in getSelector are
 * the ones validate reads.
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

public class TransBillChangePaySaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Each added field is read by validate, so a field dropped here leaves a later check
        // working on data that was never loaded.
        List<String> selector = super.getSelector();
        selector.add("sourcebilltype");
        selector.add("paychan");
        selector.add("sourcebillid");
        selector.add("subacct");
        selector.add("accountbank");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            // The source bill is fetched by the sourcebilltype entity name and sourcebillid on
            // this record, reading only id and billstatus.
            DynamicObject data = extendedDataEntity.getDataEntity();

            // 源单状态
            DynamicObject dbTransBill = QueryServiceHelper.queryOne(data.getString("sourcebilltype"),
                    "id, billstatus", new QFilter[]{new QFilter("id", "=", data.getLong("sourcebillid"))});
            Object billStatus = dbTransBill.get("billstatus");
            if(!BillStatusEnum.AUDIT.getValue().equals(billStatus)){
                addErrorMessage(extendedDataEntity,ResManager.loadKDString("单据状态不是已审核，无法变更支付渠道。","TransBillChgpaySubmitValidator_0", "tmc-fca-business", new Object[0]));
                // Once the source is not audited, the duplicate and channel checks are skipped for
                // this record.
                continue;
            }

            // Matches change rows with the same sourcebillid, a different primary key and any
            // status other than audited. For example, one unaudited sibling row is enough to add
            // the error below.
            boolean existsChangePay = QueryServiceHelper.exists("fca_transchgbill", new QFilter[]{
                    new QFilter("sourcebillid", "=", dbTransBill.get("id")),
                    new QFilter("id", "<>", data.getPkValue()),
                    new QFilter("billstatus", "<>",  BillStatusEnum.AUDIT.getValue())});
            // No continue follows, so the channel errors below may be added as well.
            if(existsChangePay){
                addErrorMessage(extendedDataEntity,ResManager.loadKDString("单据正在变更支付渠道，无法变更支付渠道。","TransBillChgpaySubmitValidator_1", "tmc-fca-business", new Object[0]));
            }

            // 变更渠道
            if("fca_transdownbill".equals(data.getString("sourcebilltype"))){
                // The mother account is taken from accountbank on the header. Only BEI and ONLINE
                // are tested, each against its own flag.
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
                // Entries are checked in order, and break ends the loop at the first sub-account
                // that lacks the chosen channel, giving at most one such message.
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
