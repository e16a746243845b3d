/*
 * Persists the owned product ids in a private shared preferences file behind a process-wide
 * singleton built from the application context, so holding it never keeps an activity alive.
 */
package com.miberen.mapapp

import android.content.Context

/** Keeps the product ids of the verified purchases, so they stand when the store can't be reached. */
class PurchaseStore private constructor(ctx: Context) {

    private val prefs = ctx.getSharedPreferences("purchases", Context.MODE_PRIVATE)

    /** Replaces the kept product ids with [skus]. */
    fun put(ctx: Context, skus: List<String>) {
        // apply writes in the background; the HashSet drops duplicate ids.
        prefs.edit().putStringSet(KEY_SKUS, HashSet(skus)).apply()
    }

    /**
     * Empty until the first put.
     */
    fun getOwnedSkus(): Set<String> = prefs.getStringSet(KEY_SKUS, null) ?: emptySet()

    companion object {
        private const val KEY_SKUS = "owned_skus"

        @Volatile
        private var instance: PurchaseStore? = null

        fun getInstance(ctx: Context): PurchaseStore =
            instance ?: synchronized(this) { instance ?: PurchaseStore(ctx.applicationContext).also { instance = it } }
    }
}
