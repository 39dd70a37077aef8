/* Stand-in for the host platform's result handed to a callback: the outcome and every branch. */
package kd.bos.kdtx.common.invoke;

import java.util.List;

public class DtxResult {
    private final DtxGlobalResult dtxGlobalResult;
    private final List<DtxBranch> branchList;

    public DtxResult(DtxGlobalResult dtxGlobalResult, List<DtxBranch> branchList) {
        this.dtxGlobalResult = dtxGlobalResult;
        this.branchList = branchList;
    }

    public DtxGlobalResult getDtxGlobalResult() {
        return dtxGlobalResult;
    }

    public List<DtxBranch> getBranchList() {
        return branchList;
    }
}
