/*
 * Creates a shared store lazily with double-checked locking: getOrCompute and its aliases return
 * value and run creator under the holder's lock on first use. reset clears it under the same lock,
 * so a creation and a reset never overlap.
 */
package com.miberen.mapapp

import android.content.Context

/**
 * Holds the one instance of a store per process, created from the first context passed in;
 * [reset] drops it so the next call creates a fresh one.
 */
abstract class DatabaseFactory<T>(private val creator: (Context) -> T) {

    @Volatile
    var value: T? = null
        private set

    /** This holder itself, for callers that reach the store through `factory`. */
    val factory: DatabaseFactory<T>
        get() = this

    fun getOrCompute(ctx: Context): T {
        // The unlocked read is a fast path; the second read inside the lock keeps two racing
        // threads from both running creator.
        return value ?: synchronized(this) {
            value ?: creator(ctx).also { value = it }
        }
    }

    fun getInstance(ctx: Context): T = getOrCompute(ctx)

    fun get(ctx: Context): T = getOrCompute(ctx)

    fun instance(ctx: Context): T = getOrCompute(ctx)

    operator fun invoke(ctx: Context): T = getOrCompute(ctx)

    /** The instance if one was created, without creating it. */
    fun instanceOrNull(): T? = value

    /** Drops the instance; the next call creates a new one. */
    open fun reset() {
        synchronized(this) {
            onReset()
        }
    }

    /** Forgets the instance (callers hold this holder's lock). */
    open fun onReset() {
        value = null
    }
}
