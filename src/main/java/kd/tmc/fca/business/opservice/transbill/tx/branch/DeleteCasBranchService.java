/*
 * Cancels the cash bills pushed from transfer bill entries that are still in failed or initial pay
 * status. buildSyncParam finds those entries and the matching target bills, and returns null when
 * there is nothing to cancel; valid and operation each rebuild it from the bills they are given.
 * valid runs the target's cancel check and then a delete check, both in validate-only mode.
 * operation either registers the work on an async EC global session or calls transactionInvoke,
 * which asks the remote FundTransPushService to cancel the bills.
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
import kd.tmc.fca.common.helper.TransBillPushHelper;

/**
 * 取消出纳收付款单
 */
public class DeleteCasBranchService implements Branch<List<DynamicObject>, OperationResult> {

    private static final Log LOGGER = LogFactory.getLog(DeleteCasBranchService.class);

    @Override
    public OperationResult valid(List<DynamicObject> billList) {
        LOGGER.info("DeleteCasBranchService valid begin");
        SyncParam syncParam = buildSyncParam(billList);
        // With no target bills there is nothing to check, so an empty OperationResult is returned
        // rather than null.
        if (syncParam == null) {
            return new OperationResult();
        }
        // onlyvalidate asks the target operations to run their checks only; the other three
        // variables are passed through to them as they are.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("byfca", "true");
        operateOption.setVariableValue("currbizappid", "cas");
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("onlyvalidate", "true");
        OperationResult validResult = TmcOperateServiceHelper.execOperateWithoutThrow(getOpKey(syncParam.getTargetEntityName()),
                syncParam.getTargetEntityName(), syncParam.getTargetPkIdList().toArray(new Object[0]), operateOption);
        // The delete check runs only when the first check passed, so the returned result is either
        // the first check's failure or the delete check's outcome.
        if (validResult.isSuccess()) {
            validResult = TmcOperateServiceHelper.execOperateWithoutThrow("deletecheck",
                    syncParam.getTargetEntityName(), syncParam.getTargetPkIdList().toArray(), operateOption);
        }
        LOGGER.info("DeleteCasBranchService valid end");
        return validResult;
    }

    @Override
    public void operation(List<DynamicObject> billList, String scenesCode) {
        LOGGER.info("DeleteCasBranchService operation begin");
        SyncParam syncParam = buildSyncParam(billList);
        // Without target bills the branch does nothing: it neither registers a session branch nor
        // calls the service.
        if (syncParam == null) {
            return;
        }
        // Bill ids are turned into strings for the session's business info and registration; the
        // set drops duplicates.
        Set<String> pkIdStringList = syncParam.getPkIdList().stream().map(Object::toString).collect(Collectors.toSet());
        if (StringUtils.isNotBlank(scenesCode)) {
            // In this path the cancel is not run here; syncParam and this branch's code are
            // registered for syncTxService on a tmc-routed async session.
            ECGlobalSession.begin(scenesCode, DBRoute.of("tmc"), true);
            ECGlobalSession.setBusinessType("transfer_sync");
            ECGlobalSession.setAsync(true);
            ECGlobalSession.setBusinessInfo(new ArrayList<>(pkIdStringList));
            ECGlobalSession.register("tmc", "fca", "syncTxService", syncParam, getBranchCodeEnum().getValue(), new ArrayList(pkIdStringList));
        } else {
            try {
                LOGGER.info("DeleteCasBranchService operation SyncParam:{}", syncParam.toString());
                transactionInvoke(syncParam);
            }catch (Exception e){
                // Inline failures are logged with the full SyncParam, then rethrown as a
                // KDBizException that carries only the original message.
                LOGGER.error("DeleteCasBranchService operation error SyncParam:{}", syncParam.toString());
                throw new KDBizException(e.getMessage());
            }
        }
        LOGGER.info("DeleteCasBranchService operation end");
    }

    @Override
    public void transactionInvoke(Param param) {
        SyncParam p = (SyncParam) param;
        // The target ids are copied into a Long[], so any id that is not a Long makes toArray
        // throw ArrayStoreException.
        Long[] billIds = p.getTargetPkIdList().toArray(new Long[0]);
        DispatchServiceHelper.invokeBizService("fi", "cas", "FundTransPushService",
                "cancelPay", new Object[]{p.getTargetEntityName(), billIds});
    }

    @Override
    public void callBack(Param param) {
    }

    @Override
    public BranchCodeEnum getBranchCodeEnum() {
        return BranchCodeEnum.DELETE_CAS;
    }

    private String getOpKey(String entityNumber){
        // cas_paybill gets the cancel-pay check key; every other target entity gets the other key.
        return "cas_paybill".equals(entityNumber) ? "validcancelpay" : "validvancelrec";
    }

    private SyncParam buildSyncParam(List<DynamicObject> billList) {
        SyncParam syncParam = null;
        if (billList == null || billList.isEmpty()) {
            return syncParam;
        }
        Set<Object> pkIdList = new HashSet<>(10);
        List<Object> cancelledEntryIds = new ArrayList<>(6);
        // The entity name is taken from the first bill, and the target entity name is derived from
        // it, so all bills must share one entity type.
        String entityName = billList.get(0).getDataEntityType().getName();
        for (DynamicObject transBill : billList) {
            DynamicObjectCollection entries = transBill.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entries) {
                String payStatus = (String) entry.get("paystatus");
                // Only entries in PAYFAIL or INIT status with iscashbill equal to "0" qualify. A
                // bill joins pkIdList as soon as one of its entries qualifies.
                if ((FcaTransPayStatusEnum.PAYFAIL.getValue().equals(payStatus)
                        || FcaTransPayStatusEnum.INIT.getValue().equals(payStatus))
                        && "0".equals(entry.getString("iscashbill"))) {
                    cancelledEntryIds.add(entry.getPkValue());
                    pkIdList.add(transBill.getPkValue());
                }
            }
        }
        if (!cancelledEntryIds.isEmpty()) {
            String targetEntityName = TransBillPushHelper.getCasTargetEntityName(entityName);
            // Target bills must name this entity as their source type and reference one of the
            // collected bill ids and one of the collected entry ids. The two in-lists are matched
            // independently, not as pairs.
            DynamicObjectCollection casBills = QueryServiceHelper.query(targetEntityName, "id",
                    new QFilter[]{new QFilter("sourcebilltype", "=", entityName),
                            new QFilter("entry.e_sourcebillid", "in", pkIdList),
                            new QFilter("entry.e_sourcebillentryid", "in", cancelledEntryIds)});
            // Several qualifying entries can point to the same target bill, so the ids are made
            // distinct.
            List<Object> toCancelledBillIds = casBills.stream().map(d -> d.get("id")).distinct().collect(Collectors.toList());
            // If no target bill is found, null is returned, just as for an empty list or when no
            // entry qualifies.
            if (!toCancelledBillIds.isEmpty()) {
                syncParam = new SyncParam(new ArrayList(pkIdList), cancelledEntryIds, entityName,
                        toCancelledBillIds, targetEntityName, getBranchCodeEnum());
            }
        }
        return syncParam;
    }
}
