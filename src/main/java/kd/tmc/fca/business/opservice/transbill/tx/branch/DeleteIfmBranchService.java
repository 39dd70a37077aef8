/*
 * Cancels the internal financing bills pushed from inner-account transfer bills whose entries are
 * still in failed or initial pay status. buildSyncParam gathers the qualifying entries and the
 * target bills created from them, and returns null when there are none. valid runs a validate-only
 * cancel check on those bills. operation registers the cancel on an async EC global session or,
 * without a scenes code, runs transactionInvoke, which executes the cancel operation on the
 * targets.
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fca.business.opservice.transbill.bean.SyncParam;
import kd.tmc.fca.business.opservice.transbill.tx.BranchCodeEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;
import kd.tmc.fca.common.helper.TransBillHelper;
import kd.tmc.fca.common.helper.TransBillPushHelper;

public class DeleteIfmBranchService implements Branch<List<DynamicObject>, OperationResult> {

    private static final Log LOGGER = LogFactory.getLog(DeleteIfmBranchService.class);

    @Override
    public OperationResult valid(List<DynamicObject> billList) {
        LOGGER.info("DeleteIfmBranchService valid begin");
        SyncParam syncParam = buildSyncParam(billList);
        // With no target bills there is nothing to check, so an empty OperationResult is returned
        // rather than null.
        if (syncParam == null) {
            return new OperationResult();
        }
        OperateOption operateOption = OperateOption.create();
        // Only onlyvalidate is set, so validatecancel is asked to check the target bills without
        // cancelling them.
        operateOption.setVariableValue("onlyvalidate", "true");
        OperationResult validResult = TmcOperateServiceHelper.execOperateWithoutThrow(
                "validatecancel", syncParam.getTargetEntityName(),
                syncParam.getTargetPkIdList().toArray(), operateOption);
        LOGGER.info("DeleteIfmBranchService valid end");
        return validResult;
    }

    @Override
    public void operation(List<DynamicObject> billList, String scenesCode) {
        LOGGER.info("DeleteIfmBranchService operation begin");
        SyncParam syncParam = buildSyncParam(billList);
        // Without target bills, neither a session branch nor the cancel operation is started.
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
                LOGGER.info("DeleteIfmBranchService operation SyncParam:{}", syncParam.toString());
                transactionInvoke(syncParam);
            }catch (Exception e){
                // Inline failures are rethrown as a KDBizException that carries only the message;
                // unlike the cash branch, nothing is logged first.
                throw new KDBizException(e.getMessage());
            }
        }
        LOGGER.info("DeleteIfmBranchService operation end");
    }

    @Override
    public void transactionInvoke(Param param) {
        SyncParam p = (SyncParam) param;
        // Runs canclepay on every target bill with default options, through execOperate rather
        // than the WithoutThrow variant used by valid. valid is not re-run here.
        TmcOperateServiceHelper.execOperate("canclepay", p.getTargetEntityName(), p.getTargetPkIdList().toArray(), OperateOption.create());
    }

    @Override
    public void callBack(Param param) {
    }

    @Override
    public BranchCodeEnum getBranchCodeEnum() {
        return BranchCodeEnum.DELETE_IFM;
    }

    private SyncParam buildSyncParam(List<DynamicObject> billList) {
        SyncParam syncParam = null;
        if (billList == null || billList.isEmpty()) {
            return syncParam;
        }
        Set<Object> pkIdList = new HashSet<>(10);
        List<Object> cancelledEntryIds = new ArrayList<>(5);
        // The entity name comes from the first bill and decides the target entity, so all bills
        // must share one entity type.
        String entityName = billList.get(0).getDataEntityType().getName();
        for (DynamicObject transBill : billList) {
            //仅处理内部账户划拨
            if (!TransBillHelper.isInnerAcctTrans(transBill)) {
                continue;
            }
            DynamicObjectCollection entries = transBill.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entries) {
                String payStatus = (String) entry.get("paystatus");
                // The flag is read with get rather than getString, so an entry qualifies only when
                // isifmbill holds the String "0".
                if ((FcaTransPayStatusEnum.PAYFAIL.getValue().equals(payStatus)
                        || FcaTransPayStatusEnum.INIT.getValue().equals(payStatus))
                        && "0".equals(entry.get("isifmbill"))) {
                    cancelledEntryIds.add(entry.getPkValue());
                    pkIdList.add(transBill.getPkValue());
                }
            }
        }
        if (!cancelledEntryIds.isEmpty()) {
            String targetEntityName = TransBillPushHelper.getIfmTargetEntityName(entityName);
            // Target bills are matched on source type and source entry id alone; pkIdList is not
            // part of the filter. sourcebillentryid is selected, but only id is used.
            DynamicObjectCollection ifmBills = QueryServiceHelper.query(targetEntityName, "id, sourcebillentryid",
                    new QFilter[]{new QFilter("sourcebilltype", "=", entityName),
                            new QFilter("sourcebillentryid", "in", cancelledEntryIds)});
            // Several qualifying entries can share one target bill, so the ids are made distinct.
            List<Object> toBeCancelIfmBillIds = ifmBills.stream().map(d -> d.get("id")).distinct().collect(Collectors.toList());
            // If no target bill is found, null is returned, just as when no entry qualifies.
            if (!toBeCancelIfmBillIds.isEmpty()) {
                syncParam = new SyncParam(new ArrayList(pkIdList), cancelledEntryIds, entityName,
                        toBeCancelIfmBillIds, targetEntityName, getBranchCodeEnum());
            }
        }
        return syncParam;
    }
}
