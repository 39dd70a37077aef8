/*
 * Generates cas fund bills from transfer bill entries that have paid successfully but still have
 * iscashbill "0", then flags those entries in the entry table. operation collects the entries and
 * either registers syncTxService and CallBackService with a global EC session, or, with no scene
 * code, runs transactionInvoke and callBack inline. transactionInvoke skips entries that already
 * have a target bill, pushes the rest by BOTP conversion and stores the new ids on the SyncParam.
 * callBack re-queries the target bills and sets fiscashbill to '1' only on entries that actually
 * have one.
 */
package kd.tmc.fca.business.opservice.transbill.tx.branch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fca.business.opservice.transbill.bean.CallbackParam;
import kd.tmc.fca.business.opservice.transbill.bean.SyncParam;
import kd.tmc.fca.business.opservice.transbill.tx.BranchCodeEnum;
import kd.tmc.fca.business.opservice.transbill.tx.CallBackService;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;
import kd.tmc.fca.common.helper.FcaBotpHelper;
import kd.tmc.fca.common.helper.TransBillPushHelper;
import kd.tmc.fca.common.util.DbUtil;

/**
 * 转单资金业务单据
 */
public class PushCasBranchService implements Branch<List<DynamicObject>, OperationResult> {

    /**
     * Logger for the trace messages and the parameter dumps.
     */
    private static final Log LOGGER = LogFactory.getLog(PushCasBranchService.class);


    @Override
    public OperationResult valid(List<DynamicObject> billList) {
        return null;
    }

    @Override
    public void operation(List<DynamicObject> billList, String scenesCode) {
        LOGGER.info("PushCasBranchService operation begin");
        // pkIdList keeps the raw ids for the query filters, while pkIdStringList holds the same
        // ids as strings for the EC session's business info and keys.
        Set<Object> pkIdList = new HashSet<>(10);
        Set<String> pkIdStringList = new HashSet<>(10);
        // 需要同步数据的单据分录对象列表
        List<Object> unPushedEntryIds = new ArrayList<>(10);
        for (DynamicObject transBill : billList) {
            DynamicObjectCollection entries = transBill.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entries) {
                String payStatus = entry.getString("paystatus");
                // For example, a PAYSUCCESS entry with iscashbill "0" is queued, while a PAYFAIL
                // entry or one with iscashbill "1" is left out.
                if (FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(payStatus) && "0".equals(entry.getString("iscashbill"))) {
                    unPushedEntryIds.add(entry.getPkValue());
                    pkIdList.add(transBill.getPkValue());
                    pkIdStringList.add(String.valueOf(transBill.getPkValue()));
                }
            }
        }
        if (!unPushedEntryIds.isEmpty()) {
            // The first bill's entity type names the source for the whole list, so every bill must
            // share it; the target entity is derived from that type.
            String entityName = billList.get(0).getDataEntityType().getName();
            String targetEntityName = TransBillPushHelper.getCasTargetEntityName(entityName);
            SyncParam syncParam = new SyncParam(new ArrayList<>(pkIdList), unPushedEntryIds, entityName,
                    targetEntityName, getBranchCodeEnum());

            // With a scene code, the push and the flag update run later in the asynchronous EC
            // session, and CallBackService is registered as its fca callback.
            if (StringUtils.isNotBlank(scenesCode)) {
                ECGlobalSession.begin(scenesCode, DBRoute.of("tmc"), true);
                ECGlobalSession.setBusinessType("transfer_sync");
                ECGlobalSession.setAsync(true);
                ECGlobalSession.setBusinessInfo(new ArrayList<>(pkIdStringList));
                ECGlobalSession.register("tmc", "fca", "syncTxService", syncParam, getBranchCodeEnum().getValue(),
                        new ArrayList<>(pkIdStringList));
                ECGlobalSession.setCallback("fca", new CallBackService());
            } else {
                // The inline path runs the push first and the flag update second, because callBack
                // flags only entries whose target bill exists by then. Any failure becomes a
                // KDBizException with the original message.
                try {
                    LOGGER.info("PushCasBranchService operation SyncParam:{}", syncParam.toString());
                    this.transactionInvoke(syncParam);
                    this.callBack(new CallbackParam(syncParam));
                } catch (Exception e) {
                    throw new KDBizException(e.getMessage());
                }

            }

        }
        LOGGER.info("PushCasBranchService operation end");
    }

    @Override
    public void transactionInvoke(Param param) {

        SyncParam p = (SyncParam) param;
        // Finds entries that already have a target bill, so a rerun does not push them twice.
        DynamicObjectCollection casBills = QueryServiceHelper.query(p.getTargetEntityName(),
                "entry.e_sourcebillentryid", new QFilter[]{new QFilter("sourcebilltype", "=", p.getEntityName()),
                        new QFilter("entry.e_sourcebillid", "in", p.getPkIdList()), new QFilter("entry.e_sourcebillentryid",
                        "in", p.getEntryPkIdList())});
        List<Object> existsEntryPkIdList = casBills.stream().map(b -> b.get("entry.e_sourcebillentryid")).collect(Collectors.toList());
        List<Object> entryPkIdList = new ArrayList<>(p.getEntryPkIdList());
        // For example, entries {e1, e2, e3} with e2 already pushed leave {e1, e3} to push; if
        // every entry already exists, nothing is pushed and no target ids are set.
        entryPkIdList.removeAll(existsEntryPkIdList);
        if (!entryPkIdList.isEmpty()) {
            // Only the ids and entry ids are loaded, and pushBySpecifiedEntry then converts just
            // the remaining entries of these bills.
            DynamicObject[] bills = BusinessDataServiceHelper.load(p.getEntityName(), "id,entrys.id",
                    new QFilter[]{new QFilter("id", "in", p.getPkIdList().toArray())});
            // If none of the source bills can be loaded any more, nothing is pushed.
            if (bills.length == 0) {
                return;
            }
            DynamicObject[] targetBills = FcaBotpHelper.pushBySpecifiedEntry(bills, "entrys", new HashSet<>(entryPkIdList),
                    p.getTargetEntityName());
            if (targetBills.length == 0) {
                return;
            }
            // Before pay bills are handed to the push service, each one gets the payment identify
            // with type "1" and enable "1", read from cache.
            if ("cas_paybill".equals(((SyncParam) param).getTargetEntityName())) {
                DynamicObject paymentIdentify = BusinessDataServiceHelper.loadSingleFromCache(
                        "cas_paymentidentify",
                        new QFilter[]{new QFilter("type", "=", "1"), new QFilter("enable", "=", "1")});

                for (DynamicObject targetBill : targetBills) {
                    targetBill.set("paymentidentify", paymentIdentify);
                }
            }

            // The cas push service returns the ids of the created bills, and those ids are stored
            // on the parameter.
            List<Object> resultBillIds = (List<Object>) DispatchServiceHelper.invokeBizService("fi", "cas",
                    "FundTransPushService", "push", new Object[]{targetBills});
            p.setTargetPkIdList(resultBillIds);
            LOGGER.info("pushCas result pks：{}", resultBillIds);

        }
    }

    @Override
    public void callBack(Param param) {
        LOGGER.info("PushCasBranchService callBack param:{}", param.toString());
        CallbackParam syncParam = (CallbackParam) param;
        // Nothing is flagged when no entry ids were passed.
        if (syncParam.getEntryPkIdList() == null || syncParam.getEntryPkIdList().isEmpty()) {
            return;
        }
        // The target bills are queried again instead of relying on the push result, so only
        // entries whose target bill exists get flagged.
        DynamicObjectCollection casBills = QueryServiceHelper.query(syncParam.getTargetEntityName(),
                "entry.e_sourcebillentryid", new QFilter[]{new QFilter("sourcebilltype", "=", syncParam.getEntityName()),
                        new QFilter("entry.e_sourcebillid", "in", syncParam.getPkIdList()), new QFilter("entry.e_sourcebillentryid",
                        "in", syncParam.getEntryPkIdList())});
        List<Object> entryIdList = casBills.stream().map(c -> c.get("entry.e_sourcebillentryid"))
                .collect(Collectors.toList());
        // Narrows the parameter's own entry list in place to the entries that now have a target
        // bill.
        syncParam.getEntryPkIdList().retainAll(entryIdList);
        if (!syncParam.getEntryPkIdList().isEmpty()) {
            // Builds one batch parameter row per entry id.
            List<Object[]> paramList = syncParam.getEntryPkIdList().stream().map(id -> new Object[]{id}).collect(Collectors.toList());
            String sql = "UPDATE ";
            sql = sql.concat(getTableName(syncParam.getEntityName()));
            // The fiscashbill = '0' guard leaves rows that are already flagged untouched, so a
            // rerun changes nothing.
            sql = sql.concat(" SET fiscashbill = '1' WHERE fentryId = ? and fiscashbill = '0' ");
            // All rows go into one batch through DbUtil, passing the source entity name along with
            // the statement.
            DbUtil.executeBatchSql(syncParam.getEntityName(), sql, paramList);
        }

    }

    @Override
    public BranchCodeEnum getBranchCodeEnum() {

        return BranchCodeEnum.PUSH_CAS;
    }

    /**
     * 获取分录表名
     * @param entityName 单据名称
     * @return 表名
     */
    private String getTableName(String entityName) {
        // fca_transupbill maps to its own entry table, and any other entity name falls through to
        // the transdownbill entry table.
        return "fca_transupbill".equals(entityName) ? "t_fca_transupbill_entry" :
                "t_fca_transdownbill_entry";
    }
}
