/*
 * Fills in defaults and derived values on trade bills before they are saved. It sets book dates,
 * sets the header amount to the sum of the entry amounts, and sets match amounts and flags by
 * source type. It also fills each entry's internal account bank. Internal accounts are looked up
 * once for the whole batch: keyed first by "company_useorg", then by bank account id, and each
 * internal account then maps to its bank account. For new pushed bills (source paypassive or
 * recinitiative), fillByWork first fills the bank account, account group and use org from the
 * first entry and records write-back data. After all bills are done, one async global session
 * registers WriteDetailService with everything recorded.
 */
package kd.tmc.fca.business.opservice.transbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.business.service.WriteDetailParam;
import kd.tmc.fca.common.enums.ReceredWayEnum;
import kd.tmc.fca.common.helper.TransBillHelper;

public class TransBillSaveService extends AbstractTmcBizOppService {

    private static final Log LOGGER = LogFactory.getLog(TransBillSaveService.class);

    /**
     * Adds the amount and time fields that process reads and writes, so they are loaded with the
     * bill.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("transamt");
        selector.add("amount");
        selector.add("createtime");
        selector.add("modifytime");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        LOGGER.info("TransBillSaveService begin");
        // 收款工作台回写推单信息
        HashMap<Long, HashMap<String, Object>> recInfo = new HashMap<>(4);

        // 批量查询内部账户
        List<DynamicObject> list = Arrays.stream(dataEntities)
                .map(d -> d.getDynamicObjectCollection("entrys"))
                .flatMap(e -> e.stream()
                        .filter(d -> d.getDynamicObject("inneracctbank") == null
                                && d.getDynamicObject("subacct") != null))
                .collect(Collectors.toList());

        // Outer key is the company id and use org id joined by "_" (see the entry loop); inner key
        // is the bank account id. Both maps stay empty when no entry qualifies, and then every
        // entry is skipped at the containsKey check.
        Map<Object, Map<Object, DynamicObject>> orgInnerAccountMap = new HashMap<>(16);
        Map<Object, DynamicObject> innerAcctMap = new HashMap<>(1);
        if (!list.isEmpty()) {
            // The ids are taken from each entry's subacct before fillByWork runs. An account that
            // fillByWork sets on an entry is matched later only if its id is among these. A
            // duplicate account across entries is queried once, because the ids go into a set.
            Set<Object> bankAccountIds = list.stream().map(r -> r.getDynamicObject("subacct").getPkValue())
                    .collect(Collectors.toSet());
            orgInnerAccountMap = TransBillHelper.getInnerAccount(bankAccountIds);
            // 根据内部账户查询银行账户
            Set<DynamicObject> innerAccounts = new HashSet<>(16);
            // Flattens the internal accounts of all orgs into one set, so their bank accounts are
            // fetched in a single call.
            for (Map<Object, DynamicObject> map : orgInnerAccountMap.values()) {
                map.forEach((k, v) -> innerAccounts.add(v));
            }
            innerAcctMap = TransBillHelper.getBankAcctByInnerAcct(innerAccounts);
        }

        for (DynamicObject data : dataEntities) {

            // 自动交易时，创建时间取修改时间
            if ("true".equals(this.operationVariable.get("byAutoTrans"))) {
                // Only the operation variable byAutoTrans holding the string "true" triggers this;
                // any other value leaves createtime unchanged.
                data.set("createtime", data.get("modifytime"));
            }
            // 交易账单账页日期为空时，默认取交易账单的业务日期
            if (EmptyUtil.isEmpty(data.getDate("transbillbookdate"))) {
                // Done before the entry loop below, although that loop reads transbilldate
                // directly rather than this book date.
                data.set("transbillbookdate", data.getDate("transbilldate"));
            }
            // 交易明细账页日期默认值为：交易账单的业务日期
            DynamicObjectCollection details = data.getDynamicObjectCollection("entrys");
            for (DynamicObject detail : details) {
                if (EmptyUtil.isEmpty(detail.getDate("bookdate"))) {
                    detail.set("bookdate", data.getDate("transbilldate"));
                }
            }
            // 交易账单的交易金额=sum(分录交易金额)
            BigDecimal amount = details.stream().filter(Objects::nonNull).map(o -> o.getBigDecimal("transamt"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            // Null entries are filtered out and the sum starts at zero, so a bill with no entries
            // gets amount 0. Example: entry amounts 100 and 50.25 give 150.25.
            data.set("amount", amount);
            // Must run before the entry loop, because it may replace the first entry's subacct and
            // e_useorg, which the loop reads. A non-null result makes every entry below use that
            // one bank account.
            Long acctSonId = fillByWork(data, recInfo);

            DynamicObjectCollection entryCol = data.getDynamicObjectCollection("entrys");
            // 基础信息
            DynamicObject company = data.getDynamicObject("company");
            DynamicObject currency = data.getDynamicObject("currency");

            // 默认账单未核销
            BigDecimal payAmount = data.getBigDecimal("amount");
            String source = data.getString("sourcetype");
            // 根据来源类型设置核销状态
            boolean isPush = "paypassive".equals(source) || "recinitiative".equals(source);
            if (isPush) {
                data.set("matchamount", payAmount);
                data.set("unmatchamount", BigDecimal.ZERO);
                data.set("matchflag", "1");
            } else {
                // The trim check treats a whitespace-only flag as blank.
                if (data.getString("matchflag") == null || data.getString("matchflag").trim().length() < 1
                        || "0".equals(data.getString("matchflag"))) {
                    data.set("matchamount", BigDecimal.ZERO);
                    data.set("unmatchamount", payAmount);
                    data.set("matchflag", "0");
                }
            }

            for (DynamicObject entry : entryCol) {
                BigDecimal transAmount = entry.getBigDecimal("transamt");
                // 使用组织
                DynamicObject useOrg = entry.getDynamicObject("e_useorg");
                // 根据来源类型设置核销状态
                if (isPush) {
                    // Each entry follows the header's rule, using its own transamt.
                    entry.set("entrymatchamount", transAmount);
                    entry.set("entryunmatchamount", BigDecimal.ZERO);
                    entry.set("entrymatchflag", "1");
                } else {
                    if (entry.getString("entrymatchflag") == null
                            || entry.getString("entrymatchflag").trim().length() < 1
                            || "0".equals(entry.getString("entrymatchflag"))) {
                        entry.set("entrymatchamount", BigDecimal.ZERO);
                        entry.set("entryunmatchamount", transAmount);
                        entry.set("entrymatchflag", "0");
                    }
                }

                // 交易银行账号
                DynamicObject subAccount;
                // With an id from fillByWork, every entry loads that same account from
                // bd_accountbanks (one load per entry) instead of using its own subacct.
                if (acctSonId == null) {
                    subAccount = entry.getDynamicObject("subacct");
                } else {
                    subAccount = BusinessDataServiceHelper.loadSingle(acctSonId, "bd_accountbanks");
                }
                // An entry that already has inneracctbank is never overwritten, and one missing
                // any key value is left as it is.
                if (company == null || currency == null || useOrg == null
                        || subAccount == null || entry.get("inneracctbank") != null) {
                    continue;
                }

                // 交易内部账户
                String key = company.getPkValue().toString().concat("_").concat(useOrg.getPkValue().toString());
                if (!orgInnerAccountMap.containsKey(key)) {
                    continue;
                }
                DynamicObject innerAccount = orgInnerAccountMap.get(key).get(subAccount.getPkValue());
                if (innerAccount != null) {
                    // The internal account's currency field is a multi-value list whose
                    // fbasedataid_id values are currency ids. The bill currency must be among
                    // them, or no internal account is set.
                    DynamicObjectCollection currencies = innerAccount.getDynamicObjectCollection("currency");
                    List<Object> currencyIdList = currencies.stream().map(c -> c.get("fbasedataid_id"))
                            .collect(Collectors.toList());
                    if (!currencyIdList.contains(currency.getPkValue())) {
                        innerAccount = null;
                    }
                }
                if (innerAccount != null && innerAcctMap != null) {
                    // Stores the bank account mapped to this internal account; the map may have no
                    // value for it, and then null is stored.
                    entry.set("inneracctbank", innerAcctMap.get(innerAccount.getPkValue()));
                }

            }
        }

        // Only new pushed bills with entries add to recInfo, so other saves register nothing.
        if (recInfo.size() > 0) {
            List<String> ids = new ArrayList<>(recInfo.size());
            for (Map.Entry<Long, HashMap<String, Object>> entry : recInfo.entrySet()) {
                // The source bill ids, as strings, become the session's business info.
                ids.add(String.valueOf(entry.getKey()));
            }
            WriteDetailParam param = new WriteDetailParam();
            // 收款工作台回写推单信息
            param.setRecInfo(recInfo);
            // One global session on the "tmc" route covers the whole batch. It is marked async,
            // and WriteDetailService is registered with all recorded push data.
            ECGlobalSession.begin("WRITE_DETAIL_FCA", DBRoute.of("tmc"), true);
            ECGlobalSession.setAsync(true);
            ECGlobalSession.setBusinessType("workbench");
            ECGlobalSession.setBusinessInfo(ids);
            ECGlobalSession.register("tmc", "fca", "WriteDetailService", param, null, "");
        }

        LOGGER.info("TransBillSaveService end");
    }

    /**
     * 新建的推单：填充交易银行账号、账户组和使用组织，并记录回写工作台的数据，返回交易银行账号id
     *
     */
    private Long fillByWork(DynamicObject data, HashMap<Long, HashMap<String, Object>> recInfo) {
        // Same push test as in process, repeated here so the method stands alone.
        String source = data.getString("sourcetype");
        boolean isPush = "paypassive".equals(source) || "recinitiative".equals(source);
        // Stays null unless this is a new pushed bill with entries and its first entry has a
        // subacct, or the manual data supplies a nonzero sonacct.
        Long sonAccId = null;
        // 是创建并新的，如果是更新的交易单据，则不需要重新填充逻辑，保留现在的值
        boolean isFromDB = data.getDataEntityState().getFromDatabase();
        // 推单进行填充、如果是修改的推单单据，不需要重新填写，保持原始的
        if (isPush && !isFromDB) {
            // With no entries nothing is filled or recorded, and null is returned.
            if (!data.getDynamicObjectCollection("entrys").isEmpty()) {
                // 获取工作台回写数据
                String ruleWay = "";
                String ruleName = "";

                // The direction is "rec" only for entity fca_transupbill and "pay" for every other
                // entity; it is sent in the write-back as "way".
                String entityName = data.getDataEntityType().getName();
                String type = "pay";
                if (StringUtils.equals(entityName, "fca_transupbill")) {
                    type = "rec";
                }
                // 填充账户信息
                DynamicObject currency = data.getDynamicObject("currency");
                // 默认取第一条交易明细
                DynamicObject detail = data.getDynamicObjectCollection("entrys").get(0);
                // Only the first entry is filled; other entries keep their own values.
                if (detail.getDynamicObject("subacct") != null) {
                    sonAccId = detail.getDynamicObject("subacct").getLong("id");
                }
                // 获取币种过滤条件
                QFilter currencyQFilter = null;
                // Without a currency this filter stays null and is passed as-is in the group
                // lookups below.
                if (currency != null) {
                    currencyQFilter = new QFilter("currency", "=", currency.getPkValue());
                }
                Long group = null;
                // 手工处理
                if (getOperationVariable().containsKey("returnDataByOpHand")) {
                    // Manual path: returnDataByOpHand is a JSON object whose e_remark, sonacct and
                    // group values override the entry's data.
                    ruleWay = ReceredWayEnum.HAND.getValue();
                    String returnDataByOpHand = (String) getOperationVariable().get("returnDataByOpHand");

                    // 处理入参
                    HashMap<String, Object> map = (HashMap<String, Object>) SerializationUtils.fromJsonString(returnDataByOpHand, Map.class);
                    // The remark is copied only when present and not empty.
                    if (map.containsKey("e_remark") && EmptyUtil.isNoEmpty(map.get("e_remark"))) {
                        detail.set("remark", map.get("e_remark"));
                    }
                    if (map.containsKey("sonacct")) {
                        Long id = (Long) map.get("sonacct");
                        // A missing or zero sonacct keeps the first entry's own account id.
                        if (!(id == null || id == 0L)) {
                            sonAccId = id;
                        }
                    }
                    //填充交易银行账号
                    DynamicObject sonAcct = BusinessDataServiceHelper.loadSingle(sonAccId, "bd_accountbanks");
                    // The loaded account replaces the entry's subacct, and that account's company
                    // is copied to subacct_company.
                    detail.set("subacct", sonAcct);
                    if (sonAcct != null) {
                        detail.set("subacct_company", sonAcct.getDynamicObject("company"));
                    }
                    if (map.containsKey("group")) {
                        // An explicit group id is loaded directly. acctgrpid is set even when the
                        // lookup finds nothing.
                        group = (Long) map.get("group");
                        // 根据账户组id填充账户组
                        DynamicObject acctGroup = BusinessDataServiceHelper.loadSingle("fca_acctgroup",
                                "id, entrys.bankacct, entrys.e_useorg", new QFilter[]{new QFilter("id", "=", group)});
                        data.set("acctgrpid", acctGroup);
                    }
                    // 没有传过来账户组
                    if (group == null) {
                        // 根据银行账号、币种，获取账户组
                        DynamicObject acctGroup = BusinessDataServiceHelper.loadSingle("fca_acctgroup",
                                "id, entrys.bankacct, entrys.e_useorg",
                                new QFilter[]{new QFilter("entrys.bankacct", "=", sonAccId), currencyQFilter});
                        // Without a group id, the group is found by bank account and currency and
                        // set even when none is found. The rule path below sets it only when one
                        // is found, keeping the existing value otherwise.
                        data.set("acctgrpid", acctGroup);
                    }
                } else {
                    // 填充交易银行账号
                    DynamicObject sonAcct = BusinessDataServiceHelper.loadSingle(sonAccId, "bd_accountbanks");
                    detail.set("subacct", sonAcct);
                    if (sonAcct != null) {
                        detail.set("subacct_company", sonAcct.getDynamicObject("company"));
                    }
                    // 根据银行账号、币种，获取账户组
                    DynamicObject acctGroup = BusinessDataServiceHelper.loadSingle("fca_acctgroup",
                            "id, entrys.bankacct, entrys.e_useorg",
                            new QFilter[]{new QFilter("entrys.bankacct", "=", sonAccId), currencyQFilter});
                    if (acctGroup != null) {
                        data.set("acctgrpid", acctGroup);
                    }
                    // The rule path records the RULE way and the rule name stored on the entry.
                    ruleWay = ReceredWayEnum.RULE.getValue();
                    ruleName = detail.getString("e_rule_name");
                }
                // 填充使用组织
                DynamicObject accountGroup = data.getDynamicObject("acctgrpid");
                DynamicObject account = detail.getDynamicObject("subacct");
                // Collects the distinct use orgs of the group rows whose bankacct is this entry's
                // account. Exactly one is set; zero or several clear e_useorg. Example: two rows
                // for the account, both org A, give A; rows for orgs A and B give null.
                if (accountGroup != null && account != null) {
                    List<DynamicObject> useOrgList = accountGroup.getDynamicObjectCollection("entrys").stream()
                            .filter(a -> a.get("e_useorg") != null && Objects.equals(account.getPkValue(),
                                    a.getDynamicObject("bankacct").getPkValue()))
                            .map(a -> a.getDynamicObject("e_useorg"))
                            .distinct()
                            .collect(Collectors.toList());
                    if (useOrgList.size() == 1) {
                        detail.set("e_useorg", useOrgList.get(0));
                    } else {
                        detail.set("e_useorg", null);
                    }
                }
                // 构造回写工作台的参数
                writeInfoBeiRecInfoBei(ruleWay, ruleName, data, detail, type, recInfo);
            }
        }
        // process uses this id as every entry's bank account.
        return sonAccId;
    }

    /**
     * 构造回写给工作台推单数据
     */
    private void writeInfoBeiRecInfoBei(String ruleWay, String ruleName, DynamicObject bill, DynamicObject detail,
                                        String type, HashMap<Long, HashMap<String, Object>> recInfo) {

        // 创建id
        if (0 == detail.getLong("id")) {
            // An id of 0 means the entry is not yet saved. An id is generated here so the entry id
            // in the write-back matches the id that will be saved. recInfo is keyed by
            // sourcebillid, so a later bill with the same source replaces an earlier one, and
            // amttype is always sent empty.
            detail.set("id", DB.genLongId("t_fca_transdownbill_entry"));
        }

        // 构造数据
        HashMap<String, Object> map = new HashMap<>(8);
        // 单据类型
        map.put("recedbilltype", bill.getDataEntityType().getName());
        // 单据编号
        map.put("recedbillnumber", bill.getString("billno"));
        // 单据ID
        map.put("recedbillid", bill.getLong("id"));
        // 分录明细ID
        map.put("recedbillentryid", detail.getLong("id"));
        // 金额类型
        map.put("amttype", "");
        // 规则核销还是手工核销
        map.put("ruleWay", ruleWay);
        // 规则名称
        map.put("ruleName", ruleName);
        //收支方向
        map.put("way", type);
        // 以来源单据id为键
        recInfo.put(bill.getLong("sourcebillid"), map);
    }
}
