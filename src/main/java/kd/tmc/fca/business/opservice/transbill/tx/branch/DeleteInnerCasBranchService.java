/*
 * Cancels the cas bills generated from inner-account transfer entries that are still in pay-failed
 * or initial status and whose inner cash bill flag is "0". buildSyncParam selects those entries
 * and queries their target bills, and both valid and operation rebuild it, so they work on the
 * same targets; a null result means there is nothing to do. valid runs the target entity's
 * validation operation and then deletecheck, both in validate-only mode. operation either
 * registers the work with a global EC session for asynchronous execution through syncTxService or,
 * with no scene code, calls transactionInvoke directly.
 */
package kd.tmc.fca.business.opservice.transbill.tx.branch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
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
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fca.business.opservice.transbill.bean.SyncParam;
import kd.tmc.fca.business.opservice.transbill.tx.BranchCodeEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;
import kd.tmc.fca.common.helper.TransBillHelper;
import kd.tmc.fca.common.helper.TransBillPushHelper;

/**
 * 删除内转指令 对应的资金交易单
 */
public class DeleteInnerCasBranchService implements Branch<List<DynamicObject>, OperationResult> {

    /**
     * Shared logger for the begin and end trace messages and the SyncParam dump.
     */
    private static final Log LOGGER = LogFactory.getLog(DeleteInnerCasBranchService.class);


    @Override
    public OperationResult valid(List<DynamicObject> billList) {
        LOGGER.info("DeleteInnerCasBranchService valid begin");
        // A null SyncParam means no entry qualified or no target bill exists, so an empty default
        // result is returned and nothing is validated.
        SyncParam syncParam = buildSyncParam(billList);
        if (syncParam == null) {
            return new OperationResult();
        }

        // Both checks share these options; onlyvalidate set to "true" makes them validate without
        // running the operation itself.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("byfca", "true");
        operateOption.setVariableValue("skipMatchValid", "true");

        operateOption.setVariableValue("currbizappid", "cas");
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("onlyvalidate", "true");

        OperationResult validResult
                = TmcOperateServiceHelper.execOperateWithoutThrow(this.getOpKey(syncParam.getTargetEntityName()),
                syncParam.getTargetEntityName(), syncParam.getTargetPkIdList().toArray(new Object[0]), operateOption);

        // deletecheck runs only after the first check succeeds, so the returned result holds the
        // first failure found.
        if (validResult.isSuccess()) {
            validResult = TmcOperateServiceHelper.execOperateWithoutThrow("deletecheck",
                    syncParam.getTargetEntityName(), syncParam.getTargetPkIdList().toArray(), operateOption);
        }

        LOGGER.info("DeleteInnerCasBranchService valid end");
        return validResult;
    }

    @Override
    public void operation(List<DynamicObject> billList, String scenesCode) {
        LOGGER.info("DeleteInnerCasBranchService operation begin");
        SyncParam syncParam = buildSyncParam(billList);
        if (syncParam == null) {
            return;
        }
        // The set turns the source bill ids into unique strings, which serve as the EC session's
        // business info and keys.
        Set<String> pkIdStringList = syncParam.getPkIdList().stream().map(Object::toString).collect(Collectors.toSet());

        // With a scene code the work is deferred: the session opens on the tmc route and
        // syncTxService is registered with this branch's code, so transactionInvoke runs later and
        // asynchronously, not here.
        if (StringUtils.isNotBlank(scenesCode)) {
            ECGlobalSession.begin(scenesCode, DBRoute.of("tmc"), true);
            ECGlobalSession.setBusinessType("transfer_sync");
            ECGlobalSession.setAsync(true);
            ECGlobalSession.setBusinessInfo(new ArrayList<>(pkIdStringList));
            ECGlobalSession.register("tmc", "fca", "syncTxService", syncParam, getBranchCodeEnum().getValue(),
                    new ArrayList<>(pkIdStringList));
        } else {
            // Without a scene code the cancellation runs inline, and any failure is rethrown as a
            // KDBizException that carries only the message.
            try {
                LOGGER.info("DeleteInnerCasBranchService operation SyncParam:{}", syncParam.toString());
                transactionInvoke(syncParam);
            } catch (Exception e) {
                throw new KDBizException(e.getMessage());
            }
        }
        LOGGER.info("DeleteInnerCasBranchService operation end");
    }

    @Override
    public void transactionInvoke(Param param) {
        SyncParam p = (SyncParam) param;

        // Every target id from the query in buildSyncParam must be a Long, because storing any
        // other type into this typed array throws ArrayStoreException.
        Long[] billIds = p.getTargetPkIdList().toArray(new Long[0]);
        // cancelPay receives the target entity name and the target ids, and cancels the payment on
        // the cas side.
        DispatchServiceHelper.invokeBizService("fi", "cas",
                "FundTransPushService", "cancelPay", new Object[]{p.getTargetEntityName(), billIds});
    }

    /**
     * Nothing needs to happen after the cancellation.
     */
    @Override
    public void callBack(Param param) {
    }

    @Override
    public BranchCodeEnum getBranchCodeEnum() {
        return BranchCodeEnum.DELETE_INNER_CAS;
    }

    /**
     * Picks the validation operation key: "cas_paybill" maps to validcancelpay, and every other
     * target entity maps to validvancelrec.
     */
    private String getOpKey(String entityNumber) {
        return "cas_paybill".equals(entityNumber) ? "validcancelpay" : "validvancelrec";
    }

    /**
     * 划转系统操作时
     * 内部账户划转中 支付失败或初始状态、且内部账户资金单据标识为0的分录才处理
     * 参数解析
     *
     * @param billList 划转数据
     */
    private SyncParam buildSyncParam(List<DynamicObject> billList) {
        // 需要同步的数据
        SyncParam syncParam = null;
        // Null or empty input returns null, which callers treat as nothing to do.
        if (billList == null || billList.isEmpty()) {
            return syncParam;
        }
        // The set keeps each source bill id once, even when several of that bill's entries
        // qualify.
        Set<Object> pkIdList = new HashSet<>(10);
        // 需要同步数据的单据分录对象列表
        List<Object> cancelledEntryIds = new ArrayList<>(10);
        for (DynamicObject transBill : billList) {
            // Only inner-account transfers are handled here; all other bills are skipped.
            if (!TransBillHelper.isInnerAcctTrans(transBill)) {
                continue;
            }
            DynamicObjectCollection entries = transBill.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entries) {
                String payStatus = (String) entry.get("paystatus");
                // For example, an entry with paystatus PAYFAIL and flag "0" is collected, while a
                // PAYSUCCESS entry, or one with any other flag value, is not.
                if ((FcaTransPayStatusEnum.PAYFAIL.getValue().equals(payStatus) || FcaTransPayStatusEnum.INIT.getValue().equals(payStatus))
                        && "0".equals(entry.getString("isinneracccashbill"))) {
                    cancelledEntryIds.add(entry.getPkValue());
                    pkIdList.add(transBill.getPkValue());
                }
            }
        }
        if (!cancelledEntryIds.isEmpty()) {
            // The first bill's entity type is used as the source type for the whole list, so every
            // bill in it must share that type.
            String entityName = billList.get(0).getDataEntityType().getName();
            String targetEntityName = TransBillPushHelper.getInnerAccTransCasTargetEntityName(entityName);
            // Target bills are matched by source type, source bill id and entry-level source entry
            // id, so only bills generated from the selected entries are found.
            DynamicObjectCollection casBills = QueryServiceHelper.query(targetEntityName, "id",
                    new QFilter[]{new QFilter("sourcebilltype", "=", entityName), new QFilter("sourcebillid",
                            "in", pkIdList), new QFilter("entry.e_sourcebillentryid",
                            "in", cancelledEntryIds)});
            // distinct removes repeated ids, because a target bill with several matching entries
            // comes back once for each entry row.
            List<Object> toCancelledBillIds = casBills.stream().map(d -> d.get("id")).distinct().collect(Collectors.toList());
            // When no generated target bill exists there is nothing to cancel, and null is
            // returned even though some entries qualified.
            if (!toCancelledBillIds.isEmpty()) {
                syncParam = new SyncParam(new ArrayList<>(pkIdList), cancelledEntryIds, entityName,
                        toCancelledBillIds, targetEntityName, getBranchCodeEnum());
            }
        }
        return syncParam;
    }


}
