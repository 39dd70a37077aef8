/*
 * Runs one automatic transfer plan. It finds the enabled account groups whose entries point at the
 * plan, builds transfer bills from them, saves each bill and, in pay mode, commits it, then
 * records every entry's outcome in one fca_autotranslog record. processOnAutoTrans drives the
 * flow: getBankInfos fills bankAndBeBankMap, transfAcctGroups keeps the allowed entries, and
 * genTransUpInfo or genTransDownInfo build one bill per group and per inner-account split, which
 * doSaveAndCommitBei persists. Log entries are added to the shared log object as each entry is
 * judged, and saveLog totals them, so getBankInfos must run before any bill is built and saveLog
 * must run last.
 */
package kd.tmc.fca.business.opservice.transbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.VoucherHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.common.enums.ExecstatusEnum;
import kd.tmc.fca.common.enums.FcaDownWayEnum;
import kd.tmc.fca.common.enums.FcaOperNameEnum;
import kd.tmc.fca.common.enums.FcaTransDetailStatusEnum;
import kd.tmc.fca.common.enums.FcaTransPayChanEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;
import kd.tmc.fca.common.enums.FcaTransSourceTypeEnum;
import kd.tmc.fca.common.enums.FcaTransTypeEnum;
import kd.tmc.fca.common.helper.AcctGroupRelInnerAcctHelper;
import kd.tmc.fca.common.helper.AmtCalcHelper;
import kd.tmc.fca.common.model.FpmReportResultBean;
import kd.tmc.fca.common.resource.FcaBizResource;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 自动划拨执行服务;
 * 按自动划拨方案为启用的母子组生成上划单或下拨单，并记录自动执行日志。
 */
public class TransBillAutoService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(TransBillAutoService.class);

    /**
     * Maps a bd_finorginfo id to a query row holding beBankId, countryid, bebank.provincetxt and
     * bebank.citytxt. getBankInfos fills it before bills are built, and genTransMain and
     * fillBeBankInfo read from it. A missing key leaves the country, province and city fields of
     * the bill or line unset.
     */
    private final Map<Object, DynamicObject> bankAndBeBankMap = new HashMap<>(10);

    /**
     * Adds the plan fields that processOnAutoTrans and the bill builders read later: opername
     * picks pay mode, type picks up or down, and number, comment, executor and isskipweekend go
     * into the log and the bills. Without them those reads would find no loaded value.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("opername");
        selector.add("number");
        selector.add("type");
        selector.add("name");
        selector.add("comment");
        selector.add("executor");
        selector.add("isskipweekend");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        // 逻辑在 afterProcess 中执行
    }

    /**
     * Only the first entity in the array is processed, so one call runs one plan. Any further
     * plans passed in are ignored.
     */
    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        processOnAutoTrans(dataEntities[0]);
    }

    /**
     * Builds the log header first, so that both the early return for no groups and the exception
     * path can still save a record. Control then runs group by group, and each group may yield up
     * to two bills.
     */
    private void processOnAutoTrans(DynamicObject autoTrans) {
        logger.info("processOnAutoTrans begin");
        // Pay mode is on only when the plan's opername equals DOSUBMITBEI. In that mode bills are
        // created already audited and are then committed through autocommitbei.
        boolean isPay = FcaOperNameEnum.DOSUBMITBEI.getValue().equals(autoTrans.getString("opername"));

        boolean isUpFlag = FcaTransTypeEnum.TRANSUP.getValue().equals(autoTrans.getString("type"));
        // The string doubles as the entry field name in the query filter below, so
        // entrys.autotransup or entrys.autotransdown is matched against the plan id.
        String type = isUpFlag ? "autotransup" : "autotransdown";

        // 自动执行日志;
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("fca_autotranslog");
        log.set("autotrans", autoTrans.getString("number"));
        log.set("opername", autoTrans.getString("opername"));
        log.set("excetime", new Date());
        // The status starts as SUCCESS. saveLog switches it to FAIL as soon as any log entry has
        // failed.
        log.set("execstatus", ExecstatusEnum.SUCCESS.getValue());
        log.set("execdetl", "");
        log.set("type", autoTrans.getString("type"));
        try {
            // Loads only enabled groups that have at least one entry pointing at this plan,
            // ordered by number. A matched group can still hold entries tied to other plans, so
            // transfAcctGroups filters per entry again.
            DynamicObject[] acctGroups = TmcDataServiceHelper.load("fca_acctgroup",
                    "id, number, company, accountbank, currency, entrys.bankacct," +
                            " entrys.e_useorg, entrys.transtrategy," +
                            " entrys.transtrategy.istransup," +
                            " entrys.autotransup, entrys.autotransdown, entrys.inneracct," +
                            " isdefault",
                    new QFilter[]{
                            new QFilter("entrys." + type, "=", autoTrans.getPkValue()),
                            new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())
                    },
                    "number");
            // No matching group: a log with zero successes and zero failures is saved right away.
            // Nothing else runs, and no bank data is loaded.
            if (EmptyUtil.isEmpty(acctGroups)) {
                String typeName = isUpFlag ?
                        FcaBizResource.getAutoUp() : FcaBizResource.getAutoDown();
                log.set("execdetl", new LocaleString(new FcaBizResource().getAutoLogMain(0, 0, typeName)));
                TmcOperateServiceHelper.execOperate("save", "fca_autotranslog", new DynamicObject[]{log}, OperateOption.create());
                return;
            }
            // Must run before transfAcctGroups and the bill builders, because genTransMain and
            // fillBeBankInfo look up bank location data only from the cache it fills.
            getBankInfos(acctGroups);
            // key为母子组id, value为母子组及其参与执行的分录pair;
            Map<String, Pair<DynamicObject, List<DynamicObject>>> acctGroupMap =
                    transfAcctGroups(acctGroups, log, isUpFlag, (Long) autoTrans.getPkValue());
            // Every loaded group has a map value, even if all of its entries were rejected. An
            // empty entry list gives two empty halves, so no bill is built for it.
            for (Pair<DynamicObject, List<DynamicObject>> pair : acctGroupMap.values()) {
                // 按是否关联内部账户拆分分录，分别生成单据;
                Pair<List<DynamicObject>, List<DynamicObject>> innerPair = splitInnerEntry(pair.getRight());
                // Entries with an inner account and entries without one never share a bill. A
                // group whose entries fall on both sides produces two separate bills, each with
                // its own generated id.
                if (isUpFlag) {
                    if (!innerPair.getLeft().isEmpty()) {
                        genTransUpInfo(pair.getLeft(), innerPair.getLeft(), isPay, log, autoTrans);
                    }
                    if (!innerPair.getRight().isEmpty()) {
                        genTransUpInfo(pair.getLeft(), innerPair.getRight(), isPay, log, autoTrans);
                    }
                } else {
                    if (!innerPair.getLeft().isEmpty()) {
                        genTransDownInfo(pair.getLeft(), innerPair.getLeft(), isPay, log, autoTrans);
                    }
                    if (!innerPair.getRight().isEmpty()) {
                        genTransDownInfo(pair.getLeft(), innerPair.getRight(), isPay, log, autoTrans);
                    }
                }
            }
            // The normal path saves the log once, after all groups are done, so the summary counts
            // cover every bill of the run.
            saveLog(log, isUpFlag);
        } catch (Exception e) {
            logger.error("processOnAutoTrans exception:", e);
            saveLog(log, isUpFlag);
        }
    }

    /**
     * Collects the bank id behind the master account and behind every sub-account in every loaded
     * group, so a single query covers all of them. This includes entries that transfAcctGroups
     * later rejects.
     */
    private void getBankInfos(DynamicObject[] acctGroups) {
        // 收集所有银行ID;
        Set<Object> bankIdSet = new HashSet<>(10);
        for (DynamicObject acctGroup : acctGroups) {
            bankIdSet.add(acctGroup.getDynamicObject("accountbank").getDynamicObject("bank").getPkValue());
            DynamicObjectCollection entries = acctGroup.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entries) {
                bankIdSet.add(entry.getDynamicObject("bankacct").getDynamicObject("bank").getPkValue());
            }
        }
        // A set with ids always leads to a query. Each result row is stored under its own id, so a
        // bank that appears in many groups is fetched once.
        if (!bankIdSet.isEmpty()) {
            // 查询银行对应的国家、省、市信息;
            DynamicObjectCollection banks = QueryServiceHelper.query("bd_finorginfo",
                    "id," +
                            "bebank.id beBankId," +
                            "bebank.country.id countryid," +
                            "bebank.provincetxt," +
                            "bebank.citytxt",
                    new QFilter[]{new QFilter("id", "in", bankIdSet)});
            for (DynamicObject bank : banks) {
                this.bankAndBeBankMap.put(bank.get("id"), bank);
            }
        }
    }

    /**
     * Walks every log entry: entries whose status equals SUCCESS count as successes and all others
     * as failures. For example, three bills lines created and one strategy missing give counts 3
     * and 1, the header becomes FAIL, and the summary text is built from 3, 1 and the up or down
     * label.
     */
    private void saveLog(DynamicObject log, boolean isUpFlag) {
        int succCount = 0;
        int failCount = 0;
        DynamicObjectCollection logEntrys = log.getDynamicObjectCollection("entry");
        for (DynamicObject logEntry : logEntrys) {
            if (ExecstatusEnum.SUCCESS.getValue().equals(logEntry.getString("status"))) {
                succCount++;
            } else {
                failCount++;
            }
            String msg = logEntry.getString("detail");
            // Details are cut to 255 characters. doSaveAndCommitBeiLog formats a message around an
            // already cut text, which can push it back past that length, so the cut is repeated
            // here.
            if (EmptyUtil.isNoEmpty(msg) && msg.length() > 255) {
                logEntry.set("detail", msg.substring(0, 255));
            }
        }

        String typeName = isUpFlag ?
                FcaBizResource.getAutoUp() : FcaBizResource.getAutoDown();
        if (failCount > 0) {
            log.set("execstatus", ExecstatusEnum.FAIL.getValue());
        }
        log.set("execdetl", new LocaleString(new FcaBizResource().getAutoLogMain(succCount, failCount, typeName)));
        TmcOperateServiceHelper.execOperate("save", "fca_autotranslog", new DynamicObject[]{log}, OperateOption.create());
    }

    /**
     * @param acctGroups 负责查询出的账户组对象集合;
     * @param log        自动执行日志
     * @param isUpFlag   上拨？下拨
     * @param autoTransId 自动划拨方案id
     * @return 母子组id:<母子组, 允许执行的分录>
     * @Description 将母子组分录重新整理 子账户唯一分录 id:<母子组, 允许执行的分录>
     */
    private Map<String, Pair<DynamicObject, List<DynamicObject>>> transfAcctGroups(DynamicObject[] acctGroups,
                 DynamicObject log, boolean isUpFlag, Long autoTransId) {

        // acctGroupEntryMap is the result, keyed by group id as a string. The two maps record, for
        // each sub-account id, which groups reference it through this plan, kept apart by whether
        // the group is a default group.
        Map<String, Pair<DynamicObject, List<DynamicObject>>> acctGroupEntryMap = new HashMap<>(16);
        Map<Object, List<Object>> sonAccountIdMap = new HashMap<>(16);
        Map<Object, List<Object>> sonAccountIdDefaultMap = new HashMap<>(16);
        for (DynamicObject acctGroup : acctGroups) {
            // The first pass only gathers references. Every entry bound to this plan adds its
            // group id once, so two entries for the same sub-account inside one group list that
            // group twice.
            boolean isDefault = acctGroup.getBoolean("isdefault");
            DynamicObjectCollection entries = acctGroup.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entries) {
                DynamicObject autoTransfer = isUpFlag ? entry.getDynamicObject("autotransup") : entry.getDynamicObject("autotransdown");
                if (EmptyUtil.isEmpty(autoTransfer)) {
                    continue;
                }
                // The group query already matched the plan, but a single group may hold entries
                // for several plans. Entries bound to a different plan are skipped in both passes.
                if (((Long) autoTransfer.getPkValue()).compareTo(autoTransId) != 0) {
                    continue;
                }
                // 子账户.
                DynamicObject sonAccount = entry.getDynamicObject("bankacct");
                if (isDefault) {
                    sonAccountIdDefaultMap.computeIfAbsent(sonAccount.getPkValue(), k -> new ArrayList<>());
                    sonAccountIdDefaultMap.computeIfPresent(sonAccount.getPkValue(),
                            (k, v) -> { v.add(acctGroup.getPkValue()); return v; });
                } else {
                    sonAccountIdMap.computeIfAbsent(sonAccount.getPkValue(), k -> new ArrayList<>());
                    sonAccountIdMap.computeIfPresent(sonAccount.getPkValue(),
                            (k, v) -> { v.add(acctGroup.getPkValue()); return v; });
                }
            }
        }
        // 转换;
        for (DynamicObject acctGroup : acctGroups) {
            // In the second pass each entry bound to the plan is accepted or logged as failed by
            // the rules below. Every group gets a map entry, even when none of its entries
            // survive.
            String key = acctGroup.getPkValue().toString();
            Pair<DynamicObject, List<DynamicObject>> pair = acctGroupEntryMap.get(key);
            List<DynamicObject> acctGroupEntry;
            if (pair == null) {
                acctGroupEntry = new ArrayList<>();
                acctGroupEntryMap.put(key, Pair.of(acctGroup, acctGroupEntry));
            } else {
                acctGroupEntry = pair.getRight();
            }
            // Called on every group before its entries are walked. The inneracct values that
            // splitInnerEntry, createLogEntry and the bill lines read later come from these same
            // entry objects.
            AcctGroupRelInnerAcctHelper.fillInnerAccounts(acctGroup);
            DynamicObjectCollection entries = acctGroup.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entries) {
                DynamicObject autotrans = isUpFlag ? entry.getDynamicObject("autotransup") : entry.getDynamicObject("autotransdown");
                if (EmptyUtil.isEmpty(autotrans)) {
                    continue;
                }
                if (((Long) autotrans.getPkValue()).compareTo(autoTransId) != 0) {
                    continue;
                }
                DynamicObject sonAccount = entry.getDynamicObject("bankacct");
                // A sub-account in any default group is accepted only in the one default group
                // that is its sole holder. Example: account A in default G1 and in non-default G2
                // gives the maps {A:[G1]} and {A:[G2]}, so G1's entry is kept and G2's entry is
                // logged as failed. G2's list is never checked for A.
                if (sonAccountIdDefaultMap.containsKey(sonAccount.getPkValue())) {
                    if (sonAccountIdDefaultMap.get(sonAccount.getPkValue()).size() > 1
                            || !sonAccountIdDefaultMap.get(sonAccount.getPkValue()).contains(acctGroup.getPkValue())) {
                        createLogEntry(log, acctGroup, entry,
                                ResManager.loadKDString("子账户关联多个母子组且非唯一默认。",
                                        "TransBillAutoService_0", "tmc-fca-business", new Object[0]), null);
                        continue;
                    }
                } else {
                    // Without a default holder, the entry passes when its sub-account is listed
                    // only for this group. Example: B in non-default groups G3 and G4 gives [G3,
                    // G4], a size of 2, so both entries fail. A group listing the same account
                    // twice fails in the same way.
                    if (sonAccountIdMap.containsKey(sonAccount.getPkValue()) && (sonAccountIdMap.get(sonAccount.getPkValue()).size() > 1
                        || !sonAccountIdMap.get(sonAccount.getPkValue()).contains(acctGroup.getPkValue()))) {
                        createLogEntry(log, acctGroup, entry,
                                ResManager.loadKDString("子账户关联多个母子组且非唯一默认。",
                                        "TransBillAutoService_0", "tmc-fca-business", new Object[0]), null);
                        continue;
                    }
                }
                DynamicObject transtrategy = entry.getDynamicObject("transtrategy");
                if (!EmptyUtil.isEmpty(transtrategy)) {
                    // The group query loaded only the strategy id and istransup. The full strategy
                    // is loaded and stored back on the entry, because the bill builders read
                    // enable, upway, downway, subject, name and number from it.
                    transtrategy = TmcDataServiceHelper.loadSingle(transtrategy.getPkValue(), "fca_transtrategy");
                    entry.set("transtrategy", transtrategy);
                }
                // Only entries that passed the checks are added. Failed entries already hold a
                // FAIL log entry, so saveLog counts them.
                acctGroupEntry.add(entry);
            }
        }
        return acctGroupEntryMap;
    }

    /**
     * Creates an unsaved bill header for a group. Its id is set at once, so log entries can point
     * at the bill before it is saved, and doSaveAndCommitBeiLog later finds its log entries by
     * that id.
     */
    private DynamicObject genTransMain(DynamicObject acctGroup, String entityName, boolean isPay, DynamicObject autoTrans) {
        DynamicObject form = BusinessDataServiceHelper.newDynamicObject(entityName);
        // 直接指定id, 后续日志关联信息用;
        Long pkId = DB.genGlobalLongId();
        form.set("id", pkId);
        // In pay mode the bill starts in audited state with the plan executor as auditor, which
        // the later autocommitbei step works on. Otherwise it is left in saved state.
        if (isPay) {
            form.set("billstatus", BillStatusEnum.AUDIT.getValue());
            form.set("auditor", autoTrans.getDynamicObject("executor"));
        } else {
            form.set("billstatus", BillStatusEnum.SAVE.getValue());
        }
        Object bankId = acctGroup.getDynamicObject("accountbank").getDynamicObject("bank").getPkValue();
        form.set("company", acctGroup.getDynamicObject("company"));
        form.set("accountbank", acctGroup.getDynamicObject("accountbank"));
        // bank holds the raw id of the master account's bank. The same id is the key into
        // bankAndBeBankMap below.
        form.set("bank", bankId);
        form.set("currency", acctGroup.getDynamicObject("currency"));
        // Amount and count start at zero. The bill builders add each accepted line's amount and
        // raise the count by one. The success amount and count fields are not changed by this
        // class.
        form.set("amount", BigDecimal.ZERO);
        form.set("transcount", 0);
        form.set("transsucamt", BigDecimal.ZERO);
        form.set("transsuccount", 0);
        form.set("sourcetype", FcaTransSourceTypeEnum.AUTOTRAN.getValue());
        form.set("acctgrpid", acctGroup);
        form.set("description", autoTrans.getString("comment"));
        form.set("creator", autoTrans.getDynamicObject("executor"));
        // One timestamp serves as both bill date and business date. genTransDownInfo reads
        // transbilldate back when it calculates amounts.
        Date date = new Date();
        form.set("transbilldate", date);
        form.set("bizdate", date);
        DynamicObject bankInfo = this.bankAndBeBankMap.get(bankId);
        if (bankInfo != null) {
            form.set("country", bankInfo.getLong("countryid"));
            form.set("province", bankInfo.getString("bebank.provincetxt"));
            form.set("city", bankInfo.getString("bebank.citytxt"));
        }
        // 默认付款标识;
        DynamicObject paymentIdentify = BusinessDataServiceHelper.loadSingleFromCache("cas_paymentidentify",
                new QFilter[]{new QFilter("type", "=", "0"), new QFilter("isdefault", "=", "1"), new QFilter("enable", "=", "1")});
        // The default payment identify comes from the cached query with type "0", isdefault "1"
        // and enable "1". If none matches, the value set is whatever the lookup returns.
        form.set("payflag", paymentIdentify);
        return form;
    }

    /**
     * Copies the location of the sub-account's bank onto the line, looked up in the same cache
     * that genTransMain uses. A bank not in the cache leaves the three entry fields unset.
     */
    private void fillBeBankInfo(DynamicObject subAcct, DynamicObject line) {
        DynamicObject bankInfo = this.bankAndBeBankMap.get(subAcct.getDynamicObject("bank").getPkValue());
        if (bankInfo != null) {
            line.set("entrycountry", bankInfo.get("countryid"));
            line.set("entryprovince", bankInfo.get("bebank.provincetxt"));
            line.set("entrycity", bankInfo.get("bebank.citytxt"));
        }
    }

    /**
     * Appends one log entry for a group entry and returns it. It is always created as FAIL, so
     * callers that record a success must switch the status themselves. transWay is null when the
     * entry has no strategy.
     */
    private DynamicObject createLogEntry(DynamicObject log, DynamicObject acctGroup,
                                                DynamicObject acctGroupEntry, String msg, String transWay) {
        DynamicObjectCollection entries = log.getDynamicObjectCollection("entry");
        DynamicObject entry = entries.addNew();
        entry.set("acctgroup", acctGroup.getPkValue());
        entry.set("currency", acctGroup.getDynamicObject("currency").getPkValue());
        entry.set("pbankacct", acctGroup.getDynamicObject("accountbank").getPkValue());
        entry.set("sbankacct", acctGroupEntry.getDynamicObject("bankacct").getPkValue());
        entry.set("inneracct", acctGroupEntry.get("inneracct"));
        entry.set("transtrategy", acctGroupEntry.getDynamicObject("transtrategy"));
        entry.set("status", ExecstatusEnum.FAIL.getValue());
        // The same 255-character limit that saveLog enforces is applied here. An empty or null
        // message is stored as it is.
        if (!EmptyUtil.isEmpty(msg) && msg.length() > 255) {
            msg = msg.substring(0, 255);
        }
        entry.set("detail", msg);
        entry.set("e_useorg", acctGroupEntry.getDynamicObject("e_useorg"));
        entry.set("transway", transWay);
        return entry;
    }

    /**
     * Builds one downward bill from the given entries, which all either have an inner account or
     * all lack one. Each entry either becomes a bill line with a SUCCESS log entry or gets exactly
     * one FAIL log entry, apart from the silent duplicate skip below. The bill is saved only if at
     * least one line was added.
     */
    private void genTransDownInfo(DynamicObject acctGroup,
                                  List<DynamicObject> entries,
                                  boolean isPay,
                                  DynamicObject log,
                                  DynamicObject autoTrans) {
        String entityName = "fca_transdownbill";
        DynamicObject currency = acctGroup.getDynamicObject("currency");
        DynamicObject accountBank = acctGroup.getDynamicObject("accountbank");
        DynamicObject company = acctGroup.getDynamicObject("company");

        // 母账户是否开启贝壳;
        boolean masterIsOpenBei = accountBank.getBoolean("issetbankinterface");
        boolean masterIsOpenOnline = accountBank.getBoolean("isopenbank");
        // 默认柜台;
        String payChanel;
        // The pay channel is chosen once for the whole bill from the master account:
        // issetbankinterface first, then isopenbank, else counter. Every line gets the same value.
        if (masterIsOpenBei) {
            payChanel = FcaTransPayChanEnum.BEI.getValue();
        } else if (masterIsOpenOnline) {
            payChanel = FcaTransPayChanEnum.ONLINE.getValue();
        } else {
            payChanel = FcaTransPayChanEnum.COUNTER.getValue();
        }

        // 生成单据头;
        DynamicObject down = genTransMain(acctGroup, entityName, isPay, autoTrans);
        DynamicObjectCollection lineDown = down.getDynamicObjectCollection("entrys");

        // Holds the bill id mapped to the log entries of its lines. Only one key is ever used per
        // call, because the method builds a single bill.
        Map<Long, List<DynamicObject>> logEntryMap = new HashMap<>();

        // Maps a strategy id to the use-org ids already handled by plan-driven downward transfer
        // in this bill.
        Map<Object, List<Object>> useOrgIdMap = new HashMap<>(entries.size());
        // The calendar is checked once per bill, using the group's company, and only when the plan
        // asks for it. isSkip has three states: TRUE skips every entry, null means no calendar was
        // found, and FALSE lets entries continue.
        boolean isSkipWeekend = autoTrans.getBoolean("isskipweekend");
        Boolean isSkip = Boolean.FALSE;
        if (isSkipWeekend) {
            isSkip = isSkipWeekend(company.getLong("id"));
        }
        // Checks run in this order and stop at the first failure: strategy present, strategy
        // enabled, working day, then in pay mode the master account's issetbankinterface flag.
        // Entries without a strategy are logged with a null transfer way.
        for (DynamicObject entry : entries) {
            DynamicObject strategy = entry.getDynamicObject("transtrategy");
            if (strategy == null) {
                createLogEntry(log, acctGroup, entry, FcaBizResource.getAutoNoStrategy(), null);
                continue;
            }
            if (!strategy.getBoolean("enable")) {
                createLogEntry(log, acctGroup, entry, FcaBizResource.getAutoEnableStrategy(), strategy.getString("downway"));
                continue;
            }
            String transWay = strategy.getString("downway");
            if (isSkipWeekend) {
                if (isSkip == Boolean.TRUE) {
                    String message = ResManager.loadKDString("执行日期为节假日或休息日。",
                            "TransBillAutoService_4", "tmc-fca-business", new Object[0]);
                    createLogEntry(log, acctGroup, entry, message, transWay);
                    continue;
                } else if (isSkip == null) {
                    String message = ResManager.loadKDString("母账户资金组织工作日历不存在，请检查工作日历设置。",
                            "TransBillAutoService_5", "tmc-fca-business", new Object[0]);
                    createLogEntry(log, acctGroup, entry, message, transWay);
                    continue;
                }
            }
            // Pay mode needs issetbankinterface on the master account, since the bill will be
            // committed. Without it each entry fails, even though the pay channel could have been
            // online or counter.
            if (isPay && !masterIsOpenBei) {
                createLogEntry(log, acctGroup, entry, FcaBizResource.getAutoNoBeiDown(), transWay);
                continue;
            }
            DynamicObject subAcct = entry.getDynamicObject("bankacct");
            DynamicObject useOrg = entry.getDynamicObject("e_useorg");
            Date transBillDate = down.getDate("transbilldate");
            // The extra checks apply only to plan-driven downward transfer, the ISFPM way.
            if (FcaDownWayEnum.ISFPM.getValue().equals(transWay)) {
                // A second entry with the same strategy and use org is skipped with no log entry
                // at all, so it counts as neither success nor failure. Only the first such entry
                // goes on to the checks below.
                if (useOrgIdMap.containsKey(strategy.getPkValue()) && useOrgIdMap.get(strategy.getPkValue()).contains(useOrg.getPkValue())) {
                    continue;
                }
                useOrgIdMap.computeIfAbsent(strategy.getPkValue(), k -> new ArrayList<>());
                useOrgIdMap.computeIfPresent(strategy.getPkValue(), (k, v) -> { v.add(useOrg.getPkValue()); return v; });
                try {
                    DynamicObjectCollection subjects = strategy.getDynamicObjectCollection("subject");
                    List<Long> subjectIdList = subjects.stream().map(c -> c.getLong("fbasedataid_id"))
                            .collect(Collectors.toList());
                    QFilter[] qFilter = new QFilter[]{new QFilter("id", "in", subjectIdList)};
                    DynamicObjectCollection subject = QueryServiceHelper.query("fpm_membersubject",
                            "isleaf, flow", qFilter);
                    // 存在非叶子节点的计划科目
                    if (subject.stream().anyMatch(s -> !s.getBoolean("isleaf"))) {
                        createLogEntry(log, acctGroup, entry,
                                String.format(ResManager.loadKDString("划拨策略“%1$s”存在非叶子节点的计划科目，请修改。",
                                        "TransBillAutoService_2", "tmc-fca-business", new Object[0]), strategy.get("name")), transWay);
                        continue;
                    }
                    // 存在流向非B、C的计划科目
                    if (subject.stream().anyMatch(s -> !"B".equals(s.getString("flow")) && !"C".equals(s.getString("flow")))) {
                        createLogEntry(log, acctGroup, entry,
                                String.format(ResManager.loadKDString("划拨策略（编码：%1$s）中存在流向为“余额”的“计划科目”，请修改。",
                                        "TransBillAutoService_3", "tmc-fca-business", new Object[0]), strategy.get("number")), transWay);
                        continue;
                    }
                    // Returns the planned amount and the period bounds. The duplicate-period check
                    // runs only when that amount is above zero. A zero or negative amount skips
                    // the check, and the reference amount computed below decides the entry.
                    FpmReportResultBean fpmBean = AmtCalcHelper.fpmTrans(useOrg.getLong("id"), currency.getLong("id"),
                            transBillDate, strategy);
                    if (fpmBean.getAmount().compareTo(BigDecimal.ZERO) > 0) {
                        // 查询自动执行日志，判断同一使用组织+划拨策略+币种在本期间内是否已有有效下拨单据
                        QFilter[] filter = new QFilter[] {new QFilter("type", "=" , FcaTransTypeEnum.TRANSDOWN.getValue()),
                                new QFilter("entry.transway", "=", FcaDownWayEnum.ISFPM.getValue()),
                                new QFilter("entry.e_useorg", "=", useOrg.getPkValue()),
                                new QFilter("entry.transtrategy", "=", strategy.getPkValue()),
                                new QFilter("entry.currency", "=", currency.getPkValue()),
                                new QFilter("excetime", ">=", fpmBean.getStartDate()),
                                new QFilter("excetime", "<=", fpmBean.getEndDate())};
                        // Looks for earlier downward logs in the period that used ISFPM with the
                        // same use org, strategy and currency. Those logs supply the bill ids to
                        // check.
                        DynamicObjectCollection autoTransLog = QueryServiceHelper.query("fca_autotranslog",
                                "entry.billid", filter);
                        if (!autoTransLog.isEmpty()) {
                            Set<Long> billIdSet = autoTransLog.stream().map(a -> a.getLong("entry.billid"))
                                    .collect(Collectors.toSet());
                            // A logged bill blocks this entry only if it still exists, is not
                            // discarded, has a non-discarded line and has a line for this use org.
                            // For example, a bill discarded after an earlier run lets the plan run
                            // again in the same period.
                            QFilter[] qFilter1 = new QFilter[] {new QFilter("id", "in", billIdSet),
                                    new QFilter("billstatus", "<>", BillStatusEnum.DISCARD.getValue()),
                                    new QFilter("entrys.state", "<>", FcaTransDetailStatusEnum.DISCARD.getValue()),
                                    new QFilter("entrys.e_useorg", "=", useOrg.getPkValue())};
                            if (QueryServiceHelper.exists("fca_transdownbill", qFilter1)) {
                                String dateString = DateUtils.formatString(fpmBean.getStartDate(), "yyyy-MM-dd")
                                        .concat("~").concat(DateUtils.formatString(fpmBean.getEndDate(), "yyyy-MM-dd"));
                                String message = String.format(ResManager.loadKDString("当前期间（%1$s）已成功执行资金计划驱动下拨。",
                                        "TransBillAutoService_1", "tmc-fca-business", new Object[0]), dateString);
                                createLogEntry(log, acctGroup, entry, message, transWay);
                                continue;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure in the subject checks, the plan query or the period check fails
                    // only this entry, with the exception message as its detail. The other entries
                    // carry on.
                    logger.error("fpm error:", e);
                    createLogEntry(log, acctGroup, entry, e.getMessage(), transWay);
                    continue;
                }
            }
            // 计算参考划拨金额;
            BigDecimal refAmt;
            String downWay = strategy.getString("downway");
            // Plan-driven transfer computes the reference amount against the master account. Every
            // other way computes it against the sub-account. Both pass 0 as the fourth argument
            // and use the bill date.
            if (FcaDownWayEnum.ISFPM.getValue().equals(downWay)) {
                refAmt = AmtCalcHelper.getBillTransDownRefTransAmt(accountBank, useOrg.getLong("id"),
                        currency.getLong("id"), 0L,
                        transBillDate, strategy);
            } else {
                refAmt = AmtCalcHelper.getBillTransDownRefTransAmt(subAcct, useOrg.getLong("id"),
                        currency.getLong("id"), 0L,
                        transBillDate, strategy);
            }
            // A null, zero or negative amount becomes a failure whose text includes the amount,
            // and no line is added.
            if (refAmt == null || refAmt.compareTo(BigDecimal.ZERO) <= 0) {
                createLogEntry(log, acctGroup, entry,
                        FcaBizResource.getAutoRefAmtZero(refAmt), transWay);
                continue;
            }
            // The transfer amount starts equal to the reference amount. The three flag fields are
            // set to "0" on every line.
            DynamicObject line = lineDown.addNew();
            line.set("paychanel", payChanel);
            line.set("state", FcaTransDetailStatusEnum.NORMAL.getValue());
            line.set("paystatus", FcaTransPayStatusEnum.INIT.getValue());
            line.set("subacct", subAcct);
            line.set("subacct_company", subAcct.getDynamicObject("company"));
            line.set("e_useorg", entry.getDynamicObject("e_useorg"));
            line.set("referamt", refAmt);
            line.set("transamt", refAmt);
            line.set("iscashbill", "0");
            line.set("isifmbill", "0");
            line.set("isinneracccashbill", "0");
            line.set("inneracct", entry.get("inneracct"));
            fillBeBankInfo(subAcct, line);
            // 处理对方账户信息;
            DynamicObject innerAcct = entry.getDynamicObject("inneracct");
            if (innerAcct != null) {
                DynamicObject bankAcctByInnerAcct = TmcAccountHelper.getBankAcctByInnerAcct(innerAcct);
                line.set("inneracctbank", bankAcctByInnerAcct);
            }
            // 创建成功日志;
            DynamicObject logEntry = createLogEntry(log, acctGroup, entry, FcaBizResource.getAutoSuccDown(), transWay);
            // 方便提交贝壳成功，更新回写日志;
            logEntry.set("billid", down.getPkValue());
            // Only the SUCCESS status marks the line as created. If the later save or commit
            // fails, doSaveAndCommitBeiLog switches these same entries back to FAIL.
            logEntry.set("status", ExecstatusEnum.SUCCESS.getValue());
            // All success entries of this bill are gathered under its id, so doSaveAndCommitBeiLog
            // can stamp the bill number on them or fail them together.
            List<DynamicObject> logEntryList = logEntryMap.get(down.getPkValue());
            if (EmptyUtil.isEmpty(logEntryList)) {
                logEntryList = new ArrayList<>();
                logEntryMap.put((Long) down.getPkValue(), logEntryList);
            }
            logEntryList.add(logEntry);
            // Totals grow per accepted line. For example, lines of 100 and 250 leave amount 350
            // and transcount 2 on the header before it is saved.
            down.set("amount", refAmt.add(down.getBigDecimal("amount")));
            down.set("transcount", down.getInt("transcount") + 1);
        }
        // Runs even when no line was added. That call then returns without saving, so an empty
        // bill is never stored.
        doSaveAndCommitBei(down, isPay, logEntryMap);
    }

    /**
     * Builds one upward bill. It runs the same early checks as the downward builder, then requires
     * a normal status on both the master account and the sub-account. The pay channel and the
     * pay-mode check are based on each sub-account instead of the master account.
     */
    private void genTransUpInfo(DynamicObject acctGroup,
                                List<DynamicObject> entries,
                                boolean isPay,
                                DynamicObject log,
                                DynamicObject autoTrans) {
        String entityName = "fca_transupbill";
        DynamicObject currency = acctGroup.getDynamicObject("currency");
        DynamicObject company = acctGroup.getDynamicObject("company");

        // 生成单据头;
        DynamicObject upBill = genTransMain(acctGroup, entityName, isPay, autoTrans);
        DynamicObjectCollection lineUp = upBill.getDynamicObjectCollection("entrys");
        Map<Long, List<DynamicObject>> logEntryMap = new HashMap<>();
        boolean isSkipWeekend = autoTrans.getBoolean("isskipweekend");
        Boolean isSkip = Boolean.FALSE;
        if (isSkipWeekend) {
            isSkip = isSkipWeekend(company.getLong("id"));
        }

        for (DynamicObject entry : entries) {
            DynamicObject strategy = entry.getDynamicObject("transtrategy");
            if (strategy == null) {
                createLogEntry(log, acctGroup, entry, FcaBizResource.getAutoNoStrategy(), null);
                continue;
            }
            if (!strategy.getBoolean("enable")) {
                createLogEntry(log, acctGroup, entry, FcaBizResource.getAutoEnableStrategy(), strategy.getString("upway"));
                continue;
            }
            String transWay = strategy.getString("upway");
            if (isSkipWeekend) {
                if (isSkip == Boolean.TRUE) {
                    String message = ResManager.loadKDString("执行日期为节假日或休息日。",
                            "TransBillAutoService_4", "tmc-fca-business", new Object[0]);
                    createLogEntry(log, acctGroup, entry, message, transWay);
                    continue;
                } else if (isSkip == null) {
                    String message = ResManager.loadKDString("母账户资金组织工作日历不存在，请检查工作日历设置。",
                            "TransBillAutoService_5", "tmc-fca-business", new Object[0]);
                    createLogEntry(log, acctGroup, entry, message, transWay);
                    continue;
                }
            }
            // The master account status is checked again for every entry, so a group whose master
            // account is not normal logs one failure per entry, after the strategy and calendar
            // checks.
            if (!BankAcctStatusEnum.NORMAL.getValue().equals(acctGroup.getDynamicObject("accountbank")
                                                                      .getString("acctstatus"))) {
                createLogEntry(log, acctGroup, entry, FcaBizResource.getAutoMasterAcctNormal(), transWay);
                continue;
            }
            DynamicObject subAcct = entry.getDynamicObject("bankacct");
            if (!BankAcctStatusEnum.NORMAL.getValue().equals(subAcct.getString("acctstatus"))) {
                createLogEntry(log, acctGroup, entry, FcaBizResource.getAutoChildAcctNormal(), transWay);
                continue;
            }
            // 子账户是否开启贝壳否?
            boolean subIsOpenBei = subAcct.getBoolean("issetbankinterface");
            boolean subIsOpenOnline = subAcct.getBoolean("isopenbank");
            // Pay mode needs issetbankinterface on the sub-account, because in an upward transfer
            // the money leaves the sub-account.
            if (isPay && !subIsOpenBei) {
                createLogEntry(log, acctGroup, entry, FcaBizResource.getAutoNoBeiUp(), transWay);
                continue;
            }
            // 默认柜台;
            String payChanel;
            // The channel is chosen per line: issetbankinterface first, then isopenbank, else
            // counter. Lines of one upward bill can therefore carry different channels.
            if (subIsOpenBei) {
                payChanel = FcaTransPayChanEnum.BEI.getValue();
            } else if (subIsOpenOnline) {
                payChanel = FcaTransPayChanEnum.ONLINE.getValue();
            } else {
                payChanel = FcaTransPayChanEnum.COUNTER.getValue();
            }
            DynamicObject subAcctCompany = (DynamicObject) entry.getDynamicObject("bankacct").get("company");
            // The reference amount comes from the sub-account, the group currency, the entry's
            // strategy and the company of the sub-account. The same positive-amount rule as for
            // downward transfers follows.
            BigDecimal refAmt = AmtCalcHelper.getBillTransUpRefTransAmt(subAcct, currency.getPkValue(),
                    entry.getDynamicObject("transtrategy"), (Long) subAcctCompany.getPkValue());
            if (refAmt == null || refAmt.compareTo(BigDecimal.ZERO) <= 0) {
                createLogEntry(log, acctGroup, entry, FcaBizResource.getAutoRefAmtZero(refAmt), transWay);
                continue;
            }
            DynamicObject line = lineUp.addNew();

            line.set("paychanel", payChanel);
            line.set("state", FcaTransDetailStatusEnum.NORMAL.getValue());
            line.set("paystatus", FcaTransPayStatusEnum.INIT.getValue());
            line.set("subacct", subAcct);
            line.set("subacct_company", subAcct.getDynamicObject("company"));
            line.set("e_useorg", entry.getDynamicObject("e_useorg"));
            line.set("iscashbill", "0");
            line.set("isifmbill", "0");
            line.set("isinneracccashbill", "0");
            line.set("referamt", refAmt);
            line.set("transamt", refAmt);
            line.set("inneracct", entry.get("inneracct"));
            fillBeBankInfo(subAcct, line);
            // 处理对方账户信息;
            DynamicObject innerAcct = entry.getDynamicObject("inneracct");
            if (innerAcct != null) {
                DynamicObject bankAcctByInnerAcct = TmcAccountHelper.getBankAcctByInnerAcct(innerAcct);
                line.set("inneracctbank", bankAcctByInnerAcct);
            }
            // 创建成功日志;
            DynamicObject logEntry = createLogEntry(log, acctGroup, entry, FcaBizResource.getAutoSuccUp(), transWay);
            // 方便提交贝壳成功，更新回写日志;
            logEntry.set("billid", upBill.getPkValue());
            logEntry.set("status", ExecstatusEnum.SUCCESS.getValue());
            List<DynamicObject> logEntryList = logEntryMap.get(upBill.getPkValue());
            if (EmptyUtil.isEmpty(logEntryList)) {
                logEntryList = new ArrayList<>();
                logEntryMap.put((Long) upBill.getPkValue(), logEntryList);
            }
            logEntryList.add(logEntry);

            upBill.set("amount", refAmt.add(upBill.getBigDecimal("amount")));
            upBill.set("transcount", upBill.getInt("transcount") + 1);
        }
        // As in the downward case, this returns at once when no line was accepted.
        doSaveAndCommitBei(upBill, isPay, logEntryMap);
    }

    // 保存单据，付款时再提交贝壳，并回写日志
    private void doSaveAndCommitBei(DynamicObject bill, boolean isPay, Map<Long, List<DynamicObject>> logEntryMap) {
        // Persists one bill and updates its log entries. An empty bill returns before anything is
        // saved or logged. pair ends up holding the result of the last operation that ran: save,
        // or autocommitbei when that was tried.
        logger.info("doSaveAndCommitBei begin");
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entrys");
        if (entries.isEmpty()) {
            return;
        }

        // Save always runs first. In pay mode the commit runs only after a successful save, so a
        // failed save is reported as the failure and nothing is committed.
        Pair<Boolean, String> pair = doOper("save", bill);
        if (isPay && pair.getLeft()) {
            pair = doOper("autocommitbei", bill);
            // 提交失败删除.
            if (!pair.getLeft()) {
                // A failed commit deletes the saved bill with byAutoTrans set, without throwing.
                // Whether the delete worked is shown later by checking whether the bill still
                // exists.
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("byAutoTrans", "true");
                TmcOperateServiceHelper.execOperateWithoutThrow("delete", bill.getDataEntityType().getName(),
                        new DynamicObject[]{bill}, operateOption);
            } else {
                // After a successful commit the bill id and its company id are passed to the
                // voucher whitelist step for the audit operation.
                List<Long> ids = Collections.singletonList(bill.getLong("id"));
                Map<Long, Long> billAndMainOrgId = new HashMap<Long, Long>() {{
                    put(bill.getLong("id"), bill.getDynamicObject("company").getLong("id"));
                }};
                // 凭证白名单处理;
                VoucherHelper.voucherWhiteListOpe(bill.getDataEntityType().getName(), "audit", ids, billAndMainOrgId, true);
            }
        }
        // Runs for both outcomes, so the log entries always reflect the final result of save and
        // commit.
        doSaveAndCommitBeiLog(logEntryMap, pair, bill);
    }

    /**
     * @param opName 操作名称
     * @param bill   需要操作的单据
     * @return 操作结果，和操作信息;
     */
    private Pair<Boolean, String> doOper(String opName, DynamicObject bill) {
        // Every operation runs with byAutoTrans, customsign fca_autotrans and ignorewarn set.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("byAutoTrans", "true");
        operateOption.setVariableValue("customsign", "fca_autotrans");
        operateOption.setVariableValue("ignorewarn", "true");
        int index = 1;
        // Before save the line seq values are renumbered 1, 2, 3 and so on, in collection order.
        // Other operations leave seq as it is.
        if ("save".equals(opName)) {
            DynamicObjectCollection lines = bill.getDynamicObjectCollection("entrys");
            for (DynamicObject line : lines) {
                line.set("seq", index++);
            }
        }
        Pair<Boolean, String> pair;
        try {
            OperationResult result = TmcOperateServiceHelper.execOperate(opName, bill.getDataEntityType().getName(), new DynamicObject[]{bill}, operateOption);
            // The pair is (success flag, message). Thrown exceptions are caught and turned into
            // (false, exception message), so callers only ever see a pair.
            pair = Pair.of(result.isSuccess(), result.getMessage());
        } catch (Exception e) {
            logger.error("doOper opName:{}, entityName:{}, entity:{} error:", opName, bill.getDataEntityType().getName(),
                    bill.getPkValue(), e);
            pair = Pair.of(Boolean.FALSE, e.getMessage());
        }
        return pair;
    }

    /**
     * Writes the outcome into the log entries of a bill. On success they get the bill number,
     * which is set during save, and the bill id.
     */
    private void doSaveAndCommitBeiLog(Map<Long, List<DynamicObject>> logEntryMap,
                                            Pair<Boolean, String> result,
                                            DynamicObject transBill) {
        logger.info("doSaveAndCommitBeiLog begin");
        List<DynamicObject> logEntryList = logEntryMap.get(transBill.getLong("id"));
        if (EmptyUtil.isEmpty(logEntryList)) {
            return;
        }
        // On success the entries keep the SUCCESS status set by the builders.
        if (result.getLeft()) {
            for (DynamicObject logEntry : logEntryList) {
                logEntry.set("billno", transBill.get("billno"));
                logEntry.set("billid", transBill.get("id"));
            }
        } else {
            // After a failure the bill may still exist, for example when save worked but commit
            // and delete both failed. The database is checked so the log points at a bill only if
            // one is actually there.
            QFilter filter = new QFilter("id", "=", transBill.get("id"));
            boolean isExist = QueryServiceHelper.exists(transBill.getDataEntityType().getName(), filter.toArray());
            for (DynamicObject logEntry : logEntryList) {
                String msg = result.getRight();
                if (EmptyUtil.isNoEmpty(msg) && msg.length() > 255) {
                    msg = msg.substring(0, 255);
                }
                // The failure message is cut to 255 characters before it is formatted into the
                // template, and every entry of the bill gets the same detail and FAIL status.
                logEntry.set("detail", String.format(FcaBizResource.getAutoNoGen(), msg));
                logEntry.set("status", ExecstatusEnum.FAIL.getValue());
                if (isExist) {
                    logEntry.set("billno", transBill.get("billno"));
                    logEntry.set("billid", transBill.get("id"));
                } else {
                    // With no stored bill, the bill number is cleared and the bill id set to 0, so
                    // the log does not point at the id that was generated in advance.
                    logEntry.set("billno", null);
                    logEntry.set("billid", 0L);
                }
            }
            logger.info("doSaveAndCommitBeiLog end");
        }
    }

    /**
     * Decides whether today counts as a skip day for the company. The company itself and its
     * superior orgs under "01" are searched, and the first calendar row found decides.
     */
    private Boolean isSkipWeekend(Long orgId) {
        List<Long> parentIdList = OrgUnitServiceHelper.getAllSuperiorOrgs("01", orgId);
        parentIdList.add(orgId);
        // After orgId is appended, reversing the list puts orgId first. The superiors follow in
        // the reverse of the order the helper returned them.
        Collections.reverse(parentIdList);
        for (Long id : parentIdList) {
            // Looks for a calendar created by this org that has a date entry for today, truncated
            // to the date. isindividuation desc brings rows with that flag set first.
            QFilter[] filters = {new QFilter("createorg", "=", id),
                    new QFilter("dateentry.workdate", "=", DateUtils.truncateDate(new Date()))};
            DynamicObjectCollection workCalendars = QueryServiceHelper.query("bd_workcalendar",
                    "dateentry.datetype", filters, "isindividuation desc");
            for (DynamicObject workCalendar : workCalendars) {
                if (workCalendar != null) {
                    // The first row found settles the result: datetype "3" or "4" gives TRUE, and
                    // any other value gives FALSE. Orgs further along the list are not consulted.
                    if ("3".equals(workCalendar.getString("dateentry.datetype")) ||
                            "4".equals(workCalendar.getString("dateentry.datetype"))) {
                        return Boolean.TRUE;
                    } else {
                        return Boolean.FALSE;
                    }
                }
            }
        }
        // null means no org in the chain has a calendar entry for today. Callers treat that as a
        // failure for every entry instead of a working day.
        return null;
    }

    /**
     * @param entries 母子组分录
     * @return left: 关联内部账户的分录， right: 未关联内部账户的分录;
     */
    private Pair<List<DynamicObject>, List<DynamicObject>> splitInnerEntry(List<DynamicObject> entries) {
        // The split keeps the original entry order in both lists. processOnAutoTrans builds a
        // separate bill for each non-empty list, so entries with and without an inner account
        // never end up on the same bill.
        List<DynamicObject> innerList = new ArrayList<>(10);
        List<DynamicObject> list = new ArrayList<>(10);
        for (DynamicObject entry : entries) {
            if (EmptyUtil.isNoEmpty(entry.get("inneracct"))) {
                innerList.add(entry);
            } else {
                list.add(entry);
            }
        }
        return Pair.of(innerList, list);
    }
}
