/*
 * Shows a single image in a ScalableImageView, taking the title and the image source from the
 * launching intent's extras. Optional fullscreen setup runs before the layout is set. The extras
 * are then applied in order, so a later image source replaces an earlier one, and a cached
 * drawable in the companion, when set, replaces them all.
 */
package com.miberen.mapapp.dlg

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.ViewIds
import com.miberen.mapapp.ui.ScalableImageView

/**
 * Activity to handle the image scaling.
 */
class ImageScaleActivity : BaseMapActivity() {

    private lateinit var imgScaleView: ScalableImageView

    /**
     * @param savedInstanceState Bundle
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        // The title feature must be requested before setContentView, which is why this block runs
        // ahead of super.onCreate and the layout.
        if (fullscreen) {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
            supportActionBar?.hide()
        }
        super.onCreate(savedInstanceState)

        setContentView(LayoutIds.activity_image_scale)
        imgScaleView = findViewById(ViewIds.img_scale_view)

        intent.extras?.let { extras ->
            if (extras.containsKey("title")) supportActionBar?.setTitle(extras.getString("title"))
            if (extras.containsKey("bmp_url")) imgScaleView.setImageURL(extras.getString("bmp_url")!!)
            if (extras.containsKey("drawableResId")) {
                val icon = ContextCompat.getDrawable(this, extras.getInt("drawableResId", -1))
                imgScaleView.setImageDrawable(icon)
            }
        }
        // Applied last, so it wins over any image given by the extras.
        if (cachedDrawable != null) imgScaleView.setImageDrawable(cachedDrawable)
    }


    companion object {
        /**
         * This will try to set fullscreen when showing the image.
         */
        private var fullscreen = false

        private var cachedDrawable: Drawable? = null
    }
}
