package app.geo

/** Keys of the values kept in the resource cache (ResourceCache). */
object CacheKeys {

    /** The key of what was read from [url]: the address itself, without surrounding blanks. */
    fun cacheKey(url: String): String = url.trim()
}
