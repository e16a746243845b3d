package com.miberen.mapapp

/**
 * Computes a value once via double-checked locking and then drops the creator so it can be
 * collected.
 */
abstract class LazyValue<T>(creator: (Nothing) -> T) {

    @Volatile
    var value: T? = null
        private set

    @Suppress("UNCHECKED_CAST")
    private var creator: ((Any?) -> T)? = creator as (Any?) -> T

    open fun getOrCompute(input: Any?): T {
        return value ?: synchronized(this) {
            // The input of later calls is ignored once a value exists.
            value ?: creator!!.invoke(input).also {
                value = it
                creator = null
            }
        }
    }

    /** The name most callers give [getOrCompute]. */
    fun getInstance(input: Any?): T = getOrCompute(input)

    /**
     * Hook for subclasses, does nothing by default.
     */
    open fun onReset() {}
}
