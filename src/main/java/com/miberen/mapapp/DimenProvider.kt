package com.miberen.mapapp

import android.content.Context

object DimenProvider {

    /**
     * Get the padding (in pixels).
     *
     * @param ctx Application or Activity.
     * @return the padding in pixels.
     */
    fun getPaddingPx(ctx: Context): Int {
        // Resolved as a pixel size, so the dimension is converted for the screen density and
        // rounded.
        return ctx.resources.getDimensionPixelSize(DimenResIds.padding)
    }
}
