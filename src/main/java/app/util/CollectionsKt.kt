/*
 * Collection helpers for index maps, presized hash containers, list compaction and null-skipping
 * adds.
 */
package app.util

/**
 * With duplicates the later index wins while the key keeps its first position; [a, b, a] gives
 * {a=2, b=1}.
 */
inline fun <T> Iterable<T>.associateWithIndex(): Map<T, Int> {
    val map = LinkedHashMap<T, Int>()
    var index = 0
    for (element in this) {
        map[element] = index
        index++
    }
    return map
}

fun <K, V> newHashMap(expectedSize: Int): HashMap<K, V> = HashMap(ceilingCapacity(expectedSize))

fun <T> newHashSet(expectedSize: Int): HashSet<T> = HashSet(ceilingCapacity(expectedSize))

fun <T> newLinkedHashSet(expectedSize: Int): LinkedHashSet<T> = LinkedHashSet(ceilingCapacity(expectedSize))

/**
 * Adds about a third so expectedSize entries stay within the default 0.75 load factor; 9 gives 9 +
 * 3 + 1 = 13, and 13 × 0.75 = 9.75 ≥ 9. Sizes below 3 use 3.
 */
private fun ceilingCapacity(expectedSize: Int): Int {
    return when {
        expectedSize < 3 -> {
            3
        }

        else -> {
            expectedSize + expectedSize / 3 + 1
        }
    }
}

/**
 * Sizes 0 and 1 return new immutable lists; larger lists trim their array and return the receiver
 * itself, so later changes to it show through.
 */
fun <T : Any> ArrayList<T>.compactList(): List<T> {
    return when (size) {
        0 -> emptyList()
        1 -> listOf(last())
        else -> {
            trimToSize()
            this
        }
    }
}

inline fun <E : Any> MutableCollection<E>.addIfNotNull(element: E?) {
    if (null != element) {
        add(element)
    }
}
