/*
 * Clears the drawable after the normal detach handling, so the view holds no image once it is off
 * screen; a reattached view shows nothing until an image is set again.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image view that lets go of its image when it is detached from the window, so the bitmap can be reclaimed.
 */
class ImageViewWRecycle @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(ctx, attrs) {

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        setImageDrawable(null)
    }
}
