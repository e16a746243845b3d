/*
 * Hands out integer ids per qualified type name from one shared counter starting at 0, so the
 * first new name gets 0 and the next gets 1; subclasses decide through getOrPut how a missing key
 * gets its id.
 */
package app.ids

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.reflect.KClass

abstract class IdAllocator {
    private val idPerType = ConcurrentHashMap<String, Int>()
    private val counter = AtomicInteger(0)

    fun idForName(keyQualifiedName: String): Int =
        getOrPut(idPerType, keyQualifiedName) { counter.getAndIncrement() }

    /**
     * Throws for a class without a qualified name, such as an anonymous or local class.
     */
    fun idFor(kClass: KClass<*>): Int = idForName(kClass.qualifiedName!!)

    fun forClass(kClass: KClass<*>): TileSourceViewModel =
        TileSourceViewModel(idFor(kClass))

    protected fun allIds(): Collection<Int> {
        return idPerType.values
    }
    protected abstract fun getOrPut(map: ConcurrentHashMap<String, Int>, key: String, defaultValue: (String) -> Int): Int
}
