/*
 * Cuts the list into consecutive subList views of batchSize items each. Each batch runs through
 * the operation on a fixed pool of at most MAX_THREADS threads, created for each call. Results are
 * appended in batch order, whichever batch finishes first.
 */
package kd.tmc.fca.common.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;

import kd.bos.exception.KDBizException;

/**
 * 功能描述：分批多线程执行：列表按批次大小拆分，各批并行执行，结果按批次顺序合并
 */
public class SplitThreadOperationExecutor<T, R> {

    private static final int MAX_THREADS = 4;

    public List<R> doBatchOperation(List<T> list, int batchSize, Function<List<T>, List<R>> operation) {
        List<R> results = new ArrayList<>();
        if (list == null || list.isEmpty()) {
            return results;
        }
        List<List<T>> batches = new ArrayList<>();
        // batchSize must be positive. For example, 10 items with a size of 4 give batches of 4, 4
        // and 2 on 3 threads.
        for (int i = 0; i < list.size(); i += batchSize) {
            batches.add(list.subList(i, Math.min(i + batchSize, list.size())));
        }
        ExecutorService pool = Executors.newFixedThreadPool(Math.min(batches.size(), MAX_THREADS));
        try {
            List<Future<List<R>>> futures = new ArrayList<>(batches.size());
            for (List<T> batch : batches) {
                futures.add(pool.submit(() -> operation.apply(batch)));
            }
            for (Future<List<R>> future : futures) {
                // get blocks in batch order, and the first failing batch in that order is rethrown
                // as KDBizException carrying its cause's message.
                results.addAll(future.get());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new KDBizException(e.getMessage());
        } catch (ExecutionException e) {
            throw new KDBizException(e.getCause().getMessage());
        } finally {
            // shutdown does not cancel batches already submitted, so they still run to completion
            // after a failure.
            pool.shutdown();
        }
        return results;
    }
}
