/*
 * Shows one photo full screen. onCreate reads the intent extras (thumbnail path, photo URI,
 * title), reads EXIF data from a local file for the URI when PhotoHelper finds one, and loads the
 * image with Picasso. When loading succeeds, the full image fades in over the transition image
 * view, and the EXIF rotation is applied. The options menu saves the photo to the gallery or
 * passes it to PhotoHelper.viewImage. Going home hides the full image and shows the transition
 * view again before the shared-element exit runs.
 */
package com.miberen.mapapp

import android.animation.ValueAnimator
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.exifinterface.media.ExifInterface
import app.geo.DialogHelper
import app.geo.Logger
import app.geo.PhotoHelper
import app.dialog2.AlertDialogFragment
import com.squareup.picasso.Callback
import com.miberen.mapapp.ui.ScalableImageView
import com.miberen.mapapp.ui.ScalableImageView as PinchZoomImageView
import com.squareup.picasso.Picasso
import java.io.File

/**
 * Load and view a photo.
 *
 */
class ViewPhotoActivity : AppCompatActivity(), ScalableImageView.OnScaleListener {

    private lateinit var imageViewTransition: ImageView
    private lateinit var imageView: PinchZoomImageView
    private lateinit var toolbar: Toolbar

    private var thumbFile: File? = null
    private var photoUri: Uri? = null

    /**
     * Stays null when PhotoHelper finds no existing file for the URI. loadImage hands it to
     * PhotoHelper.getRotationDegrees unchanged.
     */
    private var exif: ExifInterface? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_photo)
        imageView = findViewById(R.id.mapview)
        imageViewTransition = findViewById(R.id.image_transition)

        // Ties imageViewTransition to a shared-element transition under the name view:image.
        ViewCompat.setTransitionName(imageViewTransition, "view:image")

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        val ab = supportActionBar
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(true)
            ab.setHomeButtonEnabled(true)
            ab.setDisplayHomeAsUpEnabled(true)
        }

        val extras = intent.extras

        if (extras != null) {
            if (extras.containsKey("thumb_fpath")) {
                val thumbPath = extras.getString("thumb_fpath")
                if (thumbPath != null) {
                    val tmpThumbFile = File(thumbPath)
                    if (tmpThumbFile.exists()) {
                        thumbFile = tmpThumbFile
                    }
                }
            }

            if (extras.containsKey("photo_uri")) {
                // The EXIF data is read before loadFullSizeImage because loadImage reads exif
                // synchronously, right after it starts the Picasso request.
                val photoUri = Uri.parse(extras.getString("photo_uri"))?.also { uri ->
                    PhotoHelper.findExistingFile(this, uri)?.also { exif = ExifInterface(it.absolutePath) }
                    loadFullSizeImage(uri)
                }

                // The local val shadows the field, so this line is what stores the parsed URI for
                // the menu handlers.
                this.photoUri = photoUri
            }

            if (extras.containsKey("title")) {
                supportActionBar?.title = extras.getString("title")
            }
        }
    }

    private fun loadFullSizeImage(uri: Uri) {
        loadImage(uri)

        Logger.logMessage("loadFullSizeImage()")
    }

    private fun loadImage(uri: Uri) {
        // fit() makes Picasso wait until imageView has been measured, then scales the photo to fit
        // inside it.
        Picasso.get().load(uri).fit().centerInside().into(imageView, object : Callback {
            override fun onSuccess() {
                // The fade runs for 300 ms, and the two alphas always sum to 1. At an animated
                // value of 0.25, imageView is at 0.25 and imageViewTransition at 0.75. At the end,
                // only the full image is visible.
                val anim = ValueAnimator.ofFloat(0f, 1f)
                anim.repeatCount = 0
                anim.interpolator = AccelerateDecelerateInterpolator()
                anim.duration = 300
                anim.addUpdateListener {
                    val value = it.animatedValue as Float
                    imageView.alpha = value
                    imageViewTransition.alpha = 1 - value
                }

                anim.start()
            }

            override fun onError(e: Exception) {}
        })

        // Runs as soon as the request is queued, not in onSuccess. A rotation of 0 leaves
        // imageView's rotation unchanged.
        PhotoHelper.getRotationDegrees(exif).also { rot ->
            if (rot != 0f) {
                imageView.rotation = rot
            }
        }
    }

    override fun onScaleChanged(scale: Float) {
        //ignore
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, MENU_ACTION_SAVE_IMAGE, 0, R.string.saveToGallery)
            .setIcon(R.drawable.ic_menu_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        menu.add(Menu.NONE, MENU_VIEW_IMAGE, 0, R.string.viewImage)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            MENU_ACTION_SAVE_IMAGE -> {
                // Returns true even when photoUri is null, so the click is still consumed.
                photoUri?.also { PhotoHelper.saveToGallery(this, it) }
                return true
            }
            MENU_VIEW_IMAGE -> {
                // Any exception from viewImage is logged rather than allowed to end the activity.
                try {
                    photoUri?.also { PhotoHelper.viewImage(this, it) }
                } catch (e: Exception) {
                    Logger.logException(e)
                }
                return true
            }
            MENU_EXIF_DATA -> {
                AlertDialogFragment().also { f ->
                    f.arguments = Bundle().apply {
                        putString("title", "ExifData")
                        putString("msg", PhotoHelper.describeExif(this@ViewPhotoActivity, exif!!))
                        putBoolean("bt.neg.visible", false)
                    }

                    DialogHelper.showDialog(supportFragmentManager, f)
                }
            }
            // Leaves through the shared-element exit instead of a plain finish.
            android.R.id.home -> supportFinishAfterTransition()
            else -> return false
        }

        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The save item appears only once a photo URI has been stored. The view item stays visible
        // either way.
        menu.findItem(MENU_ACTION_SAVE_IMAGE)?.isVisible = photoUri != null
        return true
    }

    override fun supportFinishAfterTransition() {
        // Hiding the full image and making the transition view opaque lets the reverse transition
        // animate imageViewTransition.
        imageView.visibility = View.GONE
        imageViewTransition.alpha = 1f

        super.supportFinishAfterTransition()
    }

    companion object {
        /**
         * These ids are used both when the menu items are added and when a selection is matched.
         */
        private const val MENU_ACTION_SAVE_IMAGE = 1
        private const val MENU_VIEW_IMAGE = 2
        private const val MENU_EXIF_DATA = 3
    }
}
