package app.geo

/**
 * A kind of equivalent to the kotlin [kotlin.collections.take] but without allocating a new
 * container. This is useful when the [List] is known to be no longer in use, but
 * parts of it are, e.g. when modifying the [java.util.LinkedList].
 *
 * @param count The number of items from the *start* of the list.
*/
fun <T> MutableList<T>.take(count: Int): MutableList<T> {
    // Returns a view backed by this list, so later changes to either affect the other; a count
    // above size returns the whole list.
    return subList(0, Math.min(size, count))
}
