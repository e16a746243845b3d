/*
 * Reading value before the first assignment throws; null cannot be stored.
 */
package app.util

/** Holds one value once it has been set; [hasValue] tells whether it has. */
class ValueHolder<T : Any> {
    lateinit var value: T

    fun hasValue(): Boolean = ::value.isInitialized
}
