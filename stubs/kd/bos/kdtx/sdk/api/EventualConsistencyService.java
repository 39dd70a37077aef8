/* Stand-in for the host platform's eventual-consistency service: runs a registered branch. */
package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class EventualConsistencyService {
    public abstract DtxResponse execute(Object param, Object lastReturn);
}
