/*
 * Wraps ThreadPoolExecutor creation with seconds as the keep-alive unit.
 */
package com.miberen.mapapp

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/** Creates the thread pools of the tile loaders. */
object ExecutorUtils {

    /**
     * A pool of [coreSize] to [maxSize] threads whose idle threads above the core stop after
     * [keepAliveSeconds], with an unbounded work queue.
     */
    fun createThreadPoolExecutor(coreSize: Int, maxSize: Int, keepAliveSeconds: Long): ThreadPoolExecutor {
        // Tasks beyond the running threads wait in the queue, which has no bound; a negative
        // coreSize or keepAliveSeconds, or a maxSize below 1 or below coreSize, throws
        // IllegalArgumentException.
        return ThreadPoolExecutor(coreSize, maxSize, keepAliveSeconds, TimeUnit.SECONDS, LinkedBlockingQueue())
    }
}
