/* Stand-in for the host platform's executed eventual-consistency branch: its response. */
package kd.bos.kdtx.common.invoke;

public class DtxBranch {
    private final DtxResponse dtxResponse;

    public DtxBranch(DtxResponse dtxResponse) {
        this.dtxResponse = dtxResponse;
    }

    public DtxResponse getDtxResponse() {
        return dtxResponse;
    }
}
