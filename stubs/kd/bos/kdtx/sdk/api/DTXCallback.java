/* Stand-in for the host platform's callback of an eventual-consistency transaction. */
package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResult;

public interface DTXCallback {
    void callback(DtxResult dtxResult);
}
