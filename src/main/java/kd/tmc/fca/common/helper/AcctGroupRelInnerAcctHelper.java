/*
 * Sets the inneracct field on each entry of an account group. The value comes from the inner
 * accounts that TransBillHelper finds for the entries' bank accounts, looked up by company, use
 * organisation and bank account.
 */
package kd.tmc.fca.common.helper;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 功能描述：母子账户组关联内部账户
 */
public class AcctGroupRelInnerAcctHelper {

    /**
     * 按子账户及使用组织，为账户组每条分录填入其内部账户（inneracct）；内部账户不含账户组币别或没有时为空
     */
    public static void fillInnerAccounts(DynamicObject acctGroup) {
        DynamicObjectCollection entries = acctGroup.getDynamicObjectCollection("entrys");
        Set<Object> bankAcctIds = entries.stream().filter(e -> e.getDynamicObject("bankacct") != null)
                .map(e -> e.getDynamicObject("bankacct").getPkValue()).collect(Collectors.toSet());
        DynamicObject company = acctGroup.getDynamicObject("company");
        DynamicObject currency = acctGroup.getDynamicObject("currency");
        // With no bank accounts or no company, returns before touching any entry, so existing
        // inneracct values stay as they are.
        if (bankAcctIds.isEmpty() || company == null) {
            return;
        }
        Map<Object, Map<Object, DynamicObject>> orgInnerAccountMap = TransBillHelper.getInnerAccount(bankAcctIds);
        for (DynamicObject entry : entries) {
            DynamicObject useOrg = entry.getDynamicObject("e_useorg");
            DynamicObject bankAcct = entry.getDynamicObject("bankacct");
            if (useOrg == null || bankAcct == null) {
                // An entry missing its use organisation or bank account is skipped and keeps its
                // current inneracct.
                continue;
            }
            // The outer key joins the company and use organisation ids, so company 1 and
            // organisation 2 give "1_2"; the inner key is the bank account id.
            Map<Object, DynamicObject> innerAccounts = orgInnerAccountMap.get(
                    company.getPkValue().toString().concat("_").concat(useOrg.getPkValue().toString()));
            DynamicObject innerAccount = innerAccounts == null ? null : innerAccounts.get(bankAcct.getPkValue());
            // The match is cleared when the group has no currency or the account's currency list
            // lacks the group's currency id.
            if (innerAccount != null && (currency == null || innerAccount.getDynamicObjectCollection("currency").stream()
                    .noneMatch(c -> currency.getPkValue().equals(c.get("fbasedataid_id"))))) {
                innerAccount = null;
            }
            entry.set("inneracct", innerAccount);
        }
    }
}
