/*
 * Validates fund transfer bills before their operations run and offers shared checks to
 * subclasses. getSelector makes the operation load every field read here. validateEntryRule
 * batch-loads the referenced bank accounts, checks that entries are either all linked to inner
 * accounts or all unlinked, and then runs validEntryRule on each bill for account, pay channel and
 * amount rules. The other methods check pay channels for a pay operation, mark rows discarded,
 * collect and filter organisation ids, and compare the bills with their downstream bank transfer
 * bills. Most checks return Pair or Map results, and errors reach the entity through
 * addErrorMessage.
 */
package kd.tmc.fca.business.validate.transbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.common.enums.FcaTransDetailStatusEnum;
import kd.tmc.fca.common.enums.FcaTransPayChanEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;
import kd.tmc.fca.common.enums.FcaTransSourceTypeEnum;
import kd.tmc.fca.common.helper.TransBillHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The only field is the logger, so each helper works only on the entities passed to it. The
 * exception is validEntryRule, which removes zero-amount entries from the bill's own collection
 * when it passes, so any later code reading the same bill no longer sees them.
 */
public abstract class AbsTransBillValidator extends AbstractTmcBizOppValidator {

    private static final Log LOGGER = LogFactory.getLog(AbsTransBillValidator.class);

    @Override
    public List<String> getSelector() {
        // Every field this class reads or writes on the bill or its entries is added to the
        // parent's selector so the operation loads it; a field read here but missing from the
        // selector would not be populated on the bill.
        List<String> selector = super.getSelector();
        selector.add("entrys");
        selector.add("currency");
        selector.add("amount");
        selector.add("accountbank");
        selector.add("subacct");
        selector.add("transamt");
        selector.add("discard_reason");
        selector.add("discard_user");
        selector.add("discard_time");
        selector.add("discard_time_str");
        selector.add("paystatus");
        selector.add("payuser");
        selector.add("discard_user");
        selector.add("state");
        selector.add("payreturninfo");
        selector.add("paychanel");
        selector.add("acctgrpid");

        selector.add("inneracct");
        selector.add("inneracctbank");
        selector.add("e_useorg");
        selector.add("subacct_company");
        selector.add("usage");
        selector.add("payflag");
        selector.add("sourcetype");
        selector.add("company");

        //增加国家，省份，城市，支付与收款方信息
        selector.add("country");
        selector.add("province");
        selector.add("city");

        selector.add("entrycountry");
        selector.add("entryprovince");
        selector.add("entrycity");

        return selector;
    }

    /**
     * 校验明细规则
     * @param dataEntity 单据实体
     */
    protected Map<ExtendedDataEntity, Pair<Boolean, String>> validateEntryRule(ExtendedDataEntity[] dataEntity) {
        // Loads accounts in bulk before the per-bill loop, so the loop only does map lookups
        // instead of one query per entry. Bills skipped by source type get no key in the returned
        // map; every other bill maps to its validEntryRule result.
        Map<ExtendedDataEntity, Pair<Boolean, String>> validateMap = new HashMap<>(10);

        // Collects the parent account (accountbank) of every bill and loads them all in one call;
        // bills without a parent account are filtered out and later resolve to null in
        // validEntryRule.
        DynamicObject[] bankAccts = BusinessDataServiceHelper.load(
                Arrays.stream(dataEntity)
                .map(ExtendedDataEntity::getDataEntity)
                .filter(v -> !EmptyUtil.isEmpty(v.getDynamicObject("accountbank")))
                .map(p -> p.getDynamicObject("accountbank").getPkValue())
                .toArray(), EntityMetadataCache.getDataEntityType("bd_accountbanks"));


        // The merge function keeps the first object when two bills share the same account, so a
        // repeated primary key does not throw.
        Map<Object, DynamicObject> bankAcctMap = Arrays.stream(bankAccts).collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o, (o1, o2) -> o1, HashMap::new));

        // Sub-account ids from the entries of all bills; the Set removes duplicates so each
        // account is loaded once.
        Set<Object> subAcctIds = Arrays.stream(dataEntity)
                .map(ExtendedDataEntity::getDataEntity)
                .map(v -> v.getDynamicObjectCollection("entrys"))
                .flatMap(s -> s.stream()
                        .filter(v -> v.getDynamicObject("subacct") != null)
                        .map(o -> o.getDynamicObject("subacct").getPkValue()))
                .collect(Collectors.toSet());

        // Holds only the sub-accounts of entries that have no inneracctbank; only these entries
        // need a lookup to find an inner account linked to their bank account.
        Set<Object> bankAccountIds = Arrays.stream(dataEntity)
                .map(ExtendedDataEntity::getDataEntity)
                .map(v -> v.getDynamicObjectCollection("entrys"))
                .flatMap(s -> s.stream()
                        .filter(v -> v.getDynamicObject("inneracctbank") == null
                                && v.getDynamicObject("subacct") != null)
                        .map(o -> o.getDynamicObject("subacct").getPkValue()))
                .collect(Collectors.toSet());
        DynamicObject[] subAccts = BusinessDataServiceHelper.load(subAcctIds.toArray(), EntityMetadataCache.getDataEntityType("bd_accountbanks"));

        Map<Object, DynamicObject> subAcctMap = Arrays.stream(subAccts).collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o, (o1, o2) -> o1, HashMap::new));
        // The result is read with a "companyPk_useOrgPk" string key and then with the sub-account
        // primary key to find the matching inner account.
        Map<Object, Map<Object, DynamicObject>> orgInnerAccountMap = TransBillHelper.getInnerAccount(bankAccountIds);

        for (ExtendedDataEntity entity : dataEntity) {
            DynamicObject transBill = entity.getDataEntity();
            String sourceType = transBill.getString("sourcetype");

            //这两种来源类型的划拨单跳过校验
            if (FcaTransSourceTypeEnum.RECINITIATIVE.getValue().equals(sourceType)
                    || FcaTransSourceTypeEnum.PAYPASSIVE.getValue().equals(sourceType)) {
                // A skipped bill gets neither the inner-account consistency check nor
                // validEntryRule, and it has no entry in validateMap.
                continue;
            }

            DynamicObject company = transBill.getDynamicObject("company");
            DynamicObject currency = transBill.getDynamicObject("currency");
            String billStatus = transBill.getString("billstatus");
            // Counts the entries tied to an inner account. An entry counts when inneracctbank is
            // set explicitly, or when its sub-account matches an inner account that supports the
            // bill currency.
            int innerAccountCount = 0;
            DynamicObjectCollection entries = transBill.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entries) {
                DynamicObject subAccount = entry.getDynamicObject("subacct");
                DynamicObject innerAccountBank = entry.getDynamicObject("inneracctbank");
                DynamicObject useOrg = entry.getDynamicObject("e_useorg");
                if (innerAccountBank == null) {
                    // The implicit match is tried only on saved bills whose company, currency, use
                    // org and sub-account are all present; any other entry counts as unrelated.
                    if (company == null || currency == null || useOrg == null || subAccount == null || !BillStatusEnum.SAVE.getValue().equals(billStatus)) {
                        continue;
                    }
                    // For example, company primary key 100 and use org 200 give the key "100_200".
                    String key = company.getPkValue().toString().concat("_").concat(useOrg.getPkValue().toString());
                    if (orgInnerAccountMap.containsKey(key)) {
                        DynamicObject innerAccount = orgInnerAccountMap.get(key).get(subAccount.getPkValue());
                        if (innerAccount != null) {
                            // The inner account's currency is a multi-value base data field whose
                            // fbasedataid_id holds each currency primary key; the entry counts
                            // only when the bill currency is among them.
                            DynamicObjectCollection currencies = innerAccount.getDynamicObjectCollection("currency");
                            List<Object> currencyIdList = currencies.stream().map(c -> c.get("fbasedataid_id")).collect(Collectors.toList());
                            if (currencyIdList.contains(currency.getPkValue())) {
                                innerAccountCount++;
                            }
                        }
                    }
                } else {
                    innerAccountCount++;
                }
            }

            // All-or-none rule: with three entries, a count of 0 or 3 passes and a count of 1 or 2
            // fails. The error goes straight onto the entity, and validEntryRule still runs for
            // the bill.
            if (innerAccountCount != 0 && innerAccountCount != entries.size()) {
                String errorMsg = ResManager.loadKDString("划拨单内银行账户必须全部与内部账户有关或者全部无关。",
                        "AbsTransBillValidator_18", "tmc-fca-business", new Object[0]);
                addErrorMessage(entity, errorMsg);
            }
            Pair<Boolean, String> validEntryRuleResult = validEntryRule(entity, bankAcctMap, subAcctMap);
            validateMap.put(entity, validEntryRuleResult);

        }
        return validateMap;
    }


    /**
     * 支付渠道的可用性判断
     * @param entity  资金划拨单
     * @param bankAcctMap 银行账户
     * @param subAcctMap 子账户
     * @return pair
     * Pair.of(Boolean.FALSE ,"校验失败") / Pair.of(Boolean.TRUE ,"校验通过")
     */
    protected Pair<Boolean, String>  validEntryRule(ExtendedDataEntity entity, Map<Object, DynamicObject> bankAcctMap, Map<Object, DynamicObject> subAcctMap){
        // Returns the first failure it finds, checking company, then parent account, then
        // currency, then each entry in row order. Only a full pass returns TRUE with an empty
        // message.
        DynamicObject transBill = entity.getDataEntity();
        // The parent account comes from the preloaded map, so an account missing from bankAcctMap
        // gives the same "not selected" message as an empty field.
        DynamicObject acct = EmptyUtil.isEmpty(transBill.getDynamicObject("accountbank")) ? null :
                bankAcctMap.get(transBill.getDynamicObject("accountbank").getPkValue());
        Object currency = transBill.get("currency");
        Object company = transBill.get("company");
        if (company == null) {
            return Pair.of(Boolean.FALSE, ResManager.loadKDString("请选择母账户资金组织。",
                    "AbsTransBillValidator_2", "tmc-fca-business", new Object[0]));
        }
        if (acct == null) {
            return Pair.of(Boolean.FALSE, ResManager.loadKDString("母账号银行账号未选择，请选择。",
                    "AbsTransBillValidator_3", "tmc-fca-business", new Object[0]));
        }
        if (currency == null) {
            return Pair.of(Boolean.FALSE, ResManager.loadKDString("币种未选择，请选择。",
                    "AbsTransBillValidator_4", "tmc-fca-business", new Object[0]));
        }

        // These two flags on each account decide whether the BEI and ONLINE pay channels are
        // allowed further down.
        boolean motherIsOpenBei = acct.getBoolean("issetbankinterface");
        boolean motherIsOpenOnline = acct.getBoolean("isopenbank");
        DynamicObjectCollection entries = transBill.getDynamicObjectCollection("entrys");
        // Entries whose amount is null or zero are collected here and removed only at the end, and
        // only when the whole bill passes.
        List<DynamicObject> deleteEntryList = new ArrayList<>(10);
        // Counts non-zero entries per sub-account number; for example, two entries on the same
        // account number give that number a count of 2.
        Map<String, Integer> acctCountMap = new HashMap<>(16);
        if (entries != null && !entries.isEmpty()) {

            // The channel of the first pending entry becomes the reference, and any later pending
            // entry with a different channel has its 1-based row number appended, for example
            // "3,5,".
            String onePaychanel = "";
            StringBuilder payChanelMsg = new StringBuilder();
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject entry = entries.get(i);
                String state = entry.getString("state");
                String payStatus = entry.getString("paystatus");
                String paychanel = entry.getString("paychanel");
                // Sub-accounts are resolved through the preloaded subAcctMap; an entry with no
                // resolvable sub-account fails at once and reports its 1-based row number.
                DynamicObject subAcct = EmptyUtil.isEmpty(entry.getDynamicObject("subacct")) ? null : subAcctMap.get(entry.getDynamicObject("subacct").getPkValue());
                BigDecimal transamt = entry.getBigDecimal("transamt");

                if (null == subAcct) {
                    return Pair.of(Boolean.FALSE, String.format(ResManager.loadKDString("第%s行子账户银行账户不允许为空，请选择。",
                            "AbsTransBillValidator_6", "tmc-fca-business", new Object[0]), i + 1));
                }

                boolean subIsOpenBei = subAcct.getBoolean("issetbankinterface");
                boolean subIsOpenOnline = subAcct.getBoolean("isopenbank");

                String acctNum = subAcct.getString("bankaccountnumber");
                // Counting and the deletion queue apply to every entry, whatever its state. A
                // pending zero-amount entry still fails below, so only discarded or non-initial
                // zero entries are actually removed.
                if (transamt != null && BigDecimal.ZERO.compareTo(transamt) != 0) {
                    Integer count = acctCountMap.get(acctNum);
                    if (count != null) {
                        count++;
                    } else {
                        count = 1;
                    }
                    acctCountMap.put(acctNum, count);
                } else {
                    deleteEntryList.add(entry);
                }
                // Channel and amount rules apply only to entries that are not discarded and are
                // still in the initial pay status; paid or discarded entries skip them.
                if (!FcaTransDetailStatusEnum.DISCARD.getValue().equals(state)
                        && FcaTransPayStatusEnum.INIT.getValue().equals(payStatus)) {

                    if (EmptyUtil.isEmpty(onePaychanel)) {
                        onePaychanel = paychanel;
                    } else {
                        if (!onePaychanel.trim().equals(paychanel.trim())) {
                            payChanelMsg.append(i + 1).append(',');
                        }
                    }

                    // An empty channel returns at once, before any channel mismatch already
                    // recorded is reported.
                    if(EmptyUtil.isEmpty(paychanel)){
                        return Pair.of(Boolean.FALSE, String.format(ResManager.loadKDString("第%s行支付渠道不允许为空，请选择。",
                                "AbsTransBillValidator_8", "tmc-fca-business", new Object[0]), i + 1));
                    }
                    // 明细中划拨金额为0的时候
                    if (transamt.compareTo(BigDecimal.ZERO) == 0) {
                        return Pair.of(Boolean.FALSE, String .format(ResManager.loadKDString("第%1$s行划拨金额不允许为零，请输入。",
                                "AbsTransBillValidator_9", "tmc-fca-business", new Object[0]), i + 1));

                    }
                    // 明细中划拨金额为负数时
                    if (transamt.compareTo(BigDecimal.ZERO) < 0) {

                        return Pair.of(Boolean.FALSE, String .format(ResManager.loadKDString("第%s行划拨金额小于零，请输入。",
                                "AbsTransBillValidator_10", "tmc-fca-business", new Object[0]), i + 1));

                    }


                    // Which account is checked depends on the entity type. The parent account is
                    // checked only for fca_transdownbill and the sub-account only for
                    // fca_transupbill, so other entity types pass this rule.
                    if (FcaTransPayChanEnum.BEI.getValue().equals(paychanel)) {
                        if (!motherIsOpenBei) {
                            if ("fca_transdownbill".equals(transBill.getDataEntityType().getName())) {
                                return Pair.of(Boolean.FALSE, String .format(ResManager.loadKDString("支付渠道为[%s]，但是母账户银行账号未开通银企，不允许操作。",
                                        "AbsTransBillValidator_12", "tmc-fca-business", new Object[0]), FcaTransPayChanEnum.BEI.getName()));
                            }
                        }
                        if (!subIsOpenBei) {
                            if ("fca_transupbill".equals(transBill.getDataEntityType().getName())) {
                                return Pair.of(Boolean.FALSE, String .format(ResManager.loadKDString("支付渠道为[%1$s]，但是子账户银行账号未开通银企，不允许操作。",
                                        "AbsTransBillValidator_15", "tmc-fca-business", new Object[0]), FcaTransPayChanEnum.BEI.getName()));
                            }
                        }
                    }


                    // Applies the same type-dependent rule to the ONLINE channel; the sub-account
                    // message also names the account number.
                    if (FcaTransPayChanEnum.ONLINE.getValue().equals(paychanel)) {
                        if (!motherIsOpenOnline) {

                            if ("fca_transdownbill".equals(transBill.getDataEntityType().getName())) {
                                return Pair.of(Boolean.FALSE, String .format(ResManager.loadKDString("母账户未开通网上银行，“支付渠道”不能选择“%1$s”，请修改。",
                                        "AbsTransBillValidator_29", "tmc-fca-business", new Object[0]), FcaTransPayChanEnum.ONLINE.getName()));
                            }
                        }
                        if (!subIsOpenOnline) {
                            if ("fca_transupbill".equals(transBill.getDataEntityType().getName())) {

                                return Pair.of(Boolean.FALSE, String .format(ResManager.loadKDString("子账户银行账号（%1$s）未开通网上银行，“支付渠道”不能选择“%2$s”，请修改。",
                                        "AbsTransBillValidator_30", "tmc-fca-business", new Object[0]), acctNum, FcaTransPayChanEnum.ONLINE.getName()));
                            }
                        }
                    }
                }
            }
            // Reported after the loop so that every mismatched row appears in one message; the
            // trailing comma is cut, turning "3,5," into "3,5".
            if(payChanelMsg.length() > 0){
                return Pair.of(Boolean.FALSE, String .format(ResManager.loadKDString("第%1$s行的支付渠道与第一行不一致，请修改。",
                        "AbsTransBillValidator_13", "tmc-fca-business", new Object[0]),
                        payChanelMsg.substring(0, payChanelMsg.length() - 1)));
            }

            // Changes the bill itself: the queued entries leave its entry collection, so anything
            // that later saves this bill loses them.
            if (!deleteEntryList.isEmpty()) {
                entries.removeAll(deleteEntryList);
            }

            return Pair.of(Boolean.TRUE,"");
        } else {
            // Reached when the entry collection is null or empty.
            return Pair.of(Boolean.FALSE,ResManager.loadKDString("请填写划拨明细信息。",
                    "AbsTransBillValidator_5", "tmc-fca-business", new Object[0]));

        }

    }


    /**
     * 支付渠道校验
     * @param entity 资金划拨单
     * @param opKey 动作类型
     * @return 是否存在符合支付渠道且需要付款的明细
     */
    public boolean validPayChanel(ExtendedDataEntity entity, String opKey) {
        // Returns true at the first entry that qualifies. Otherwise it adds an error to the entity
        // and returns false, so callers only need to act on the boolean.
        DynamicObject transBill = entity.getDataEntity();
        DynamicObjectCollection entries = transBill.getDynamicObjectCollection("entrys");

        // The BEI commit operations follow the same rule as barpaybei.
        if ("commitbei".equals(opKey) ||  "autocommitbei".equals(opKey)) {
            opKey = "barpaybei";
        }

        for (DynamicObject entry : entries) {
            String paychanel = entry.getString("paychanel");
            String payStatus = entry.getString("paystatus");
            String state = entry.getString("state");
            // Discarded entries and entries already paid successfully never qualify, whatever
            // their channel.
            if (FcaTransDetailStatusEnum.DISCARD.getValue().equals(state)) {
                continue;
            }
            if (FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(payStatus)) {
                continue;
            }

            // barpaybei needs a BEI entry; barpayconfirm needs an ONLINE or COUNTER entry.
            if ("barpaybei".equals(opKey) && FcaTransPayChanEnum.BEI.getValue().equals(paychanel)) {
                return true;
            }
            if ("barpayconfirm".equals(opKey) && (FcaTransPayChanEnum.ONLINE.getValue().equals(paychanel)
                    || FcaTransPayChanEnum.COUNTER.getValue().equals(paychanel))) {
                return true;
            }
        }

        // Any operation key other than barpaybei, including unknown ones, gets the ONLINE/COUNTER
        // message.
        if ("barpaybei".equals(opKey)) {
            addErrorMessage(entity, String.format(ResManager.loadKDString("不存在支付渠道为[%s]并且需要付款的明细。",
                    "AbsTransBillValidator_16", "tmc-fca-business", new Object[0]), FcaTransPayChanEnum.BEI.getName()));
        } else {
            addErrorMessage(entity, String.format(ResManager.loadKDString("不存在支付渠道为[%1$s]或[%2$s]并且需要付款的明细。",
                    "AbsTransBillValidator_17", "tmc-fca-business", new Object[0]), FcaTransPayChanEnum.ONLINE.getName(), FcaTransPayChanEnum.COUNTER.getName()));
        }
        return false;
    }

    /**
     * 丢弃明细
     * @param rows 丢弃的明细
     * @param reason 丢弃的原因
     * @param returnInfo 付款返回信息
     * @param opUser 丢弃的人
     */
    protected void discardEntry(List<DynamicObject> rows, String reason , String returnInfo, DynamicObject opUser) {
        // Each row takes its own current time, stored as a Date and as a yyyyMMdd string. The rows
        // stay in their collection and are only marked as discarded; nothing is saved here.
        for (DynamicObject rowInfo : rows) {
            Date currTime = new Date();
            rowInfo.set("discard_reason", reason);
            rowInfo.set("discard_user", opUser);
            rowInfo.set("discard_time", currTime);
            rowInfo.set("discard_time_str", DateUtils.formatString(currTime, "yyyyMMdd"));
            rowInfo.set("state", FcaTransDetailStatusEnum.DISCARD.getValue());
            rowInfo.set("payreturninfo", returnInfo);
        }
    }

    /**
     * 获取单据上的组织及明细中子账户所属组织列表
     * @param dataEntity 待处理单据列表
     * @return 需要校验的组织列表
     */
    public Set<Long> getAllOrgIds(ExtendedDataEntity[] dataEntity) {
        //需要校验的组织id集合
        Set<Long> orgIdSet = new HashSet<>(8);
        // Gathers the bill company and each entry's subacct_company into one Set, so repeated
        // organisations appear once. The bill company is read without a null check, so every bill
        // passed in must have a company.
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            //拿到单据
            DynamicObject transBill = extendedDataEntity.getDataEntity();
            //拿到单据中组织
            orgIdSet.add(transBill.getDynamicObject("company").getLong("id"));
            //遍历entry
            DynamicObjectCollection entries = transBill.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entries) {
                // 子账户所属组织
                if (EmptyUtil.isNoEmpty(entry) && EmptyUtil.isNoEmpty(entry.getDynamicObject("subacct_company"))) {
                    orgIdSet.add(entry.getDynamicObject("subacct_company").getLong("id"));
                }
            }
        }
        return orgIdSet;
    }


    /**
     * 获取已启用现金管理系统的组织id集合
     * @param orgIds 组织id集合
     * @return 已启用现金管理系统的组织id集合
     */
    public Set<Long> getAllOrgIsInnit(Set<Long> orgIds) {

        // Null or empty input returns an empty set without running a query.
        if (CollectionUtils.isEmpty(orgIds)) {
            return new HashSet<>();
        }

        // 查询启用现金管理系统的组织id
        DynamicObjectCollection coll = QueryServiceHelper.query("cas_cashmgtinit",
                "org ", new QFilter[] { new QFilter("org", "in", orgIds),
                new QFilter("isfinishinit", "=", "1") });

        // Returns the org ids that were found; orgs without a matching record are simply absent,
        // and no rows gives an empty set.
        if (coll != null && !coll.isEmpty()) {
            return coll.stream().map(e -> e.getLong("org")).collect(Collectors.toSet());
        }

        return new HashSet<>();
    }


    /**
     * 基于多个组织id的参数方案集合，查询当前启用后的可用组织id
     * @param orgIds 组织id集合
     * @return key-组织id，value： boolean，false-不可用 / true-可用
     */
    public Map<Long, Boolean> loadBatchAppParameterByOrg(Set<Long> orgIds) {

        Map<Long, Boolean> orgParameterMap =  new HashMap<>(8);;

        if (CollectionUtils.isEmpty(orgIds)) {
            return new HashMap<>(8);
        }
        // Loads the application parameters of all orgs in one batch call; the result is keyed by
        // the org id as a string.
        AppParam param = new AppParam();
        param.setViewType("08");
        param.setAppId("d2bb1733000000ac");
        Map<String, Map<String, Object>> map = SystemParamServiceHelper.loadBatchAppParameterByOrg(param, new ArrayList<>(orgIds));


        // Orgs with no parameter map are left out of the result rather than set to false. The
        // value is true only when cs105 equals "0"; null or any other value gives false.
        for (Long org : orgIds) {
            Map<String, Object> orgParameters = map.get(String.valueOf(org));
            if (Objects.isNull(orgParameters)) {
                continue;
            }
            Object cs105 = orgParameters.get("cs105");
            orgParameterMap.put(org, "0".equals(cs105));
        }

        return orgParameterMap;
    }

    /**
     * 校验下游银行划拨单记录状态
     * @param dataEntity 待校验单据
     * @return Map<Long, List> key:id /  List errMsg
     */
    protected Map<Long, List<String>> validBankBillStatus(ExtendedDataEntity[] dataEntity) {
        // The type of the first entity decides the target for the whole batch, so the array must
        // be non-empty and hold bills of one type. fca_transupbill maps to bei_banktransupbill and
        // any other type maps to bei_banktransdownbill.
        String sourceBillType = dataEntity[0].getDataEntity().getDataEntityType().getName();
        String targetBillType = sourceBillType.equals("fca_transupbill") ? "bei_banktransupbill" : "bei_banktransdownbill";
        Object[] pkIds = Arrays.stream(dataEntity).map(ExtendedDataEntity::getBillPkId).toArray();

        // The query returns one row per bank bill entry. Ascending createtime makes later bank
        // bills overwrite the status recorded for a source entry, unless PAYSUCCESS is already
        // recorded.
        DynamicObjectCollection bankBills = QueryServiceHelper.query(targetBillType, "id, billstatus, sourcebillid, entrys.sourceentryid, entrys.status"
                , new QFilter[] {new QFilter("sourcebillid", "in", pkIds)
                        ,new QFilter("sourcetype", "=", sourceBillType)}, "createtime asc");
        // bankBillStatusSet holds source bills with a saved, submitted or audited bank bill.
        // errorBankBillStatusSet holds source bills whose returned or repaid bank bill has an
        // unfinished entry.
        Set<Long> bankBillStatusSet = new HashSet<>(1);
        Set<Long> errorBankBillStatusSet = new HashSet<>(1);
        Map<Long, String> entryPayStatusMap = new HashMap<>(16);
        Map<Long, List<String>> validResultMap = new HashMap<>(16);
        Map<Long, List<DynamicObject>> entryMap;
        // On save or submit, entry ids and pay statuses are read again from the database in seq
        // order and grouped by bill id. Other operations use the entries already held in memory.
        if ("save".equals(this.getOperateKey()) || "submit".equals(this.getOperateKey())) {
            DynamicObjectCollection entries = QueryServiceHelper.query(sourceBillType
                    , "id, entrys.id, entrys.paystatus"
                    , new QFilter[]{new QFilter("id", "in", pkIds)}, "entrys.seq asc");
            entryMap = entries.stream().collect(Collectors.groupingBy(e -> e.getLong("id")));
        } else {
            entryMap = new HashMap<>(0);
        }

        for (DynamicObject bankBill : bankBills) {
            Long id = bankBill.getLong("sourcebillid");
            String billStatus = bankBill.getString("billstatus");
            Long entryId = bankBill.getLong("entrys.sourceentryid");
            // The bank entry status is converted into this module's pay status values so that it
            // can be compared with the bill's paystatus.
            String status = FcaTransPayStatusEnum.beiBankStatusTransfor(bankBill.getString("entrys.status"));
            if (BillStatusEnum.isAudit(billStatus)
                || BillStatusEnum.isSubmit(billStatus)
                || BillStatusEnum.isSave(billStatus)) {
                // A PAYSUCCESS already recorded stays. For example, if an older bank bill
                // succeeded and a newer one failed, the entry keeps PAYSUCCESS.
                if (!FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(entryPayStatusMap.get(entryId))) {
                    entryPayStatusMap.put(entryId, status);
                }
                bankBillStatusSet.add(id);
                continue;

            }
            // For returned or repaid bank bills, a finished entry (PAYFAIL or PAYSUCCESS) is fine;
            // any other status flags the source bill.
            if (BillStatusEnum.BIT_BACK.getValue().equals(billStatus) || BillStatusEnum.REPAY.getValue().equals(billStatus)) {

                if (!FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(entryPayStatusMap.get(entryId))) {
                    entryPayStatusMap.put(entryId, status);
                }
                if (FcaTransPayStatusEnum.PAYFAIL.getValue().equals(status)
                        || FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(status)) {
                    continue;
                }
                errorBankBillStatusSet.add(id);
            }
        }


        // Each bill gets at most one of three outcomes: the live bank bill message, the unfinished
        // returned bill message, or the per-entry comparison.
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject data = extendedDataEntity.getDataEntity();
            List<DynamicObject> entries;
            if ("save".equals(this.getOperateKey()) || "submit".equals(this.getOperateKey())) {
                entries = entryMap.get(data.getLong("id"));
            } else {
                entries = data.getDynamicObjectCollection("entrys");
            }

            int index = 0;
            if (bankBillStatusSet.contains(data.getLong("id"))) {
                String message = ResManager.loadKDString("存在非“已打回/已失败重付”状态的关联银行划拨单记录，请确认。",
                        "AbsTransBillValidator_0", "tmc-fca-business", new Object[0]);
                // computeIfAbsent creates the list and computeIfPresent appends to it, so several
                // messages for the same key accumulate.
                validResultMap.computeIfAbsent(data.getLong("id"), v -> new ArrayList<>(1));
                validResultMap.computeIfPresent(data.getLong("id"), (k, v) -> {
                    v.add(message);
                    return v;
                });
            } else if (errorBankBillStatusSet.contains(data.getLong("id"))) {

                String message = String.format(ResManager.loadKDString("关联银行划拨单存在非“交易成功/交易失败”的明细记录，请先前往“银企互联>交易处理”进行确认。",
                        "AbsTransBillValidator_7", "tmc-fca-business", new Object[0]), index);
                validResultMap.computeIfAbsent(data.getLong("id"), v -> new ArrayList<>(1));
                validResultMap.computeIfPresent(data.getLong("id"), (k, v) -> {
                    v.add(message);
                    return v;
                });
            } else if (entries != null) {
                    // In save or submit mode the rows are flat query rows, so the key is the bill
                    // id and the fields carry the "entrys." prefix. Otherwise the rows are the
                    // bill's entry objects, read by plain field names and keyed by their own id.
                    for (DynamicObject entry : entries) {
                        Long pkId;
                        String payStatus;
                        String bankPayStatus;
                        if ("save".equals(this.getOperateKey()) || "submit".equals(this.getOperateKey())) {
                            pkId = data.getLong("id");
                            payStatus = entry.getString("entrys.paystatus");
                            bankPayStatus = entryPayStatusMap.get(entry.getLong("entrys.id"));
                        } else {
                            pkId = entry.getLong("id");
                            payStatus = entry.getString("paystatus");
                            bankPayStatus = entryPayStatusMap.get(entry.getLong("id"));
                        }
                        // A bank status that is neither PAYFAIL nor PAYSUCCESS adds one message
                        // and stops checking the rest of this bill's entries.
                        if (bankPayStatus != null && !FcaTransPayStatusEnum.PAYFAIL.getValue().equals(bankPayStatus)
                            && !FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(bankPayStatus)) {
                            String message = String.format(ResManager.loadKDString("关联银行划拨单存在非“交易成功/交易失败”的明细记录，请先前往“银企互联>交易处理”进行确认。",
                                    "AbsTransBillValidator_7", "tmc-fca-business", new Object[0]), index);
                            validResultMap.computeIfAbsent(pkId, v -> new ArrayList<>(1));
                            validResultMap.computeIfPresent(pkId, (k, v) -> {
                                v.add(message);
                                return v;
                            });
                            break;
                        }

                        // Incrementing before the message makes the reported row 1-based, so the
                        // first entry is reported as 1.
                        index++;
                        // A mismatch is reported only when the statuses differ and one side is
                        // PAYSUCCESS. For example, bill PAYSUCCESS against bank PAYFAIL is
                        // reported, while bill INIT against bank PAYFAIL is not.
                        if (bankPayStatus != null && !Objects.equals(payStatus, bankPayStatus)
                            && (FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(payStatus)
                            || FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(bankPayStatus))) {
                            String message = String.format(ResManager.loadKDString("明细第“%1$d”条的付款状态与银行划拨单交易状态不一致，请确认。",
                                    "AbsTransBillValidator_1", "tmc-fca-business", new Object[0]), index);
                            validResultMap.computeIfAbsent(pkId, v -> new ArrayList<>(1));
                            validResultMap.computeIfPresent(pkId, (k, v) -> {
                                v.add(message);
                                return v;
                            });
                        }

                    }
                }
            }


        // Keys that had no problem are absent, so an empty map means everything passed.
        return validResultMap;
    }

    /**
     * Adds each message as a separate error on the entity; a null or empty list adds nothing.
     */
    protected void addErrorMessage(ExtendedDataEntity dataEntity, List<String> messageList){
        if(messageList == null || messageList.isEmpty()) {
            return ;
        }
        for(String message: messageList) {
            addErrorMessage(dataEntity, message);
        }
    }
}
