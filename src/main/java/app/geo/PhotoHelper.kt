/*
 * Turns camera shots and picked gallery images into JPEG files in the app's external pictures
 * directory, and builds cached circular thumbnails for them. The launch functions reset the shared
 * pending state, check permissions and start a camera or picker intent. Building the camera intent
 * records the target file and its content uri in that state. processPickedIntent later reads the
 * picker's result on an IO coroutine. It copies picked data into a new file, or falls back to the
 * recorded camera file when the result carries no data, and reports back on the main thread.
 * Thumbnails live under the cache directory and are produced through Picasso with CircleTransform.
 */
package app.geo

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.ImageView

import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.Fragment

import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.ShareUtils
import com.miberen.mapapp.StringRes

import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.io.File
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date

object PhotoHelper {

    /**
     * Content uri of the last file passed to getShareUri; processPickedIntent returns it for
     * camera results, so it must survive from intent creation until the result arrives.
     */
    private var pendingUri: Uri? = null
    /**
     * File last created by createPhotoFile or createFileNamed; paired with pendingUri for camera
     * results.
     */
    private var pendingFile: File? = null

    /**
     * Destination file of the most recent picked image copy, set inside processPickedIntent.
     */
    private var pendingResultFile: File? = null

    /**
     * Resets the pending state and, if all permissions are granted, launches a chooser
     * offering the camera and the gallery.
     */
    fun launchPickerWithCamera(activity: Activity, requestCode: Int, resultLauncher: ActivityResultLauncher<Intent>) {
        // Clears state left by an earlier launch first, so an aborted or denied launch can't later
        // return a stale camera file.
        resetPending()
        if (!checkPermissions(activity, requestCode)) {
            return
        }
        // Building the picker also builds a camera intent, which fills pendingFile and pendingUri
        // even if the user ends up choosing a gallery image.
        resultLauncher.launch(createPickerWithCamera(activity))
    }

    /**
     * Resets the pending state and, if all permissions are granted, starts the camera
     * from the given fragment, delivering the result with the given request code.
     */
    fun launchCameraFromFragment(fragment: Fragment, requestCode: Int) {
        // Without an attached activity the call returns silently, before the pending state is
        // touched.
        val activity = fragment.activity ?: return
        resetPending()
        if (!checkPermissions(activity, requestCode)) {
            return
        }
        // The result goes to the fragment's onActivityResult with requestCode; the camera writes
        // into the uri recorded in pendingUri.
        fragment.startActivityForResult(createCameraIntent(fragment.requireContext()), requestCode)
    }

    fun viewImage(ctx: Context, contentUri: Uri) {
        val viewIntent = Intent(Intent.ACTION_VIEW).apply {
            // Lets the receiving viewer read the content uri without holding its own permission on
            // it.
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            type = "image/*"
            data = contentUri
            putExtra(Intent.EXTRA_STREAM, contentUri)
        }
        ctx.startActivity(Intent.createChooser(viewIntent, ctx.getString(StringRes.w6)))
    }

    fun describeExif(ctx: Context, exifData: ExifInterface): String {
        val date = exifData.getAttribute(ExifInterface.TAG_DATETIME)
        val sb = StringBuilder()

        // getAttribute returns null when the tag is absent, which the template prints as the text
        // null.
        sb.append("${ctx.getString(StringRes.u0)}:\t$date\n")

        val rot = getRotationDegrees(exifData)
        // Appends the Float from getRotationDegrees, so a 90° photo shows as 90.0.
        sb.append("Rotation:\t${rot}")

        val latLon = exifData.latLong
        // latLong is null when the Exif data holds no usable GPS position, and then the coordinate
        // line is left out.
        if (latLon != null) {
            sb.append("\n${ctx.getString(res.StringRes.K)}:\n${CoordFormatFactory.fromPreferences(ctx).formatLatLonWithType(ctx, latLon[0], latLon[1], " ")}")
        }

        return sb.toString()
    }

    /**
     * Maps a position in getScaleTypeNames to a scale type, for example 2 gives CENTER_INSIDE,
     * matching "Center_Inside". Position 0 and any value outside 1 to 6 give CENTER.
     */
    fun toScaleType(position: Int): ImageView.ScaleType {
        return when (position) {
            1 -> ImageView.ScaleType.CENTER_CROP
            2 -> ImageView.ScaleType.CENTER_INSIDE
            3 -> ImageView.ScaleType.FIT_CENTER
            4 -> ImageView.ScaleType.FIT_END
            5 -> ImageView.ScaleType.FIT_START
            6 -> ImageView.ScaleType.FIT_XY
            else -> ImageView.ScaleType.CENTER
        }
    }

    /**
     * Order must stay aligned with the positions in toScaleType.
     */
    fun getScaleTypeNames(): Array<String> {
        return arrayOf(
            "Center",
            "Center_Crop",
            "Center_Inside",
            "Fit_Center",
            "Fit_End",
            "Fit_Start",
            "Fit_XY",
        )
    }

    fun getThumbsDir(ctx: Context): File {
        // Only builds the path; getThumbFile creates the directory on demand.
        return File(ctx.cacheDir, "thumbs")
    }

    private fun resetPending() {
        pendingUri = null
        pendingFile = null
        pendingResultFile = null
    }

    /**
     * && short-circuits, so a missing storage permission is requested alone and camera permission
     * is asked for only on a later call. Both requests share requestCode, and false aborts the
     * launch.
     */
    private fun checkPermissions(activity: Activity, requestCode: Int): Boolean {
        return DeviceUtils.isActivityUsable(activity)
                && requestStoragePermission(activity, requestCode)
                && requestCameraPermission(activity, requestCode)
    }

    private fun createPickerWithCamera(ctx: Context): Intent {
        val galleryIntent = Intent(
            Intent.ACTION_GET_CONTENT
        ).apply {
            type = "image/*"
        }
        val pickIntent = Intent(
            Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        ).apply {
            type = "image/*"
        }

        // Side effect: creates the timestamped photo file path and sets pendingFile and
        // pendingUri.
        val cameraIntent = createCameraIntent(ctx)
        // Camera and ACTION_PICK are offered through EXTRA_INITIAL_INTENTS as extra entries next
        // to the GET_CONTENT targets.
        val chooser = Intent.createChooser(galleryIntent, ctx.getString(StringRes.p0))
        chooser.putExtra(
            Intent.EXTRA_INITIAL_INTENTS,
            arrayOf(cameraIntent, pickIntent)
        )
        return chooser
    }

    private fun requestStoragePermission(activity: Activity, requestCode: Int): Boolean {
        // From Android 13 (TIRAMISU) on, the storage permission is skipped and treated as granted.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), requestCode
                )
                false
            } else {
                true
            }
        } else {
            true
        }
    }

    private fun requestCameraPermission(activity: Activity, requestCode: Int): Boolean {
        return if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Requesting is asynchronous; false tells the caller not to launch now.
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.CAMERA), requestCode
            )
            false
        } else true
    }

    private fun createCameraIntent(ctx: Context): Intent {
        return Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            // The camera writes its full-size image to this uri instead of returning a thumbnail
            // in the result intent.
            putExtra(MediaStore.EXTRA_OUTPUT, createCameraUri(ctx))
        }
    }

    /**
     * Same chooser as createPickerWithCamera minus the camera entry, so launching it leaves
     * pendingFile and pendingUri null after resetPending.
     */
    private fun createGalleryIntent(ctx: Context): Intent {
        val galleryIntent = Intent(
            Intent.ACTION_GET_CONTENT
        ).apply {
            type = "image/*"
        }
        val pickIntent = Intent(
            Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        ).apply {
            type = "image/*"
        }
        val chooser = Intent.createChooser(galleryIntent, ctx.getString(StringRes.p0))
        chooser.putExtra(
            Intent.EXTRA_INITIAL_INTENTS,
            arrayOf(pickIntent)
        )
        return chooser
    }

    private fun writeRotatedJpeg(ei: ExifInterface, src: InputStream, dst: File) {
        // Only the 90, 180 and 270 orientations rotate; anything else gives 0 and a null matrix,
        // so createBitmap copies the pixels unrotated.
        val rotationDegrees = getRotationDegrees(ei)
        val bmp = BitmapFactory.decodeStream(src)
        // With a matrix, createBitmap sizes the output to the rotated bounds, so a 4000x3000
        // source rotated 90° becomes 3000x4000.
        val rotBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, createRotationMatrix(bmp.width, bmp.height, rotationDegrees), true)
        dst.outputStream().use {
            // JPEG quality runs from 0 to 100; the file is fully written before its Exif is edited
            // below.
            rotBitmap.compress(Bitmap.CompressFormat.JPEG, 79, it)
        }
        bmp.recycle()

        /*
         * Now overwrite the rotation info from the Exif data to newly
         * written file..
         */
        val exifDst = ExifInterface(dst.absolutePath)
        // The pixels are already upright, so the orientation is set to normal to keep viewers from
        // rotating the image a second time.
        exifDst.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toString())
        exifDst.saveAttributes()
    }

    private fun createPhotoFile(ctx: Context): File {
        val timestamp = createTimestamp()
        val file = getPicturesDir(ctx)
        val photoFile = File(file, "${timestamp}.jpg")
        // Recorded so a camera result without data can be matched to this file.
        pendingFile = photoFile
        return photoFile
    }

    fun createFileNamed(ctx: Context, imageFileName: String): File {
        val file = getPicturesDir(ctx)
        val photoFile = File(file, imageFileName)
        // Overwrites pendingFile on every call, including copies made by processPickedIntent.
        pendingFile = photoFile
        return photoFile
    }

    /**
     * Pattern yyyyMMdd_HHmmss in the default locale and time zone; two calls within the same
     * second give the same name.
     */
    private fun createTimestamp() = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())

    private fun toBaseFileName(name: String): String? {
        // Keeps only the last path element, so "../a/b.jpg" becomes "b.jpg". An empty name, ".",
        // ".." or "/" yields null.
        return File(name).name.takeIf { it.isNotEmpty() && it != "." && it != ".." }
    }

    private fun createRotationMatrix(
        width: Int,
        height: Int,
        rotationAngle: Float
    ): Matrix? {
        // A null matrix tells Bitmap.createBitmap to copy without transforming.
        if (rotationAngle == 0f) return null
        val rotationMatrix = Matrix()
        // Rotates about the image centre; createBitmap then shifts the result back to the origin.
        rotationMatrix.postRotate(rotationAngle, width / 2f, height / 2f)
        return rotationMatrix
    }

    private fun createCameraUri(ctx: Context): Uri {
        val photoFile = createPhotoFile(ctx)
        return getShareUri(ctx, photoFile)
    }

    /**
     * The authority is the resource string followed by ".SharedFilesProvider" and must match a
     * FileProvider declared for the app. The file must lie in a path that provider exposes, or
     * getUriForFile throws IllegalArgumentException.
     */
    fun getShareUri(ctx: Context, photoFile: File): Uri {
        // generates a content schema
        val uri = FileProvider.getUriForFile(
            ctx, "${ctx.getString(StringRes.L5)}.SharedFilesProvider",
            photoFile
        )

        // Every call replaces pendingUri, so the last uri built wins.
        pendingUri = uri
        Logger.logDebug("file uri: $uri")
        return uri
    }

    fun getThumbFile(ctx: Context, filePrefix: String, fName: String): File {
        var cacheDir = getThumbsDir(ctx)
        // mkdir creates only the last level; its result isn't checked, so a failure shows up later
        // when the file is written.
        if (!cacheDir.exists()) {
            cacheDir.mkdir()
        }
        return File(cacheDir, "${filePrefix}$fName")
    }

    fun scaleImageTo(
        inFile: File,
        outFile: File,
        width: Int,
        height: Int,
        returnTargetBmp: Boolean
    ): Bitmap? {
        val pictureBitmap = BitmapFactory.decodeFile(inFile.absolutePath)
        val scaledBitmap = try {
            // createScaledBitmap stretches to exactly width x height without keeping the aspect
            // ratio, so a 4000x3000 image scaled to 200x200 is squashed horizontally.
            Bitmap.createScaledBitmap(pictureBitmap, width, height, true).also {
                outFile.outputStream().use { out ->
                    it.compress(
                        Bitmap.CompressFormat.JPEG,
                        79,
                        out
                    )
                    out.flush()
                }
            }
        } catch (e: Exception) {
            // Any failure while decoding, scaling or writing leaves null, and so does a successful
            // call with returnTargetBmp false.
            Logger.logError(e)
            return null
        }

        // The scaled file is already written here, so callers not needing the bitmap get it
        // recycled right away.
        if (!returnTargetBmp) {
            scaledBitmap.recycle()
            return null
        }

        return scaledBitmap
    }

    fun launchPicker(
        activity: Activity,
        requestCode: Int,
        resultLauncher: ActivityResultLauncher<Intent>
    ) {
        resetPending()
        if (!checkPermissions(activity, requestCode)) {
            return
        }
        resultLauncher.launch(createGalleryIntent(activity))
    }

    fun saveToGallery(ctx: Context, uri: Uri) {
        ShareUtils.shareStream(ctx, uri, ctx.getString(StringRes.a2), null, null, "image/jpeg")
    }

    /**
     * Returns the thumb file for an image uri.
     *
     * @param ctx
     * @param filePrefix the prefix used for this instances thumbs
     * @param imageUri the uri of the image to get the thumb file for
     *
     * @return the thumb's [File] or null if the uri has no usable last path segment
     */
    fun getThumbFileForUri(
        ctx: Context,
        filePrefix: String,
        imageUri: Uri
    ): File? {
        // Null when the uri has no last segment or that segment reduces to no usable base name.
        val pictureFileName = imageUri.lastPathSegment?.let { toBaseFileName(it) } ?: return null
        return getThumbFile(ctx, filePrefix, pictureFileName)
    }

    fun getPicturesDir(ctx: Context): File? {
        // Can return null when shared storage is unavailable; File(null, name) then resolves name
        // against the working directory.
        return ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
    }

    fun loadCachedThumb(
        ctx: Context,
        photoFile: File,
        thumbsPrefix: String,
        thumbnailSize: Int
    ): Bitmap? {
        val thumbFile = getThumbFile(ctx, thumbsPrefix, photoFile.name)
        // A cached thumb is decoded as is, without checking it against thumbnailSize or the
        // photo's current content.
        return if (thumbFile.exists()) {
            BitmapFactory.decodeFile(thumbFile.absolutePath)
        } else {
            // Cache miss: build the circular thumb and store it, then return it.
            val thumb = loadThumbnail(ctx, photoFile, thumbnailSize)
            if (thumb != null) {
                thumbFile.outputStream().use {
                    // PNG is lossless and keeps the alpha channel, so the area outside the circle
                    // stays transparent; the quality value is ignored for PNG.
                    thumb.compress(Bitmap.CompressFormat.PNG, 100, it)
                }
            }
            thumb
        }
    }

    fun loadThumbAsync(
        ctx: Context,
        photoFile: File,
        thumbsPrefix: String,
        thumbnailSize: Int,
        cb: (Bitmap?) -> Unit
    ) {
        // Runs on a new main-thread scope, so cb is always called on the main thread, with null on
        // failure.
        CoroutineScope(Dispatchers.Main).launch {
            // Decoding, Picasso's blocking get and file writes must stay off the main thread.
            val thumbBmp = withContext(Dispatchers.IO) {
                loadCachedThumb(ctx, photoFile, thumbsPrefix, thumbnailSize)
            }
            cb(thumbBmp)
        }
    }

    private fun loadThumbnail(ctx: Context, file: File, maxSide: Int): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            // Picasso's get() loads synchronously and refuses to run on the main thread; failures
            // are logged and give null.
            bitmap = Picasso.get()
                .load(file)
                .resize(maxSide, maxSide)
                .transform(CircleTransform())
                .get()
        } catch (e: Exception) {
            Logger.logError(e)
        }
        return bitmap
    }

    /**
     * Maps the Exif orientation tag to degrees. ROTATE_90 gives 90, ROTATE_180 gives 180,
     * ROTATE_270 gives -90. Normal, flipped or transposed values and a null ExifInterface give 0.
     */
    fun getRotationDegrees(ei: ExifInterface?): Float {
        var rotationDegrees = 0f
        ei?.let {
            val orientation = ei.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )

            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> rotationDegrees = 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> rotationDegrees = 180f
                // -90 turns the image the same way as 270.
                ExifInterface.ORIENTATION_ROTATE_270 -> rotationDegrees = -90f
            }
        }
        return rotationDegrees
    }

    fun findExistingFile(ctx: Context, uri: Uri): File? {
        // Matches by the uri's last path segment only, within the pictures directory.
        val cachedFile = File(getPicturesDir(ctx), uri.lastPathSegment)
        return if (cachedFile.exists()) cachedFile else null
    }

    fun readImageInfo(imgFile: File): ImageInfo? {
        var imgInfo: ImageInfo? = null
        try {
            val options = BitmapFactory.Options()
            // Reads only the header, so no pixel memory is allocated and the dimensions land in
            // options.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(imgFile.absolutePath, options)

            val width = options.outWidth
            val height = options.outHeight
            val type = options.outMimeType

            // For an undecodable file outMimeType stays null, the !! throws, and the catch leaves
            // the result null.
            imgInfo = ImageInfo(width, height, imgFile.length(), type!!)
        } catch (e: Exception) {
            Logger.logError(e)
        }

        return imgInfo
    }

    /**
     * Picasso transformation that crops the centred square and paints it as a circle. For a
     * 400x300 source, size is 300, x is 50 and y is 0, and the circle has radius 150 centred at
     * (150, 150). The input is recycled when a new square was cut, as Picasso expects a
     * transformation to do.
     */
    class CircleTransform : Transformation {
        override fun transform(source: Bitmap): Bitmap {
            val size = Math.min(source.width, source.height)
            val x = (source.width - size) / 2
            val y = (source.height - size) / 2
            val squaredBmp = Bitmap.createBitmap(source, x, y, size, size)
            // read before the source may get recycled
            val config = source.config
            // createBitmap can return the source itself when the square covers it exactly;
            // recycling then would destroy the pixels still needed.
            if (squaredBmp != source) {
                source.recycle()
            }
            val bitmap = Bitmap.createBitmap(size, size, config)
            val canvas = Canvas(bitmap)
            val paint = Paint()
            val shader = BitmapShader(squaredBmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            paint.shader = shader
            paint.isAntiAlias = true
            val r = size / 2f
            canvas.drawCircle(r, r, r, paint)
            // The shader has already drawn the pixels into bitmap, so the square is no longer
            // needed.
            squaredBmp.recycle()
            return bitmap
        }

        /**
         * Picasso puts this key into its cache key, so circular results are cached apart from
         * untransformed ones.
         */
        override fun key(): String {
            return "circle"
        }
    }

    /**
     * Dimensions come from the header decode and length is the file size in bytes.
     */
    class ImageInfo(val width: Int, val height: Int, val length: Long, private val mimeType: String)

    /**
     * result is null when nothing was produced; error is non-null only when an exception occurred.
     */
    interface PhotoCallback {
        fun onResult(result: Pair<Uri, File>?, error: String?)
    }

    /**
     * Copies the image picked via the given intent into the pictures dir (optionally rotating it
     * according to its Exif orientation) or, without picked data, uses the pending camera photo.
     * The callback is invoked on the main thread with the resulting uri and file or an error message.
     *
     * @param ctx
     * @param intent the result intent of the picker, may be null
     * @param callback receives the result
     * @param applyRotation whether the image gets rewritten with its Exif rotation applied
     */
    fun processPickedIntent(
        ctx: Context,
        intent: Intent?,
        callback: PhotoCallback,
        applyRotation: Boolean
    ) {
        // The work runs on IO and the callback on the main thread; error is captured inside and
        // read only after withContext returns.
        CoroutineScope(Dispatchers.Main).launch {
            var error: Exception? = null
            val result: Pair<Uri, File>? = withContext(Dispatchers.IO) {

                // A result with data is a picked image; without data it is taken as the camera
                // result written to the pending file.
                if (intent != null && intent.data != null) {
                    try {
                        val intentUri = intent.data
                        if (intentUri != null) {
                            // Falls back to a timestamp when no display name is found or it
                            // reduces to no usable base name.
                            val displayName = FileUtils.getDisplayName(ctx, intentUri)?.let { toBaseFileName(it) } ?: createTimestamp()

                            val photoFile = createFileNamed(ctx, displayName)
                            pendingResultFile = photoFile

                            val ctx1 = ctx.applicationContext
                            val cr = ctx1.contentResolver
                            // If the resolver yields no stream, nothing is copied, but the pair
                            // below is still returned.
                            var inputStream = cr.openInputStream(intentUri)

                            if (inputStream != null) {
                                if (applyRotation) {
                                    // ExifInterface reads through the first stream, so a second
                                    // one is opened for decoding the pixels.
                                    val exif = ExifInterface(inputStream)
                                    cr.openInputStream(intentUri)?.apply {
                                        writeRotatedJpeg(exif, this, photoFile)
                                    }
                                } else {
                                    FileUtils.copyStreamToFile(inputStream, photoFile)
                                }
                                // Asks the media scanner to index the new file so it appears in
                                // gallery apps.
                                Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).apply {
                                    data = Uri.fromFile(photoFile)
                                    ctx.sendBroadcast(this)
                                }
                            }
                            // Also overwrites pendingUri, after createFileNamed already replaced
                            // pendingFile.
                            Pair(PhotoHelper.getShareUri(ctx, photoFile), photoFile)
                        } else {
                            null
                        }
                    } catch (e: Exception) {
                        Logger.logError(e)
                        error = e
                        null
                    }
                } else {
                    // Set by createCameraIntent during the launch; resetPending or a gallery-only
                    // launch leaves them null, which gives a null result with no error.
                    val uri = pendingUri
                    val file = pendingFile

                     if (uri != null && file != null)
                        Pair(uri, file)
                    else
                        null
                }
            }

            // Uses the exception message, or a string resource when the exception has none.
            val errMsg: String? = error?.let {
                it.message ?: ctx.getString(res.StringRes.x)
            }

            callback.onResult(result, errMsg)
        }
    }
}
