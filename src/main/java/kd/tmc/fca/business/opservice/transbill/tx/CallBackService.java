/*
 * Receives the outcome of the distributed transaction and, only when it has committed, hands each
 * branch's callback parameters back to the matching branch service. The parameters come from the
 * "param" entry that SyncTxService.execute writes as JSON into its response. They are parsed into
 * a CallbackParam, whose branch code selects the service from BranchServiceFactory. A transaction
 * that was not committed triggers no callbacks at all.
 */
package kd.tmc.fca.business.opservice.transbill.tx;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxBranch;
import kd.bos.kdtx.common.invoke.DtxGlobalResult;
import kd.bos.kdtx.common.invoke.DtxResult;
import kd.bos.kdtx.sdk.api.DTXCallback;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fca.business.opservice.transbill.bean.CallbackParam;
import kd.tmc.fca.business.opservice.transbill.tx.branch.Branch;

/**
 * 调拨单事务回调服务接口类。<br>
 * Callback service interface class of object transfer bill transaction.
 * 
 */
public class CallBackService implements DTXCallback {

    private static final Log LOGGER = LogFactory.getLog(CallBackService.class);

    @Override
    public void callback(DtxResult dtxResult) {

        LOGGER.info("CallBackService callback begin");
        DtxGlobalResult globalResult = dtxResult.getDtxGlobalResult();
        List<DtxBranch> branches = dtxResult.getBranchList();
        // 仅处理已提交的事务
        if (globalResult.isCommitted()) {
            for (DtxBranch dtxBranch : branches) {
                // A branch with no response, or whose response lacks "param" (as when execute got
                // a null parameter), is skipped rather than failing the whole callback.
                if (dtxBranch.getDtxResponse() != null) {
                    CommonDtxResponse dtxResponse = (CommonDtxResponse)dtxBranch.getDtxResponse();
                    LOGGER.info("CallBackService callback param:{}", dtxResponse.get("param"));
                    if (dtxResponse.get("param") != null) {
                        CallbackParam callbackParam = SerializationUtils.fromJsonString(dtxResponse.getString("param"), CallbackParam.class);
                        // An unregistered branch code gives null and is ignored.
                        Branch<List<DynamicObject>, OperationResult> branch = BranchServiceFactory.getBranchService(callbackParam.getBranchCode());
                        if (branch != null) {
                            branch.callBack(callbackParam);
                        }
                    }
                }
            }
        }
        LOGGER.info("CallBackService callback end");
    }
}
