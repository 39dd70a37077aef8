/*
 * Removes the bank journal entries booked for non-inner-account transfer bills whose entries are
 * in pay-failed or initial status. buildSyncParam selects those entries and narrows them against
 * the existing cas_bankjournal rows, returning null when nothing remains; valid and operation both
 * rebuild it. valid asks the cas tmcbookservice to check the deletion and turns any reported
 * problems into a failed result. operation always registers the work with a global EC session, so
 * transactionInvoke later calls cancelEntryBook asynchronously.
 */
package kd.tmc.fca.business.opservice.transbill.tx.branch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.business.opservice.transbill.bean.SyncParam;
import kd.tmc.fca.business.opservice.transbill.tx.BranchCodeEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;
import kd.tmc.fca.common.helper.TransBillHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 删除日记账
 */
public class DeleteJournalBranchService implements Branch<List<DynamicObject>, OperationResult> {
    /**
     * Logger for the begin and end trace messages.
     */
    private static final Log LOGGER = LogFactory.getLog(DeleteJournalBranchService.class);


    @Override
    public OperationResult valid(List<DynamicObject> billList) {
        LOGGER.info("DeleteCasBranchService valid begin");
        SyncParam syncParam = buildSyncParam(billList);
        // Starts as a default result, which is returned unchanged when there is nothing to check
        // or no problem is reported.
        OperationResult validResult = new OperationResult();
        if (syncParam == null) {
            return validResult;
        }
        // The service returns pairs whose right side is a message; a null or empty list means the
        // deletion is allowed.
        List<Pair<Long, String>> pairList = (List<Pair<Long, String>>) DispatchServiceHelper.invokeBizService(
                "fi", "cas", "tmcbookservice", "validateDeleteEntryJournal",
                new Object[]{syncParam.getEntityName(), new ArrayList<>(syncParam.getPkIdList()), syncParam.getEntryPkIdList()});
        StringBuilder validateMessage = new StringBuilder();
        if (pairList != null && !pairList.isEmpty()) {
            // All messages are joined, one per line, into a single failure message.
            pairList.forEach(e -> validateMessage.append(e.getRight()).append("\n"));
            validResult.setSuccess(false);
            validResult.setMessage(validateMessage.toString());
        }
        return validResult;
    }

    @Override
    public void operation(List<DynamicObject> billList, String scenesCode) {
        LOGGER.info("DeleteJournalBranchService operation begin");
        SyncParam syncParam = buildSyncParam(billList);
        if (syncParam == null) {
            return;
        }
        Set<String> pkIdStringList = syncParam.getPkIdList().stream().map(Object::toString).collect(Collectors.toSet());

        // There is no inline path here: the session opens with scenesCode as given, and
        // syncTxService is registered with this branch's code so that transactionInvoke runs
        // later.
        ECGlobalSession.begin(scenesCode, DBRoute.of("tmc"), true);
        ECGlobalSession.setBusinessType("transfer_sync");
        ECGlobalSession.setAsync(true);
        ECGlobalSession.setBusinessInfo(new ArrayList<>(pkIdStringList));
        ECGlobalSession.register("tmc", "fca", "syncTxService", syncParam, getBranchCodeEnum().getValue(),
                new ArrayList<>(pkIdStringList));
        LOGGER.info("DeleteInnerCasBranchService operation end");
    }

    @Override
    public void transactionInvoke(Param param) {
        SyncParam p = (SyncParam) param;
        // Passes the source entity name, the source bill ids and the entry ids, so the cas side
        // cancels the journals booked from those entries.
        DispatchServiceHelper.invokeBizService("fi", "cas", "tmcbookservice", "cancelEntryBook",
                new Object[]{p.getEntityName(), p.getPkIdList(), p.getEntryPkIdList()});
    }

    /**
     * Nothing needs to happen after the journals are cancelled.
     */
    @Override
    public void callBack(Param param) {

    }

    @Override
    public BranchCodeEnum getBranchCodeEnum() {
        return BranchCodeEnum.DELETE_JOURNAL;
    }

    private SyncParam buildSyncParam(List<DynamicObject> billList) {
        // 需要同步的数据
        SyncParam syncParam = null;
        if (billList == null || billList.isEmpty()) {
            return syncParam;
        }
        // The first bill's entity type becomes the source type in the journal query, so every bill
        // in the list must share that type.
        String entityName = billList.get(0).getDataEntityType().getName();
        Set<Object> pkIdList = new HashSet<>(10);
        List<Object> pkEntryIdList = new ArrayList<>(10);

        for (DynamicObject bill : billList) {
            // This is the reverse of the inner-account branch: inner-account transfers are skipped
            // here.
            if (TransBillHelper.isInnerAcctTrans(bill)) {
                continue;
            }
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entries) {
                String payStatus = entry.getString("paystatus");
                // Only PAYFAIL or INIT entries go on; every other status is skipped.
                if (!FcaTransPayStatusEnum.PAYFAIL.getValue().equals(payStatus) && !FcaTransPayStatusEnum.INIT.getValue().equals(payStatus)) {
                    continue;
                }
                pkIdList.add(bill.getPkValue());
                pkEntryIdList.add(entry.getPkValue());
            }
        }
        if (!pkIdList.isEmpty()) {
            QFilter filter = new QFilter("sourcebilltype", "=", entityName);
            filter.and("sourcebillid", "in", pkIdList);
            // Journals are looked up by source bill, not by entry, so rows for entries outside the
            // selection can also come back.
            DynamicObjectCollection bankJournals = QueryServiceHelper.query("cas_bankjournal", "sourcebillid, sourcebillentryid", filter.toArray());
            if (!bankJournals.isEmpty()) {
                Set<Object> existsEntryIdList = bankJournals.stream().filter(b -> EmptyUtil.isNoEmpty(b.get("sourcebillentryid"))).map(b -> b.get("sourcebillentryid")).collect(Collectors.toSet());
                // Entry ids are narrowed only when every journal row carries a distinct, non-empty
                // source entry id, because only then does the set size equal the row count. For
                // example, 3 rows with entry ids a, b and empty give a set of 2, so the selected
                // entries stay as they are.
                if (bankJournals.size() == existsEntryIdList.size()) {
                    pkEntryIdList.retainAll(existsEntryIdList);
                }
                Set<Object> existsIdList = bankJournals.stream().map(b -> b.get("sourcebillid")).collect(Collectors.toSet());
                // Bills with no journal row at all are dropped.
                pkIdList.retainAll(existsIdList);
                // Both lists must stay non-empty; otherwise null is returned and nothing is
                // deleted.
                if (!pkIdList.isEmpty() && !pkEntryIdList.isEmpty()) {
                    syncParam = new SyncParam(new ArrayList<>(pkIdList), pkEntryIdList, entityName, getBranchCodeEnum());
                }
            }
        }
        return syncParam;
    }

}
