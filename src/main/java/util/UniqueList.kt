/*
 * An ArrayList whose add and addAll drop any element the matcher finds equal to one already held,
 * so duplicates are decided by the matcher, not by equals.
 */
package util

/** A list that keeps no two elements the [matcher] calls the same: adding such an element again does nothing. */
class UniqueList<T>(private val matcher: ElementMatcher<T>) : ArrayList<T>() {

    /** Decides whether two elements are the same element. */
    interface ElementMatcher<T> {
        fun isSame(o0: T, o1: T): Boolean
    }

    /** The same test under the name some callers give it. */
    interface EqualityChecker<T> : ElementMatcher<T>

    override fun add(element: T): Boolean {
        /**
         * Each add compares the new element with every element already in the list; the first
         * element always goes in because the list is still empty.
         */
        if (any { matcher.isSame(it, element) }) return false
        return super.add(element)
    }

    /**
     * Each element goes through add, so duplicates inside the given collection are dropped as
     * well; the result is true if at least one element was added.
     */
    override fun addAll(elements: Collection<T>): Boolean {
        var changed = false
        for (e in elements) {
            if (add(e)) changed = true
        }
        return changed
    }
}
