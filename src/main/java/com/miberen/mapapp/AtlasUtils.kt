package com.miberen.mapapp

/** Helpers of the built-in layers that ask the app's services for their tile sources. */
object AtlasUtils {

    /**
     * The query part that carries the service token of layer [atlId] after [prefix]. The tokens are hidden keys of
     * the app's services that this build does not have, so only [prefix] is returned and the service answers as it
     * does for a request without a token.
     */
    fun keyParam(prefix: String, atlId: String): String = prefix
}
