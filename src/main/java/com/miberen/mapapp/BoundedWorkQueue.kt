package com.miberen.mapapp

import java.util.concurrent.ArrayBlockingQueue

/**
 * A work queue of [capacity] places whose [offer] waits for a free place, so a thread pool fed
 * through it makes the submitting thread wait instead of rejecting the task.
 */
class BoundedWorkQueue(capacity: Int) : ArrayBlockingQueue<Runnable>(capacity) {

    override fun offer(e: Runnable): Boolean {
        put(e)
        return true
    }
}
