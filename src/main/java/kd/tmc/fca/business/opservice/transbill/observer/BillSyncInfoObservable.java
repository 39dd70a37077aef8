/*
 * Applies payment and discard results to the entries of transfer bills, then recomputes each
 * bill's header fields, saves the batch, writes back to source bills and notifies observers. The
 * results come in as a map keyed by entry id. syncInfo is the single entry point. It first reads
 * the stored bank check flag and actual trade date of each entry, then updates entries before
 * headers for every bill. The header step must run second because it reads the entry fields the
 * detail step has just set. All bills are treated as being of the same entity as the first one.
 */
package kd.tmc.fca.business.opservice.transbill.observer;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.service.botp.BFTrackerServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.common.enums.FcaTransDetailStatusEnum;
import kd.tmc.fca.common.enums.FcaTransPayChanEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;
import kd.tmc.fca.common.enums.FcaTransSourceTypeEnum;
import kd.tmc.fca.common.helper.SystemParameterHelper;
import kd.tmc.fca.common.property.DetailStatus;

public class BillSyncInfoObservable extends Observable {

    private static final Log LOGGER = LogFactory.getLog(BillSyncInfoObservable.class);

    /**
     * Shared by syncInfo and triggerWriteback and replaceable through the setter; the list is
     * stored as given, not copied.
     */
    private List<DynamicObject> billList;
    /**
     * Keyed by the entry primary key as a string; entries without a key here are left untouched.
     */
    private final Map<String, DetailStatus> payDetailMap;
    /**
     * Used as both group id and operation key when releasing the write-back mutex locks.
     */
    private static final String WRITE_BACK_MUTEX_KEY = "writeback";


    public BillSyncInfoObservable(List<DynamicObject> billList, Map<String, DetailStatus> payDetailMap) {
        this.billList = billList;
        this.payDetailMap = payDetailMap;
    }

    public void syncInfo() {
        // A null or empty list returns before any save, write-back or notification.
        if (billList == null || billList.isEmpty()) { return;}
        LOGGER.info("BillSyncInfoObservable syncInfo begin");
        // The first bill's entity name drives the query, the reload and the write-back for the
        // whole batch.
        String entityKey = billList.get(0).getDataEntityType().getName();
        // Read before the loop so the comparisons use persisted values, not ones changed in this
        // run.
        Map<Long, DynamicObject> entryId2EntryMap = getEntryFromDb(billList);

        // 核心逻辑
        for (DynamicObject bill :billList) {
            transBillChangeCoreLogic(bill, payDetailMap, entryId2EntryMap);
        }
        // The save must come before write-back, because triggerWriteback reloads the bills by id
        // from the database.
        SaveServiceHelper.save(billList.toArray(new DynamicObject[0]));


        // 反写
        triggerWriteback(entityKey);
        // 通知观察者
        setChanged();
        // Without setChanged, java.util.Observable's notifyObservers does nothing; observers
        // receive the saved bill list.
        notifyObservers(billList);

        LOGGER.info("BillSyncInfoObservable syncInfo end");
    }

    private void triggerWriteback(String entityKey) {
        // Bills whose source type is manual or auto-transfer have no source bills to write back
        // to, so only the remaining ids go on.
        Long[] billIds = billList.stream().filter(b -> !FcaTransSourceTypeEnum.isManual(b.getString("sourcetype"))
                && !FcaTransSourceTypeEnum.isAutoTran(b.getString("sourcetype")))
                .map(b -> b.getLong("id")).toArray(Long[]::new);
        if (billIds.length <= 0) { return;}
        LOGGER.info("BillSyncInfoObservable syncInfo backWriting begin");
        DynamicObject[] bills = BusinessDataServiceHelper
                .load(billIds, EntityMetadataCache.getDataEntityType(entityKey));
        if (bills.length <= 0) {return;}
        BFTrackerServiceImpl bfTrackerService = new BFTrackerServiceImpl();
        // Runs the platform write-back under the "save" operation key for the freshly loaded
        // bills.
        bfTrackerService.invokeWriteBack("save", entityKey, bills);

        // 释放反写网控
        Map<String, HashSet<Long>> sourceBillsMap = BFTrackerServiceHelper.findSourceBills(entityKey, billIds);
        List<Map<String, Object>> mutexRequireList = new ArrayList<>(bills.length);
        for (Map.Entry<String, HashSet<Long>> entry : sourceBillsMap.entrySet()) {
            for (Long id : entry.getValue()) {
                String billId = String.valueOf(id);
                Map<String, Object> requireParam = createDataMutexParam(billId, entry.getKey());
                mutexRequireList.add(requireParam);
            }
        }
        // The mutex is closed by try-with-resources; an IOException is only logged, so the already
        // saved bills are not rolled back.
        try (DataMutex dataMutex = DataMutex.create()) {
            dataMutex.batchRelease(mutexRequireList);
        } catch (IOException e) {
            LOGGER.error("释放反写网控异常：", e);
        }
        LOGGER.info("BillSyncInfoObservable syncInfo backWriting end");
    }


    public List<DynamicObject> getBillList() {
        return billList;
    }

    public void setBillList(List<DynamicObject> billList) {
        this.billList = billList;
    }

    private void transBillChangeCoreLogic(DynamicObject tranBill, Map<String, DetailStatus> payDetailMap,
                                          Map<Long, DynamicObject> entryId2EntryMap) {
        LOGGER.info("transBillChangeCoreLogic begin");
        LOGGER.info("payDetailMap:{}", payDetailMap);
        doDetailProperties(tranBill, payDetailMap, entryId2EntryMap);
        doMainProperties(tranBill);
        LOGGER.info("transBillChangeCoreLogic  end");

    }

    private void doDetailProperties(DynamicObject tranBill, Map<String, DetailStatus> payDetailMap,
                                    Map<Long, DynamicObject> entryId2EntryMap) {

        Date currDate = new Date();

        DynamicObjectCollection entries = tranBill.getDynamicObjectCollection("entrys");
        DynamicObject company = tranBill.getDynamicObject("company");
        boolean needUpdateBookDate = SystemParameterHelper.isUpdateBookDate(company.getLong("id"));
        for (DynamicObject entry : entries) {
            // The entry's primary key is turned into a string so it matches the key form of
            // payDetailMap.
            DetailStatus ds = payDetailMap.get(String.valueOf(entry.getPkValue()));
            String state = entry.get("state").toString();
            String payState = entry.get("paystatus").toString();
            // 放弃或支付成功更新一次就不再更新DetailStatus
            if (ds == null || (ds.getIsDiscard() && FcaTransDetailStatusEnum.isDiscard(state))
                    || (FcaTransPayStatusEnum.isPaySuccess(payState) && payState.equals(ds.getPayStatus()))) { continue;}
            // The discard branch sets only the discard fields and state; pay fields stay as they
            // are, but the return info below is still written.
            if (ds.getIsDiscard()) {
                entry.set("state", FcaTransDetailStatusEnum.DISCARD.getValue());
                entry.set("discard_reason", ds.getDiscardReason());
                entry.set("discard_user", ds.getDiscardUser());
                entry.set("discard_time", ds.getDiscardTime());
                entry.set("discard_time_str", DateUtils.formatString(ds.getDiscardTime(), "yyyyMMdd"));
            } else {
                // 同步支付日期
                if (FcaTransPayStatusEnum.isPaySuccess(ds.getPayStatus())) {
                    // The pay user is filled with the current request user only when it is empty.
                    if (EmptyUtil.isEmpty(entry.getDynamicObject("payuser"))) {
                        Long currentUserId = RequestContext.get().getCurrUserId();
                        DynamicObject curUser = BusinessDataServiceHelper.loadSingleFromCache(currentUserId, "bos_user");
                        entry.set("payuser", curUser);
                    }
                    // With no pay date in the result, the current time of this call is used.
                    Date payDate = ds.getPayDate() == null ? currDate : ds.getPayDate();
                    Long entryId = entry.getLong("id");
                    // An entry missing from the database read leaves the trade date null and the
                    // stored flag empty, so the trade date is never taken.
                    DynamicObject flatEntry = entryId2EntryMap.get(entryId);
                    Date actTradeDate = null;
                    String bankCheckFlagDb = "";
                    if (flatEntry != null) {
                        actTradeDate = flatEntry.getDate("entrys.acttradedate");
                        bankCheckFlagDb = flatEntry.getString("entrys.bankcheckflag");
                    }
                    // 银企渠道
                    if (FcaTransPayChanEnum.isBEI(entry.getString("paychanel"))) {
                        String bankCheckFlag = ds.getBankcheckflag();
                        // 对账标识与交易日期均不为空 && 对账标识相等 ==> 取流水真实交易日期
                        if (!EmptyUtil.isAnyoneEmpty(bankCheckFlag, bankCheckFlagDb, actTradeDate)
                                && bankCheckFlag.trim().equals(bankCheckFlagDb.trim())) {
                            payDate = actTradeDate;
                        }
                      // 非银企渠道有流水交易日期时，取流水真实交易日期
                    } else if (actTradeDate != null) {
                        payDate = actTradeDate;
                    }
                    entry.set("paydate", payDate);
                    // Here the flag is copied even if empty; below, outside the success branch, it
                    // is copied only when non-empty.
                    entry.set("bankcheckflag", ds.getBankcheckflag());

                    // 启用账务日期参数时更新账务日期
                    if (needUpdateBookDate) {
                        entry.set("bookdate", payDate);
                    }
                } else {
                    entry.set("paydate", null);
                }
                // 初始状态则清空提交支付时间
                if (FcaTransPayStatusEnum.INIT.getValue().equals(ds.getPayStatus())) {
                    entry.set("submitpaytime", null);
                } else if (ds.getSubmitPayTime() != null) {
                    entry.set("submitpaytime", ds.getSubmitPayTime());
                }
                entry.set("paystatus", ds.getPayStatus());
                if (EmptyUtil.isNoEmpty(ds.getBankcheckflag())) {
                    entry.set("bankcheckflag", ds.getBankcheckflag());
                }
                // The detail state is replaced only when the result provides one.
                if (!EmptyUtil.isEmpty(ds.getDetailStatus())) {
                    entry.set("state", ds.getDetailStatus());
                }
            }
            // Return info is always overwritten, even with an empty value; the return time is
            // stamped only when the info is non-empty.
            entry.set("payreturninfo", ds.getPayReturninfo());
            if (!EmptyUtil.isEmpty(ds.getPayReturninfo())) {
                entry.set("payreturntime", currDate);
            }
        }
    }

    private void doMainProperties(DynamicObject tranBill) {
        // 未废弃的分录是否全部支付成功
        boolean allPaySuccess = true;
        DynamicObjectCollection entries = tranBill.getDynamicObjectCollection("entrys");
        int transSuccessCount = 0;
        BigDecimal transSuccessAmt = BigDecimal.ZERO;
        for (DynamicObject entry : entries) {
            String payStatus = entry.getString("paystatus");
            String state = entry.getString("state");
            // The count and amount include only entries that are paid and not discarded.
            if (FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(payStatus)
                    && !FcaTransDetailStatusEnum.DISCARD.getValue().equals(state)) {
               transSuccessCount++;
               transSuccessAmt = transSuccessAmt.add(entry.getBigDecimal("transamt"));
            }
            if (!FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(payStatus)
                    && !FcaTransDetailStatusEnum.DISCARD.getValue().equals(state)) {
                allPaySuccess = false;
            }
        }
        // A bill needs at least one paid entry to become PAYED. For example, three entries with
        // one discarded and two paid give PAYED with a count of 2. A bill whose entries are all
        // discarded has a count of 0 and falls to the else branch.
        if (allPaySuccess && transSuccessCount > 0) {
            tranBill.set("billstatus", BillStatusEnum.PAYED.getValue());
        } else {
            // 如果有未废弃的银企渠道分录则支付中
            boolean isBei = entries.stream().anyMatch(e -> !FcaTransDetailStatusEnum.DISCARD.getValue().equals(e.getString("state"))
                    && FcaTransPayChanEnum.BEI.getValue().equals(e.getString("paychanel")));
            // 判断单据状态
            if (isBei && !BillStatusEnum.AUDIT.getValue().equals(tranBill.get("billstatus"))) {
                tranBill.set("billstatus", BillStatusEnum.PAYING.getValue());
            } else {
                tranBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
            }
        }
        // 更新支付成功金额和数量
        tranBill.set("transsuccount", transSuccessCount);
        tranBill.set("transsucamt", transSuccessAmt);

        // 系统参数启用账务日期，更新账务日期
        DynamicObject company = tranBill.getDynamicObject("company");
        boolean needUpdateBookDate = SystemParameterHelper.isUpdateBookDate(company.getLong("id"));
        if (needUpdateBookDate) {
            // The latest book date is taken over all paid entries, including discarded ones. The
            // header field is left unchanged when no such entry has a book date.
            Optional<Date> maxBookDate = entries.stream()
                    .filter(e -> FcaTransPayStatusEnum.isPaySuccess(e.getString("paystatus"))
                            && e.getDate("bookdate") != null)
                    .map(e -> e.getDate("bookdate"))
                    .max(Date::compareTo);
            if (maxBookDate.isPresent()) {
                tranBill.set("transbillbookdate", maxBookDate.get());
            }
        }
        // The bill date comes only from paid entries that are not on the bank-enterprise channel;
        // it is left as is when none qualify.
        Optional<Date> maxPayDate = entries.stream().filter(e -> FcaTransPayStatusEnum.isPaySuccess(e.getString("paystatus"))
                && e.getDate("paydate") != null && !FcaTransPayChanEnum.isBEI(e.getString("paychanel")))
                .map(e -> e.getDate("paydate"))
                .max(Date::compareTo);
        if (maxPayDate.isPresent()) {
            tranBill.set("transbilldate", maxPayDate.get());
        }

    }

    /**
     * Builds one strict lock-release request for a single source bill, with intent locks turned
     * off.
     */
    private Map<String, Object> createDataMutexParam(String billId, String entityKey) {
        Map<String, Object> requireParam = new HashMap<>(8);
        requireParam.put("dataObjId", billId);
        requireParam.put("groupId", BillSyncInfoObservable.WRITE_BACK_MUTEX_KEY);
        requireParam.put("entityKey", entityKey);
        requireParam.put("operationKey", BillSyncInfoObservable.WRITE_BACK_MUTEX_KEY);
        requireParam.put("isStrict", true);
        requireParam.put("isOpenIntentLocks", false);
        return requireParam;
    }

    private Map<Long, DynamicObject> getEntryFromDb(List<DynamicObject> billList) {
        String entityName = billList.get(0).getDataEntityType().getName();
        List<Long> billIds = billList.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
        // The query returns one flattened row per entry, with the entry fields reached through the
        // "entrys." prefix.
        DynamicObjectCollection entryColDb = QueryServiceHelper.query(entityName,
                String.join(",", "id", "entrys.id", "entrys.bankcheckflag", "entrys.acttradedate", "entrys.state"),
                new QFilter[]{new QFilter("id", "in", billIds)});

        Map<Long, DynamicObject> entryId2EntryMap = new HashMap<>(15);
        // Rows are indexed by entry id, so a repeated id keeps the last row read.
        for (DynamicObject entry : entryColDb) {
            entryId2EntryMap.put(entry.getLong("entrys.id"), entry);
        }
        return entryId2EntryMap;
    }


}
