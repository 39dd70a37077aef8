/*
 * Runs the branch service that BranchServiceFactory returns for a BranchCodeEnum against a batch
 * of transfer bills. By default it first takes a mutex lock on each bill, grouped by entity name
 * and branch code, and refuses the whole batch if any lock is held elsewhere. Locks that were
 * obtained are released once the operation ends, whether or not it failed. Every failure,
 * including a refused lock, reaches the caller as a KDBizException naming the branch.
 */
package kd.tmc.fca.business.opservice.transbill.tx.branch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fca.business.opservice.transbill.tx.BranchCodeEnum;
import kd.tmc.fca.business.opservice.transbill.tx.BranchServiceFactory;

public class TransferBillSyncMainBranch extends AbstractBranch<List<DynamicObject>, OperationResult>{

    /**
     * The logger is registered under AbstractBranch, so these log lines appear under that class
     * name.
     */
    private static final Log LOGGER = LogFactory.getLog(AbstractBranch.class);
    //同步加锁
    private boolean isInterrupt = true;

    public TransferBillSyncMainBranch(BranchCodeEnum branchCodeEnum) {
        // The branch implementation is chosen by code through the factory and handed to the
        // superclass, which exposes it as branch.
        super(BranchServiceFactory.getBranchService(branchCodeEnum));
    }

    public TransferBillSyncMainBranch(BranchCodeEnum branchCodeEnum, boolean isInterrupt) {
        super(BranchServiceFactory.getBranchService(branchCodeEnum));
        this.isInterrupt = isInterrupt;
    }

    @Override
    public void invoke(List<DynamicObject> billList, String scenesCode) {
        LOGGER.info("AbstractBranch syncInvoker begin");
        // A null or empty list returns before any lock is requested or operation called.
        if(billList == null || billList.isEmpty()){
            return;
        }
        if(isInterrupt){
            String entityName = billList.get(0).getDataEntityType().getName();
            // toMap throws on a duplicate bill id or a null billno, so each bill may appear only
            // once and must have a number; the numbers are used only in the lock-failure message.
            Map<String, String> pkIdNumberMap = billList.stream().collect(Collectors.toMap(b->String.valueOf(b.getPkValue()),b->b.getString("billno")));
            List<String> pkIdList = new ArrayList<>(pkIdNumberMap.keySet());
            List<String> requestIds = new ArrayList<>();
            List<String> requestFailIds = new ArrayList<>();
            try {
                Map<String, Boolean> lockResultMap = MutexServiceHelper.batchRequest(pkIdList, entityName, branch.getBranchCodeEnum().getValue());
                for (Map.Entry<String, Boolean> next : lockResultMap.entrySet()) {
                    String key = next.getKey();
                    if(Boolean.TRUE.equals(next.getValue())){
                        // Only ids whose lock was granted are recorded, so the finally block never
                        // releases a lock held by someone else.
                        requestIds.add(key);
                    }else{
                        requestFailIds.add(key);
                    }
                }
                // If any lock is refused, the operation never runs, even for the bills that were
                // locked.
                if(!requestFailIds.isEmpty()){
                    StringBuilder requestFailBuild = new StringBuilder();
                    for (String requestFailId : requestFailIds) {
                        requestFailBuild.append(pkIdNumberMap.get(requestFailId));
                        requestFailBuild.append(",");
                    }
                    String message = String.format(ResManager.loadKDString("“%1$s”，单据“%2$s”已被锁定，请稍后再试。",
                            "BillPayBranch_0", "tmc-fca-business", new Object[0]),
                            branch.getBranchCodeEnum().getName(),
                            requestFailBuild.substring(0, requestFailBuild.length() - 1));
                    throw new KDBizException(message);
                }
                branch.operation(billList, scenesCode);
            } catch (Exception e) {
                LOGGER.error("AbstractSynchronous invoker error:", e);
                throw new KDBizException(String.format(ResManager.loadKDString("“%1$s”，分支事务执行异常：%2$s", "BillPayBranch_1", "tmc-fca-business", new Object[0]),branch.getBranchCodeEnum().getName(), e.getMessage()));
            } finally {
                // Release runs on success and on failure, covering only the ids collected in
                // requestIds.
                MutexServiceHelper.batchRelease(requestIds, entityName, branch.getBranchCodeEnum().getValue());
            }
        }else{
            try {
                // Without locking, the operation runs directly, and its failures are wrapped in
                // the same branch-error message.
                branch.operation(billList, scenesCode);
            } catch (Exception e) {
                LOGGER.error("AbstractSynchronous invoker error:", e);
                throw new KDBizException(String.format(ResManager.loadKDString("“%1$s”，分支事务执行异常：%2$s", "BillPayBranch_1", "tmc-fca-business", new Object[0]),branch.getBranchCodeEnum().getName(), e.getMessage()));
            }
        }
    }
}
