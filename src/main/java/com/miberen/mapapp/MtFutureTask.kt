/*
 * Wraps a tile load job as a FutureTask with a null result. Cancel signals the job before
 * cancelling the future, while the finish state and text come from the job.
 */
package com.miberen.mapapp

import java.util.concurrent.FutureTask

/**
 * A future task holding a tile load job.
 */
class MtFutureTask(mtRunnable: TileLoadJob) : FutureTask<Any>(mtRunnable, null) {

    val task: TileLoadJob = mtRunnable

    val isTaskFinished: Boolean
        get() = task.isFinished

    override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
        task.cancelTask()
        return super.cancel(mayInterruptIfRunning)
    }

    override fun toString(): String {
        return task.toString()
    }
}
