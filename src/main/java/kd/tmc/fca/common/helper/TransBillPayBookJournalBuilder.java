/*
 * Turns paid transfer bills into journal lines for their sub-accounts. Each bill's entity name
 * fixes the direction for all its entries, and the header company and currency are shared by them.
 * Each entry that is paid and not discarded yields one JournalInfo, in bill and then entry order.
 */
package kd.tmc.fca.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fca.common.enums.FcaTransDetailStatusEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;

/**
 * 功能描述：划拨单付款成功后登记子账户银行日记账的信息
 */
public class TransBillPayBookJournalBuilder {

    /**
     * 每条付款成功且未作废的明细登记一笔子账户日记账：下拨单子账户收款，上划单子账户付款
     */
    public static List<JournalInfo> doJournalInfoList(List<DynamicObject> bills) {
        List<JournalInfo> journalInfos = new ArrayList<>(10);
        for (DynamicObject bill : bills) {
            String entityName = bill.getDataEntityType().getName();
            // Up bills (fca_transupbill) take money out of the sub-account and get pay; any other
            // entity is treated as a down bill and gets rec.
            String direction = "fca_transupbill".equals(entityName) ? "pay" : "rec";
            DynamicObject company = bill.getDynamicObject("company");
            DynamicObject currency = bill.getDynamicObject("currency");
            for (DynamicObject entry : bill.getDynamicObjectCollection("entrys")) {
                // Entries not paid successfully, or whose state marks them discarded, are skipped;
                // a bill with no such entries adds nothing.
                if (!FcaTransPayStatusEnum.isPaySuccess(entry.getString("paystatus"))
                        || FcaTransDetailStatusEnum.isDiscard(entry.getString("state"))) {
                    continue;
                }
                DynamicObject subAcct = entry.getDynamicObject("subacct");
                JournalInfo info = new JournalInfo();
                info.setSourceBillType(entityName);
                info.setSourceBillId(bill.getLong("id"));
                info.setSourceBillEntryId(entry.getLong("id"));
                info.setBillNo(bill.getString("billno"));
                // Missing header or sub-account references become null ids rather than failing.
                info.setCompanyId(company == null ? null : company.getLong("id"));
                info.setAccountBankId(subAcct == null ? null : subAcct.getLong("id"));
                info.setCurrencyId(currency == null ? null : currency.getLong("id"));
                info.setAmount(entry.getBigDecimal("transamt"));
                info.setDirection(direction);
                info.setBizDate(entry.getDate("paydate"));
                info.setBookDate(entry.getDate("bookdate"));
                journalInfos.add(info);
            }
        }
        return journalInfos;
    }
}
