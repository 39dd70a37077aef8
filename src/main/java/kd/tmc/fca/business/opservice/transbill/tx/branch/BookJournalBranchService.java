/*
 * Books cash journals for transfer bills that are not inner-account transfers, and writes the
 * returned book dates back onto those bills. operation filters the bills, builds journal infos and
 * runs a pre-check whose failures are only logged. It then packs the bill ids, entity name and
 * journals into a SyncParam. With a scenes code, that SyncParam is registered on an async EC
 * global session under this branch's code; without one, transactionInvoke runs at once.
 * transactionInvoke books the journals remotely and passes the book dates it gets back to
 * updateTransBillBookdate, which saves only the bills whose dates changed.
 */
package kd.tmc.fca.business.opservice.transbill.tx.branch;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.business.opservice.transbill.bean.SyncParam;
import kd.tmc.fca.business.opservice.transbill.tx.BranchCodeEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;
import kd.tmc.fca.common.helper.JournalInfo;
import kd.tmc.fca.common.helper.TransBillHelper;
import kd.tmc.fca.common.helper.TransBillPayBookJournalBuilder;

import org.apache.commons.lang3.tuple.Pair;

public class BookJournalBranchService implements Branch<List<DynamicObject>, OperationResult> {

    private static final Log LOGGER = LogFactory.getLog(BookJournalBranchService.class);

    @Override
    public OperationResult valid(List<DynamicObject> billList) {
        return null;
    }

    @Override
    public void operation(List<DynamicObject> billList, String scenesCode) {
        LOGGER.info("BookJournalBranchService operation begin");
        // pkIdList keeps the raw pk values for the SyncParam, and pkIdStringList keeps the same
        // ids as strings for the session's business info and registration. Both are sets, so a
        // bill listed twice is counted once.
        Set<Object> pkIdList = new HashSet<>(10);
        List<DynamicObject> needBookList = new ArrayList<>(10);
        Set<String> pkIdStringList = new HashSet<>(10);
        // Inner-account bills are left out of all three collections, so they are neither booked
        // nor synced here; DeleteIfmBranchService uses the opposite filter.
        for (DynamicObject transBill : billList) {
            //内部账户划拨不在此登账
            if (TransBillHelper.isInnerAcctTrans(transBill)) {
                continue;
            }
            pkIdList.add(transBill.getPkValue());
            pkIdStringList.add(String.valueOf(transBill.getPkValue()));
            needBookList.add(transBill);
        }
        List<JournalInfo> paySuccessInfos = TransBillPayBookJournalBuilder.doJournalInfoList(needBookList);
        if (!EmptyUtil.isEmpty(paySuccessInfos)) {
            // The entity name comes from the first bill only, so all bills must share one entity
            // type: the ids are later loaded under this single name.
            String entityName = billList.get(0).getDataEntityType().getName();
            // validateBook returns (id, message) pairs. Each message is only logged, one per line,
            // and booking goes on regardless, so a failed check does not stop this branch.
            List<Pair<Long, String>> pairList = (List) DispatchServiceHelper.invokeBizService("fi", "cas",
                    "tmcbookservice", "validateBook", new String[]{
                            SerializationUtils.toJsonString(paySuccessInfos)});
            if (pairList != null && !pairList.isEmpty()) {
                StringBuilder validateMessage = new StringBuilder();
                pairList.forEach(e -> validateMessage.append(e.getRight()).append("\n"));
                LOGGER.warn("登账校验异常：{}", validateMessage.toString());
            }
            SyncParam syncParam = new SyncParam(new ArrayList(pkIdList), entityName, paySuccessInfos, getBranchCodeEnum());
            if (StringUtils.isNotBlank(scenesCode)) {
                // Nothing is booked in this path: the work is handed to the registered
                // syncTxService with syncParam and this branch's code, on a session opened on the
                // tmc route and flagged async.
                ECGlobalSession.begin(scenesCode, DBRoute.of("tmc"), true);
                ECGlobalSession.setBusinessType("transfer_sync");
                ECGlobalSession.setAsync(true);
                ECGlobalSession.setBusinessInfo(new ArrayList<>(pkIdStringList));
                ECGlobalSession.register("tmc", "fca", "syncTxService", syncParam, getBranchCodeEnum().getValue(), new ArrayList(pkIdStringList));
            } else {
                // Without a scenes code, booking runs inline. Any exception, including a
                // KDException from the remote call, is rethrown as a KDBizException that carries
                // only its message.
                try{
                    LOGGER.info("BookJournalBranchService operation SyncParam:{}", syncParam.toString());
                    transactionInvoke(syncParam);
                }catch (Exception e){
                    throw new KDBizException(e.getMessage());
                }
            }
        }
        LOGGER.info("BookJournalBranchService operation end");
    }

    @Override
    public void transactionInvoke(Param param) {
        SyncParam p = (SyncParam) param;
        Map<String, Map<String, Object>> resultMap = null;
        try {
            // bookJournal returns a map keyed by transfer bill id strings. Each value maps entry
            // id strings to book dates, possibly mixed with the marker keys skipped below.
            resultMap = (Map<String, Map<String, Object>>) DispatchServiceHelper.invokeBizService("fi",
                    "cas", "tmcbookservice", "bookJournal", new String[]{
                            SerializationUtils.toJsonString(p.getJournalInfoList())});
        } catch (KDException e) {
            //错误码为###时改用book接口登账
            if (!"###".equals(e.getErrorCode().getCode())) {
                // Any other error code propagates unchanged.
                throw e;
            }
            LOGGER.warn("invokeBizService bookJournal exception", e.getMessage());
            // The fallback book call's return value is discarded, so resultMap stays null and no
            // book dates are written back for this batch.
            DispatchServiceHelper.invokeBizService("fi",
                    "cas", "tmcbookservice", "book", new String[]{
                            SerializationUtils.toJsonString(p.getJournalInfoList())});
        }
        if (resultMap != null) {
            List<Long> ids = new ArrayList<>(resultMap.size());
            Map<Long, Date> entryIdBookDateMap = new HashMap<>(15);
            // Example: {"100": {"201": d1, "error": x}} gives ids [100] and the entry map
            // {201=d1}. Any key other than the two markers must parse as a long, or Long.valueOf
            // throws NumberFormatException.
            for (Map.Entry<String, Map<String, Object>> entry : resultMap.entrySet()) {
                String idKey = entry.getKey();
                ids.add(Long.valueOf(idKey));
                Map<String, Object> entryMap = entry.getValue();
                for (Map.Entry<String, Object> e : entryMap.entrySet()) {
                    String entryIdKey = e.getKey();
                    // Values that are not Dates are skipped, so those entries keep their stored
                    // bookdate.
                    if (!"noEntryData".equals(entryIdKey) && !"error".equals(entryIdKey)
                            && e.getValue() instanceof Date) {
                        Date bookdate = (Date) e.getValue();
                        entryIdBookDateMap.put(Long.valueOf(entryIdKey), bookdate);
                    }
                }
            }
            updateTransBillBookdate(p.getEntityName(), ids, entryIdBookDateMap);
        }
    }

    private void updateTransBillBookdate(String entityName, List<Long> ids, Map<Long, Date> entryIdBookDateMap) {
        // The always-true 1=1 filter is a base that the id condition is and-ed onto.
        QFilter transbillQF = new QFilter("1", "=", 1);
        transbillQF.and("id", "in", ids);
        // Only the header book date and each entry's pay status and book date are loaded; these
        // are all that this method reads or writes.
        DynamicObject[] tranBills = TmcDataServiceHelper.load(entityName,
                String.join(",", "transbillbookdate", "entrys.paystatus", "entrys.bookdate")
                , transbillQF.toArray());
        // If nothing is found, the method only logs and returns; nothing is saved.
        if (EmptyUtil.isEmpty(tranBills)) {
            LOGGER.info("查询划拨结果为空。");
            return;
        }
        List<DynamicObject> changedSet = new ArrayList<>(tranBills.length);
        for (DynamicObject tranBill : tranBills) {
            DynamicObjectCollection entries = tranBill.getDynamicObjectCollection("entrys");
            boolean changed = false;
            for (DynamicObject e : entries) {
                // Entries missing from the map, or whose stored date already equals the returned
                // one, are left as they are, so a bill with no real change is not saved.
                if (entryIdBookDateMap.containsKey(e.getPkValue())) {
                    Date bookdate = entryIdBookDateMap.get(e.getPkValue());
                    if (bookdate == null) {
                        continue;
                    }
                    Date entryBookdate = e.getDate("bookdate");
                    if (entryBookdate != null && bookdate.compareTo(entryBookdate) == 0) {
                        continue;
                    }
                    e.set("bookdate", entryIdBookDateMap.get(e.getPkValue()));
                    changed = true;
                }
            }
            // For a changed bill, the header date is recomputed from all entries, not only the
            // changed ones. For example, with paid entries booked on day 3 and day 5 and an unpaid
            // one on day 9, transbillbookdate becomes day 5. If no paid entry has a date, the
            // header keeps its old value.
            if (changed) {
                changedSet.add(tranBill);
                // 更新主信息上的入账日期为最大的入账日期
                Optional<Date> maxBookDate = entries.stream()
                        .filter(e -> FcaTransPayStatusEnum.isPaySuccess(e.getString("paystatus")) && e.getDate("bookdate") != null)
                        .map(e -> e.getDate("bookdate"))
                        .max(Date::compareTo);
                if (maxBookDate.isPresent()) {
                    tranBill.set("transbillbookdate", maxBookDate.get());
                }
            }

        }
        // All changed bills are saved in one call; if none changed, no save happens.
        if (EmptyUtil.isNoEmpty(changedSet)) {
            TmcDataServiceHelper.save(changedSet.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public void callBack(Param param) {
    }

    @Override
    public BranchCodeEnum getBranchCodeEnum() {
        return BranchCodeEnum.BOOK_JOURNAL;
    }

}
