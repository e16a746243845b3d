package com.miberen.mapapp

/**
 * A layer told how the lookup of its tile server went: [onResult] with the error message when it
 * failed, [onDone] when the server urls were read.
 */
interface CacheListener {
    fun onResult(message: String)
    fun onDone()
}

/** The name the tile server lookup gives [CacheListener]. */
typealias IAtlTileCacheInfo = CacheListener
