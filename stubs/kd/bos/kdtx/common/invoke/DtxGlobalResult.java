/* Stand-in for the host platform's outcome of an eventual-consistency transaction. */
package kd.bos.kdtx.common.invoke;

public class DtxGlobalResult {
    private final boolean committed;

    public DtxGlobalResult(boolean committed) {
        this.committed = committed;
    }

    public boolean isCommitted() {
        return committed;
    }
}
