/*
 * Resolves links between bank accounts and inner accounts for transfer bills. One lookup goes from
 * bank accounts to inner accounts, grouped by settlement org and owning org. The other goes back
 * from inner accounts to bank accounts through the bank account's inneracct field. A third check
 * reads only the bill itself, looking for an entry with an inner account bank number.
 */
package kd.tmc.fca.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 功能描述：资金划拨单帮助类
 */
public class TransBillHelper {

    /**
     * 内部账户（ifm_inneracct）：开户的结算组织 finorg、所属组织 org、关联的银行账户 bankacct、多选币种 currency
     */
    private static final String INNER_ACCOUNT = "ifm_inneracct";

    /**
     * 查询银行账户关联的内部账户
     * @param bankAccountIds 银行账户id
     * @return key：结算组织id_所属组织id，value：银行账户id → 内部账户（含多选币种 currency）
     */
    public static Map<Object, Map<Object, DynamicObject>> getInnerAccount(Set<Object> bankAccountIds) {
        // The result is empty when no inner account links to the given bank accounts.
        Map<Object, Map<Object, DynamicObject>> orgInnerAccountMap = new HashMap<>(16);
        DynamicObject[] innerAccounts = BusinessDataServiceHelper.load(INNER_ACCOUNT, "id, finorg, org, bankacct, currency",
                new QFilter[]{new QFilter("bankacct", "in", bankAccountIds)});
        for (DynamicObject innerAccount : innerAccounts) {
            DynamicObject finOrg = innerAccount.getDynamicObject("finorg");
            DynamicObject org = innerAccount.getDynamicObject("org");
            DynamicObject bankAcct = innerAccount.getDynamicObject("bankacct");
            // Accounts missing any of the three references are dropped, since the key and the
            // inner map need all of them.
            if (finOrg == null || org == null || bankAcct == null) {
                continue;
            }
            // Example: finorg id 10 and org id 11 give the key "10_11".
            String key = finOrg.getPkValue().toString().concat("_").concat(org.getPkValue().toString());
            // If two inner accounts share both orgs and a bank account, the later one loaded
            // replaces the earlier.
            orgInnerAccountMap.computeIfAbsent(key, k -> new HashMap<>(16)).put(bankAcct.getPkValue(), innerAccount);
        }
        return orgInnerAccountMap;
    }

    /**
     * 查询内部账户对应的银行账户（银行账户 inneracct 字段关联内部账户）
     * @param innerAccounts 内部账户
     * @return key：内部账户id，value：银行账户
     */
    public static Map<Object, DynamicObject> getBankAcctByInnerAcct(Set<DynamicObject> innerAccounts) {
        Map<Object, DynamicObject> innerAcctMap = new HashMap<>(16);
        // An empty set skips the query and returns an empty map.
        if (innerAccounts.isEmpty()) {
            return innerAcctMap;
        }
        Set<Object> innerAccountIds = innerAccounts.stream().map(DynamicObject::getPkValue).collect(Collectors.toSet());
        DynamicObject[] bankAccts = BusinessDataServiceHelper.load("bd_accountbanks", "id, inneracct",
                new QFilter[]{new QFilter("inneracct", "in", innerAccountIds)});
        for (DynamicObject bankAcct : bankAccts) {
            // If several bank accounts point at one inner account, the last one loaded keeps the
            // map entry.
            innerAcctMap.put(bankAcct.getDynamicObject("inneracct").getPkValue(), bankAcct);
        }
        return innerAcctMap;
    }

    /**
     * 是否内部账户划拨：明细关联了内部账户银行账号
     */
    public static boolean isInnerAcctTrans(DynamicObject transBill) {
        // True as soon as one entry has inneracctbank set; a bill with no entries gives false.
        return transBill.getDynamicObjectCollection("entrys").stream()
                .anyMatch(entry -> entry.getDynamicObject("inneracctbank") != null);
    }
}
