/*
 * Runs one branch step of the transfer-bill distributed transaction while holding locks on the
 * bills it touches, then returns what the commit callback needs. It locks the bills named in the
 * SyncParam, calls the branch service's transactionInvoke, and releases the locks whatever
 * happens. The parameter is then wrapped in a CallbackParam and stored as JSON under "param" in
 * the response, where CallBackService reads it.
 */
package kd.tmc.fca.business.opservice.transbill.tx;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fca.business.opservice.transbill.bean.CallbackParam;
import kd.tmc.fca.business.opservice.transbill.bean.SyncParam;
import kd.tmc.fca.business.opservice.transbill.tx.branch.Branch;

/**
 * 调拨单事务同步服务接口类。<br>
 * Synchronization service interface class of object transfer bill transaction.
 * 
 */
public class SyncTxService extends EventualConsistencyService {

    private static final Log LOGGER = LogFactory.getLog(SyncTxService.class);

    /**
     * 远程事务统一入口方法。
     * @param param 远程事务同步参数
     * @param lastReturn 上次返回结果
     * @return 事务响应，含回调参数
     */
    @Override
    public DtxResponse execute(Object param, Object lastReturn) {
        LOGGER.info("SyncTxService execute begin");
        // A null parameter yields a response with no "param", which CallBackService skips.
        if (param == null) {
            return new CommonDtxResponse();
        }
        SyncParam p = (SyncParam)param;
        LOGGER.info("SyncTxService execute SyncParam:{}", p.toString());
        Set<String> successIds = null;
        // Only for the entity fca_transupbill are lock failures tolerated; the step then proceeds
        // even if some bills could not be locked.
        boolean isInterrupt = !("fca_transupbill".equals(p.getEntityName()));
        LockService lockService = new LockService(isInterrupt);
        try {
            // The IDs are turned into strings and gathered in a set, so a duplicate ID is locked
            // only once.
            successIds = lockService.startNetworkCtrl(p.getPkIdList().stream().map(String::valueOf).collect(Collectors.toSet()), p.getEntityName(), p.getBranchCode().getValue(), p.getBranchCode().getName());
            Branch<List<DynamicObject>, OperationResult> branch = BranchServiceFactory.getBranchService(p.getBranchCode());
            if (branch != null) {
                branch.transactionInvoke(p);
            }
        } finally {
            LOGGER.info("branchCode:{},mutex successIds:{}", p.getBranchCode().getValue(), successIds);
            // successIds stays null if startNetworkCtrl threw, and on its KDBizException it has
            // already released its own locks. An exception from the branch still propagates after
            // the release, so no response is built.
            if (successIds != null && !successIds.isEmpty()) {
                lockService.releaseDataMutex(successIds, p.getEntityName(), p.getBranchCode().getValue());
            }
        }
        CommonDtxResponse response = new CommonDtxResponse();
        response.put("param", SerializationUtils.toJsonString(new CallbackParam(p)));
        LOGGER.info("SyncTxService end ");
        return response;
    }

}
