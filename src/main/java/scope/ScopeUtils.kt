package scope

import scopes.Scope
import util.ScopeSet

/**
Union operation for a pair of lists
 */
fun <T> union(base: Collection<T>?, collection: Collection<T>): Collection<T>? =
        when {
            // Empty input returns base unchanged, which may still be null.
            collection.isEmpty() -> base
            base == null -> collection
            // A LinkedHashSet base is mutated in place and returned, so callers sharing it see the
            // added items.
            base is LinkedHashSet<T> -> base.apply { addAll(collection) }
            else -> {
                // Other collections are copied, so duplicates are dropped and first-seen order is
                // kept.
                LinkedHashSet(base).apply { addAll(collection) }
            }
        }

/**
Convert list [scopes] to a [ScopeSet] of non empty scopes
 */
fun filterNonEmptyScopes(scopes: Iterable<*>): ScopeSet {
    return ScopeSet().apply {
        scopes.forEach {
            // Elements that are neither Scope nor null throw ClassCastException here.
            val scope = it as Scope?
            if (scope != null && scope != Scope.Empty) add(scope)
        }
    }
}
