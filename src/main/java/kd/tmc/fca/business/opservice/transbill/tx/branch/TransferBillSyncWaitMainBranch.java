/*
 * Runs a branch operation on a batch of bills while holding network-control locks on them. invoke
 * collects the bills' primary keys and acquires locks for them through LockService. It then hands
 * the bills to the branch service that BranchServiceFactory picks for the BranchCodeEnum. Whatever
 * locks were acquired are released in finally, even when the operation fails. Any exception is
 * logged and rethrown as a KDBizException that names the branch.
 */
package kd.tmc.fca.business.opservice.transbill.tx.branch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fca.business.opservice.transbill.tx.BranchCodeEnum;
import kd.tmc.fca.business.opservice.transbill.tx.BranchServiceFactory;
import kd.tmc.fca.business.opservice.transbill.tx.LockService;

public class TransferBillSyncWaitMainBranch  extends AbstractBranch<List<DynamicObject>, OperationResult>{

    private final static Log LOGGER = LogFactory.getLog(AbstractBranch.class);

    private final BranchCodeEnum branchCodeEnum;

    /**
     * Passed to LockService on every invoke; it is true unless the two-argument constructor sets
     * it.
     */
    private boolean isInterrupt = true;

    public TransferBillSyncWaitMainBranch(BranchCodeEnum branchCodeEnum) {
        super(BranchServiceFactory.getBranchService(branchCodeEnum));
        this.branchCodeEnum = branchCodeEnum;
    }

    public TransferBillSyncWaitMainBranch(BranchCodeEnum branchCodeEnum,boolean isInterrupt){
        super(BranchServiceFactory.getBranchService(branchCodeEnum));
        this.branchCodeEnum = branchCodeEnum;
        this.isInterrupt = isInterrupt;
    }

    @Override
    public void invoke(List<DynamicObject> billList, String scenesCode) {
        LOGGER.info("AbstractBranch syncInvoker begin");
        // Null or empty input returns without locking anything; otherwise every bill is locked
        // under the first bill's entity name.
        if(billList == null || billList.isEmpty()){
            return;
        }
        // Stays null if locking throws, so the finally block then releases nothing.
        Set<String> successIds = null;
        String entityName = billList.get(0).getDataEntityType().getName();
        LockService lockService = new LockService(isInterrupt);
        // Collectors.toMap throws IllegalStateException when two bills share a primary key; like a
        // lock or operation failure, it is caught below and rethrown as KDBizException.
        try {
            /*
              支付网控
             */
            Map<String, String> pkIdNumberMap = billList.stream()
                    .collect(Collectors.toMap(b -> String.valueOf(b.getPkValue()), b -> b.getString("billno")));
            List<String> pkIdList = new ArrayList<>(pkIdNumberMap.keySet());
            successIds = lockService.startNetworkCtrl(new HashSet<>(pkIdList), entityName, branchCodeEnum.getValue(),branchCodeEnum.getName());
            // Runs only after startNetworkCtrl returns; the ids it returned are released in
            // finally whether or not this call succeeds.
            branch.operation(billList,scenesCode);
        } catch (Exception e) {
            LOGGER.error("AbstractSynchronous invoker error:", e);
            throw new KDBizException(String.format(ResManager.loadKDString("“%1$s”，分支事务执行异常：%2$s", "BillPayBranch_1", "tmc-fca-business", new Object[0]), this.branch.getBranchCodeEnum().getName(), e.getMessage()));
        } finally {
            /*
             * 支付释放互斥
             */
            LOGGER.info("branchCode:{},mutex successIds:{}", branchCodeEnum.getValue(), successIds);
            // Releases exactly the ids startNetworkCtrl returned, not the whole input set.
            if (successIds != null && !successIds.isEmpty()) {
                lockService.releaseDataMutex(successIds, entityName, branchCodeEnum.getValue());
            }

        }
    }
}
