/*
 * Receives the saved bills as the observer argument and runs one sync branch for each
 * BranchCodeEnum constant. Every branch gets the whole list and the same scene code, and the
 * branches run in declaration order.
 */
package kd.tmc.fca.business.opservice.transbill.observer;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fca.business.opservice.transbill.tx.BranchCodeEnum;
import kd.tmc.fca.business.opservice.transbill.tx.branch.TransferBillSyncWaitMainBranch;

/**
 * 划拨单同步观察者：付款状态同步保存后，依次执行各事务分支（生成、删除下游单据及日记账），
 * 每个分支经付款网控包装后登记到最终一致性事务。上划单的网控不中断。
 */
public class BillSyncObserver implements Observer {

    /**
     * 最终一致性事务场景编码
     */
    private static final String SCENES_CODE = "FCA_TRANSBILL_SYNC";

    @Override
    @SuppressWarnings("unchecked")
    public void update(Observable o, Object arg) {
        // The argument must be a list of bills; an empty or null list ends the call before any
        // branch runs.
        List<DynamicObject> billList = (List<DynamicObject>) arg;
        if (billList == null || billList.isEmpty()) {
            return;
        }
        // The first bill's entity type decides for the whole list: only fca_transupbill turns
        // interruption off.
        boolean isInterrupt = !"fca_transupbill".equals(billList.get(0).getDataEntityType().getName());
        for (BranchCodeEnum branchCode : BranchCodeEnum.values()) {
            new TransferBillSyncWaitMainBranch(branchCode, isInterrupt).invoke(billList, SCENES_CODE);
        }
    }
}
