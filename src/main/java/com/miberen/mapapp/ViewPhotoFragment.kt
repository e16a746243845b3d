/*
 * Displays one photo from a uri with Picasso and caches a JPEG thumbnail of what was shown,
 * rotated by the EXIF angle, reusing that file on later loads while caching is enabled. loadPhoto
 * shows the cached thumbnail if it exists; otherwise it loads the full image, applies the EXIF
 * rotation to the view and posts renderThumbnail to write the file. The uri comes from the
 * fragment arguments in onCreateView, clicks hand the view, uri and thumbnail file to a host
 * activity implementing Callback, and the camera button's result bitmap is shown directly.
 */
package com.miberen.mapapp

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.Fragment
import com.squareup.picasso.Callback.EmptyCallback
import com.squareup.picasso.Picasso
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.geo.Logger
import app.geo.PhotoHelper
import app.geo.getErrorMessage

/**
 * Fragment showing a photo given by its uri.
 */
class ViewPhotoFragment : Fragment() {

    private lateinit var switcher: ViewSwitcher
    private lateinit var imageView: ImageView
    private var statusText: TextView? = null

    var photoUri: Uri? = null
        private set
    private var exif: ExifInterface? = null
    /**
     * Thumbnail file shown or written last; null until a cached thumbnail is loaded or a rendering
     * finishes.
     */
    private var currentThumbFile: File? = null

    /**
     * Once setScaleType sets this to false nothing sets it back, so every later load bypasses the
     * cached thumbnail.
     */
    private var cacheEnabled = true

    interface Callback {
        fun onImageClicked(imageView: ImageView, uri: Uri?, file: File?)
    }

    /**
     * Renders the currently shown image into the given thumbnail file.
     */
    private fun renderThumbnail(thumbFile: File) {
        // The view is drawn on the Main dispatcher, where it lives; the JPEG is written on
        // Dispatchers.Default, and the status text is set afterwards, back on Main.
        CoroutineScope(Dispatchers.Main).launch {
            // The bitmap takes the view's current size, so a 1080x720 view gives a 1080x720
            // thumbnail; Bitmap.createBitmap throws for a zero width or height.
            val w = imageView.width
            val h = imageView.height
            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            exif?.let {
                val degrees = PhotoHelper.getRotationDegrees(it)
                if (degrees != 0.0f) {
                    // Rotates around the view centre by the EXIF angle, e.g. 90 degrees around
                    // (540, 360) for that view, matching the rotation set on the view in
                    // loadPhoto.
                    canvas.rotate(degrees, imageView.width / 2.0f, imageView.height / 2.0f)
                }
            }
            imageView.draw(canvas)
            withContext(Dispatchers.Default) {
                val fos = FileOutputStream(thumbFile)
                // JPEG quality 79; the bitmap is recycled right after, so it must not be used past
                // this point.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 79, fos)
                bitmap.recycle()

                // Assigned only after the file has been written, so onImageClick is not handed
                // this file while it is still being written.
                currentThumbFile = thumbFile
            }

            statusText?.text = "Thumb rendered: ${thumbFile.absolutePath}"
        }
    }

    fun loadPhoto(uri: Uri) {
        imageView.visibility = View.VISIBLE

        try {
            // A null thumbnail file ends the load early, leaving the image and photoUri unchanged.
            val thumbFile = PhotoHelper.getThumbFileForUri(requireContext(), "wp_details_thumb_", uri) ?: return

            // A cached thumbnail is shown as stored, with no fit or EXIF rotation, because its
            // pixels were already rotated when it was rendered.
            if (cacheEnabled && thumbFile.exists()) {
                Picasso.get().load(thumbFile).into(imageView)
                currentThumbFile = thumbFile
                statusText?.text = thumbFile.absolutePath
            } else {
                Picasso.get().load(uri).fit().centerInside().into(imageView, object : EmptyCallback() {
                    override fun onError(e: Exception) {
                        Toast.makeText(context, e.getErrorMessage(imageView.context), Toast.LENGTH_SHORT).show()
                    }

                    override fun onSuccess() {
                        // The fragment may be detached when Picasso finishes; then no EXIF is read
                        // and no thumbnail is rendered.
                        val ctx = context ?: return

                        PhotoHelper.findExistingFile(ctx, uri)?.let {
                            exif = ExifInterface(it.absolutePath)
                        }
                        exif?.let {
                            val degrees = PhotoHelper.getRotationDegrees(it)
                            if (degrees != 0.0f) {
                                imageView.rotation = degrees
                            }
                        }
                        // Posting runs renderThumbnail later on the main thread, after Picasso has
                        // set the image and the rotation above has been applied.
                        imageView.post {
                            renderThumbnail(thumbFile)
                        }
                    }
                })
            }
            // Set as soon as a request is started, whether or not the image later loads.
            photoUri = uri
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    fun setScaleType(scaleType: ImageView.ScaleType) {
        // Turns off caching so the reload renders a new thumbnail with the new scale type instead
        // of reusing the old file.
        cacheEnabled = false
        imageView.scaleType = scaleType
        photoUri?.let { loadPhoto(it) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == PHOTO_APP_REQUEST) {
            data?.extras?.let {
                // The camera's result bitmap is shown directly; photoUri and the thumbnail file
                // stay unchanged.
                val imageBitmap = it["data"] as Bitmap
                imageView.setImageBitmap(imageBitmap)
                imageView.visibility = View.VISIBLE
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_waypoint_photo, container, false)

        switcher = rootView.findViewById(R.id.wp_details_switcher)
        imageView = rootView.findViewById(R.id.wp_details_photo_large)
        imageView.setOnClickListener { onImageClick(it) }

        val fabPhoto = rootView.findViewById<ImageButton>(R.id.wp_details_fab_photo)
        fabPhoto.setOnClickListener { onTakePhotoClick(it) }

        arguments?.let { args ->

            if (args.containsKey("rounded_corners")) {
                if (args.getBoolean("rounded_corners", false)) {
                    imageView.background = ContextCompat.getDrawable(requireContext(), R.drawable.thumbnail_border)
                    imageView.clipToOutline = true
                }
            }

            if (args.containsKey("photo_uri")) {
                val photoUriStr = args.getString("photo_uri")

                // Failures while parsing or loading are logged here rather than aborting view
                // creation.
                try {
                    val uri = Uri.parse(photoUriStr)
                    loadPhoto(uri)
                } catch (e: Exception) {
                    Logger.logException(e)
                    statusText?.text = e.message
                }
            }
        }

        return rootView
    }

    /**
     * Does nothing unless the host activity implements Callback; the file passed may be null if no
     * thumbnail was loaded or rendered yet.
     */
    private fun onImageClick(v: View) {
        (activity as? Callback)?.onImageClicked(imageView, photoUri, currentThumbFile)
    }

    private fun onTakePhotoClick(v: View) {
        PhotoHelper.launchCameraFromFragment(this, PHOTO_APP_REQUEST)
    }


    companion object {
        /**
         * Request code used to match the camera result in onActivityResult.
         */
        private const val PHOTO_APP_REQUEST = 45345
    }
}
