package com.miberen.mapapp

/**
 * Computes a value once via double-checked locking and then drops the creator so it can be
 * collected.
 */
abstract class LazyValue(creator: (Any?) -> Any) {

    @Volatile
    var value: Any? = null
        private set

    private var creator: ((Any?) -> Any)? = creator

    open fun getOrCompute(input: Any?): Any {
        return value ?: synchronized(this) {
            // The input of later calls is ignored once a value exists.
            value ?: creator!!.invoke(input).also {
                value = it
                creator = null
            }
        }
    }

    /**
     * Hook for subclasses, does nothing by default.
     */
    open fun onReset() {}
}
