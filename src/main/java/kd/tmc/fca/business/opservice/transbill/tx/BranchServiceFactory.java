/*
 * Maps each transfer-bill branch code to the one branch service that runs that remote transaction
 * step and also handles its commit callback. The table is filled once when the class loads and is
 * only read afterwards. SyncTxService looks up the service for the step it executes, and
 * CallBackService looks it up again from the branch code carried back in the response, so both
 * reach the same instance.
 */
package kd.tmc.fca.business.opservice.transbill.tx;

import java.util.EnumMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.fca.business.opservice.transbill.tx.branch.BookJournalBranchService;
import kd.tmc.fca.business.opservice.transbill.tx.branch.Branch;
import kd.tmc.fca.business.opservice.transbill.tx.branch.DeleteCasBranchService;
import kd.tmc.fca.business.opservice.transbill.tx.branch.DeleteIfmBranchService;
import kd.tmc.fca.business.opservice.transbill.tx.branch.DeleteInnerCasBranchService;
import kd.tmc.fca.business.opservice.transbill.tx.branch.DeleteJournalBranchService;
import kd.tmc.fca.business.opservice.transbill.tx.branch.PushCasBranchService;
import kd.tmc.fca.business.opservice.transbill.tx.branch.PushIfmBranchService;
import kd.tmc.fca.business.opservice.transbill.tx.branch.PushInnerCasBranchService;

/**
 * 调拨单远程事务分支服务工厂类。<br>
 * Branch Service factory class of remote transaction.
 * 
 */
public class BranchServiceFactory {

    /**
     * Each service is created once here and shared by every call for that code. A code with no
     * entry gives null, and both callers check for that before use.
     */
    private static final EnumMap<BranchCodeEnum, Branch<List<DynamicObject>, OperationResult>> BRANCH_MAP = new EnumMap<>(BranchCodeEnum.class);

    static {
        BRANCH_MAP.put(BranchCodeEnum.PUSH_CAS, new PushCasBranchService());
        BRANCH_MAP.put(BranchCodeEnum.PUSH_INNER_CAS, new PushInnerCasBranchService());
        BRANCH_MAP.put(BranchCodeEnum.PUSH_IFM, new PushIfmBranchService());
        BRANCH_MAP.put(BranchCodeEnum.BOOK_JOURNAL, new BookJournalBranchService());
        BRANCH_MAP.put(BranchCodeEnum.DELETE_CAS, new DeleteCasBranchService());
        BRANCH_MAP.put(BranchCodeEnum.DELETE_INNER_CAS, new DeleteInnerCasBranchService());
        BRANCH_MAP.put(BranchCodeEnum.DELETE_IFM, new DeleteIfmBranchService());
        BRANCH_MAP.put(BranchCodeEnum.DELETE_JOURNAL, new DeleteJournalBranchService());
    }

    /**
     * get branch service instance template.
     * @param branchEnum has value with branch state
     * @return branch service of the given code, or null if none is registered
     */
    public static Branch<List<DynamicObject>, OperationResult> getBranchService(BranchCodeEnum branchEnum) {
        return BRANCH_MAP.get(branchEnum);
    }

    /**
     * Throwing here stops the class from being instantiated even through reflection, which leaves
     * only the static lookup.
     */
    private BranchServiceFactory() {
        throw new IllegalStateException("Utility class");
    }
}
