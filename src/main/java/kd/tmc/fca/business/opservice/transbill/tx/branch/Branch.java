/*
 * Contract for one transaction branch over bills of type T. valid reports, as R, whether the
 * branch may run; operation builds the sync parameter and runs or registers the work;
 * transactionInvoke does the work from a Param; getBranchCodeEnum identifies the branch.
 */
package kd.tmc.fca.business.opservice.transbill.tx.branch;

import kd.bos.kdtx.common.Param;
import kd.tmc.fca.business.opservice.transbill.tx.BranchCodeEnum;

/**
 * 事务分支
 */
public interface Branch<T, R> {

    /**
     * 校验分支操作能否执行
     *
     * @param billList 业务单据列表
     */
    R valid(T billList);

    /**
     * 构建同步参数并执行操作
     *
     * @param billList 业务单据列表
     */
    void operation(T billList, String scenesCode);

    /**
     * 执行事务分支的实际操作
     *
     * @param param 事务参数
     */
    void transactionInvoke(Param param);

    /**
     * 事务回调
     *
     * @param param 事务参数
     */
    void callBack(Param param);


    BranchCodeEnum getBranchCodeEnum();
}
