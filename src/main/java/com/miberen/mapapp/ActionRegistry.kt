/*
 * Stateless; getActions always returns the same empty, read-only set.
 */
package com.miberen.mapapp

/**
 * The intent actions the start activity hands on to the main map activity (extra `as_action`). The launcher's
 * manifest entry declares no action beside MAIN, so none is registered.
 */
object ActionRegistry {

    fun getActions(): Set<String> = emptySet()
}
