/*
 * Stand-in for the host platform's eventual-consistency session. Branches registered while an
 * operation runs are kept, and run after the outermost operation commits: each registered service
 * (found by the name the registry binds) gets execute(param, null) with its parameter handed on as
 * JSON, then each callback set gets a committed result holding every branch's response.
 * Registrations of an operation that fails are dropped.
 */
package kd.bos.kdtx.sdk.session.ec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.host.Registry;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.common.invoke.DtxBranch;
import kd.bos.kdtx.common.invoke.DtxGlobalResult;
import kd.bos.kdtx.common.invoke.DtxResult;
import kd.bos.kdtx.sdk.api.DTXCallback;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ECGlobalSession {
    private static final Log LOGGER = LogFactory.getLog(ECGlobalSession.class);
    private static final List<Object[]> BRANCHES = new ArrayList<>();
    private static final Map<String, DTXCallback> CALLBACKS = new LinkedHashMap<>();
    private static int depth;

    public static void begin(String scenesCode, DBRoute route, boolean isEc) {
    }

    public static void setAsync(boolean async) {
    }

    public static void setBusinessType(String businessType) {
    }

    public static void setBusinessInfo(List<String> businessInfo) {
    }

    public static synchronized void register(String cloud, String app, String serviceName, Param param,
                                             String branchCode, List<String> businessInfo) {
        BRANCHES.add(new Object[]{serviceName, param});
    }

    public static void register(String cloud, String app, String serviceName, Param param,
                                String branchCode, String businessInfo) {
        register(cloud, app, serviceName, param, branchCode, List.of(businessInfo));
    }

    public static synchronized void setCallback(String app, DTXCallback callback) {
        CALLBACKS.put(app, callback);
    }

    /** The host opens the session part of an operation; returns the mark to drop back to. */
    public static synchronized int open() {
        depth++;
        return BRANCHES.size();
    }

    /** The operation failed: what it registered is dropped. */
    public static synchronized void discard(int mark) {
        depth--;
        BRANCHES.subList(mark, BRANCHES.size()).clear();
        if (depth == 0) {
            CALLBACKS.clear();
        }
    }

    /** The operation committed: after the outermost one, the branches run, then the callbacks. */
    public static void commit() {
        List<Object[]> branches;
        List<DTXCallback> callbacks;
        synchronized (ECGlobalSession.class) {
            if (--depth > 0 || BRANCHES.isEmpty()) {
                if (depth == 0) {
                    CALLBACKS.clear();
                }
                return;
            }
            branches = new ArrayList<>(BRANCHES);
            callbacks = new ArrayList<>(CALLBACKS.values());
            BRANCHES.clear();
            CALLBACKS.clear();
        }
        List<DtxBranch> done = new ArrayList<>();
        boolean committed = true;
        for (Object[] branch : branches) {
            EventualConsistencyService service = (EventualConsistencyService) Registry.ecService((String) branch[0]);
            if (service == null) {
                throw new IllegalStateException("no eventual-consistency service registered as " + branch[0]);
            }
            Object param = branch[1] == null ? null
                    : SerializationUtils.fromJsonString(SerializationUtils.toJsonString(branch[1]), branch[1].getClass());
            try {
                done.add(new DtxBranch(service.execute(param, null)));
            } catch (RuntimeException e) {
                LOGGER.error("eventual-consistency branch " + branch[0] + " failed", e);
                committed = false;
            }
        }
        DtxResult result = new DtxResult(new DtxGlobalResult(committed), done);
        for (DTXCallback callback : callbacks) {
            callback.callback(result);
        }
    }
}
