/*
 * Takes and releases DataMutex locks on a set of bill IDs so that two runs of the same branch step
 * cannot work on one bill at once. startNetworkCtrl asks for all the locks in one batch, then
 * retries only the IDs that failed, sleeping between rounds, and returns the IDs it now holds. The
 * caller must pass that set to releaseDataMutex when done, which also empties it. The isInterrupt
 * flag chooses between throwing once the retries run out and quietly returning only the locks that
 * were won.
 */
package kd.tmc.fca.business.opservice.transbill.tx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 网络控制服务类。
 * 
 */
public class LockService {

    private static final Log LOGGER = LogFactory.getLog(LockService.class);

    private boolean isInterrupt = true;

    /**
     * 最大尝试数。
     */
    private static final int MUTEX_TRY_AGAIN = 600;

    /**
     * 休眠时间（毫秒）。
     */
    private static final int SLEEP_MS = 100;

    public LockService() {

    }

    /**
     * 构造函数，传入 isInterrupt
     * 
     * @param isInterrupt 互斥锁申请失败时是否抛出异常中断处理。
     */
    public LockService(boolean isInterrupt) {
        this.isInterrupt = isInterrupt;
    }

    /**
     * 开始网络控制。
     *
     * @param srcBillIds 源单ID集合。
     * @param entityKey 实体标识。
     * @param branchCode 分支编码。
     * @param branchCodeName 分支编码名称。
     * @return 成功申请的互斥锁的ID列表。
     */
    public Set<String> startNetworkCtrl(Set<String> srcBillIds, String entityKey, String branchCode, String branchCodeName) {
        // An empty input returns a new empty set, so the result is never null and can always be
        // passed to releaseDataMutex.
        if (srcBillIds.isEmpty()) {
            LOGGER.info("return, srcBillIds.isEmpty");
            return new HashSet<>();
        }
        return doStartNetworkCtrlAgain(srcBillIds, entityKey, branchCode, branchCodeName);
    }

    /**
     * Makes one batch request and splits the outcome into left, the IDs now locked, and right, the
     * IDs that could not be locked. If the request throws IOException and isInterrupt is false,
     * both sets come back empty, so the retry loop sees no failures and stops.
     */
    private Pair<Set<String>, Set<String>> doStartNetworkCtrl(Set<String> srcBillIds, String entityKey, String branchCode) throws KDBizException {

        if (srcBillIds.isEmpty()) {
            return Pair.of(new HashSet<>(0), new HashSet<>(0));
        }
        List<Map<String, Object>> mutexRequireList = new ArrayList<>(srcBillIds.size());
        Set<String> failIds = new HashSet<>(1);
        Set<String> successIds = new HashSet<>(srcBillIds.size());
        for (String objId : srcBillIds) {
            Map<String, Object> requireParam = createDataMutexParam(objId, entityKey, branchCode);
            mutexRequireList.add(requireParam);
        }

        try (TXHandle txHandle = TX.notSupported()) {
            try (DataMutex dataMutex = DataMutex.create()) {
                Map<String, Boolean> mutexResult = dataMutex.batchrequire(mutexRequireList);
                for (Map.Entry<String, Boolean> mutexItem : mutexResult.entrySet()) {
                    String objId = mutexItem.getKey();
                    boolean ret = mutexItem.getValue();
                    if (ret) {
                        successIds.add(objId);
                    } else {
                        failIds.add(objId);
                    }
                }
            } catch (IOException e) {
                LOGGER.error("dataMutex batchRequire error：", e);
                if (isInterrupt) {
                    throw new KDBizException(String.format(ResManager.loadKDString("申请互斥锁出错，error：%1$s", "SyncTxService_0", "tmc-fca-business", new Object[0]), e.getMessage()));
                }
            }
        }
        return Pair.of(successIds, failIds);
    }

    private Set<String> doStartNetworkCtrlAgain(Set<String> srcBillIds, String entityKey, String branchCode, String branchCodeName) {
        Set<String> successIds = new HashSet<>(srcBillIds.size());
        int tryAgain = 1;
        // The post-increment lets a round start only while the old value is below 600, so there
        // are at most 599 rounds: the first leaves tryAgain at 2 and the last leaves it at 600.
        // With the 100 ms sleeps, that is about a minute before giving up.
        while (!srcBillIds.isEmpty() && tryAgain++ < MUTEX_TRY_AGAIN) {
            try {
                Pair<Set<String>, Set<String>> result = doStartNetworkCtrl(srcBillIds, entityKey, branchCode);
                if (!result.getLeft().isEmpty()) {
                    successIds.addAll(result.getLeft());
                } 
                // tryAgain + 1 > 600 holds only when tryAgain is 600, that is, on the final round;
                // earlier rounds just retry the leftovers. When isInterrupt is false, the
                // leftovers are dropped and only the won IDs are returned.
                if (!result.getRight().isEmpty() && tryAgain + 1 > MUTEX_TRY_AGAIN) {
                    LOGGER.info("branchCode:{},mutex successIds:{}", branchCode, successIds);
                    LOGGER.info("branchCode:{},mutex failIds:{}", branchCode, result.getRight());
                    if (isInterrupt) {
                        // Releasing here empties successIds, so the catch below does not release
                        // the same locks a second time when this exception passes through it.
                        if (!successIds.isEmpty()) {
                            // 异常前释放网控
                            releaseDataMutex(successIds, entityKey, branchCode);
                        }
                        String msg = String.format(ResManager.loadKDString("并发冲突，“%1$s”申请互斥锁失败，请稍后再试。", "SyncTxService_1", "tmc-fca-business", new Object[0]), branchCodeName);
                        throw new KDBizException(msg);
                    }
                }
                // Only the failed IDs are retried. The reassignment leaves the caller's set
                // unchanged.
                srcBillIds = result.getRight();
                if (!srcBillIds.isEmpty()) {
                    Thread.sleep(SLEEP_MS);
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored. Every later sleep would fail at once, so only one
                // final round is tried, with the IDs already set for it.
                Thread.currentThread().interrupt();
                LOGGER.error("sleep error", e);
                tryAgain = Math.max(tryAgain, MUTEX_TRY_AGAIN - 1);
            } catch (KDBizException e) {
                // This also catches the error thrown by doStartNetworkCtrl, so locks won in
                // earlier rounds are given back before the exception reaches the caller.
                if (!successIds.isEmpty()) {
                    //异常前释放网控
                    releaseDataMutex(successIds, entityKey ,branchCode);
                }
                throw e;
            }
        }
        return successIds;
    }

    private Map<String, Object> createDataMutexParam(String billId, String entityKey, String branchCode) {
        // groupId and operationKey both carry the branch code, so the same bill locked under two
        // branch codes produces two different requests. Release rebuilds its requests through this
        // method, so it must get the same entity key and branch code.
        Map<String, Object> requireParam = new HashMap<>(8);
        requireParam.put("dataObjId", billId);
        requireParam.put("groupId", branchCode);
        requireParam.put("entityKey", entityKey);
        requireParam.put("operationKey", branchCode);
        requireParam.put("isStrict", true);
        requireParam.put("isOpenIntentLocks", false);
        return requireParam;
    }

    /**
     * 释放互斥锁
     *
     * @param srcBillIds 源单ID集合。
     * @param entityKey 实体标识。
     * @param branchCode 分支编码。
     */
    public void releaseDataMutex(Set<String> srcBillIds, String entityKey, String branchCode) {
        if (srcBillIds.isEmpty()) {
            LOGGER.info("return, srcBillIds.isEmpty");
            return;
        }
        doReleaseDataMutex(srcBillIds, entityKey, branchCode);
    }

    private void doReleaseDataMutex(Set<String> srcBillIds, String entityKey, String branchCode) {
        List<Map<String, Object>> mutexRequireList = new ArrayList<>(srcBillIds.size());
        for (String objId : srcBillIds) {
            Map<String, Object> requireParam = createDataMutexParam(objId, entityKey, branchCode);
            mutexRequireList.add(requireParam);
        }
        try (DataMutex dataMutex = DataMutex.create()){
            dataMutex.batchRelease(mutexRequireList);
        } catch (IOException e) {
            LOGGER.error("doReleaseDataMutex error：", e);
        } finally {
            // The set is cleared even when the release request throws IOException, which keeps a
            // caller from releasing it twice. Any set passed in must therefore be mutable.
            srcBillIds.clear();
        }
    }
}
