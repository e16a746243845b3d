/*
 * Renders a 168×168 circular preview of a tile-cache layer around a centre point and zoom taken
 * from the arguments, shows it, and lets the user save it as a PNG or export every saved icon.
 * onCreate decides canRender from the arguments. onCreateView renders when that is allowed and
 * keeps the result in iconBitmap, which saveBitmap reads later. Export runs ExportIconsTask in the
 * background, which zips every file starting with "layer_icon_" together with a layers.txt listing
 * into layericons.zip in the shared directory. Back on the main thread, the task shares that file
 * or shows a toast with the error.
 */
package app.dialog2

import android.content.Context
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import app.bulkdownload.LayerDatabase
import app.geo.Logger
import app.geo.PhotoHelper
import app.geo.SharedFileHelper
import app.geo.writeZipEntry
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.TileMapRenderer
import com.miberen.mapapp.ViewIds
import geo2.GeoPoint
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import res.StringRes

/**
 * A simple Dialog fragment that shows a "icon" of a layer (some preview image) and lets the user store this
 * icon.
 */
class LayerIconDialog : DialogFragment() {

    companion object {
        const val ARGS_KEY_CENTER_POINT = "cp"
        const val ARGS_KEY_CENTER_POINT_ZOOM = "zoom"
        const val ARGS_KEY_TILECACHE_ID = "tc_id"
    }

    private var centerPoint: GeoPoint? = null
    /**
     * -1 marks values not yet read; with null arguments the block below is skipped and canRender
     * stays false.
     */
    private var zoom: Int = -1
    private var tileCacheId = -1L
    private var canRender = false

    private var iconBitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            centerPoint = it.getParcelable(ARGS_KEY_CENTER_POINT)
            zoom = it.getInt(ARGS_KEY_CENTER_POINT_ZOOM)
            tileCacheId = it.getLong(ARGS_KEY_TILECACHE_ID)

            // All three values must be present; for example, a missing centre point means nothing
            // is rendered and Save does nothing.
            canRender = centerPoint != null && zoom != -1 && tileCacheId != -1L
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(LayoutIds.dlgLayerIcon, container, false)

        val iv = view.findViewById<ImageView>(ViewIds.ivLayerIcon)
        val ctx = requireContext()

        if (canRender) {
            val layer = LayerDatabase.getInstance(ctx).loadLayer(ctx, tileCacheId)

            // Output size is 168 by 168 pixels, clipped to a circle by the shape below.
            val renderer = TileMapRenderer(ctx, 168, 168)
            renderer.shape = TileMapRenderer.ShapeType.Circular
            // The !! operators throw if the database has no layer for tileCacheId. canRender
            // guarantees centerPoint is set here.
            iconBitmap = renderer.renderCenter(layer!!, centerPoint!!, zoom)

            iv.setImageBitmap(iconBitmap)
        }


        view.findViewById<Button>(ViewIds.btnSave).setOnClickListener { saveBitmap(ctx, it) }

        view.findViewById<Button>(ViewIds.btnExport).setOnClickListener { startExport(ctx, it) }

        return view
    }

    /**
     * Saves the current icon bitmap to disk - if there is one.
     */
    private fun saveBitmap(context: Context, view: View) {
        // If no icon was rendered, nothing is written and the dialog stays open.
        iconBitmap?.let { iconBitmap ->
            val file = PhotoHelper.getThumbFile(context, "layer_icon_", tileCacheId.toString())

            // use closes the stream even if compress throws, and the quality value is ignored for
            // PNG.
            FileOutputStream(file).use { fos ->
                iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            }

            Toast.makeText(context, file.absolutePath, Toast.LENGTH_LONG).show()

            dialog?.dismiss()
        }
    }

    /**
     * Bundles all current layer icons into a zip file in the background and initiates
     * a share action afterwards.
     */
    private fun startExport(context: Context, view: View) {
        val task = ExportIconsTask(context)
        task.execute()
    }

    /**
     * A task that bundles all stored layer icons into a zip and initializes a share-dialog afterwards.
     * @param context A context to use
     */
    private class ExportIconsTask(private val context: Context) : AsyncTask<Void, Void, File?>() {

        /**
         * Set in doInBackground so deliverResult can show the failure's message.
         */
        private var error: Exception? = null

        /**
         * Only the name prefix is checked, and directory is unused.
         */
        private fun isIconFile(directory: File, name: String): Boolean {
            return name.startsWith("layer_icon_")
        }

        /**
         * Errors are logged and stop further icons from being added, but they do not abort the
         * export, which goes on to write layers.txt. If listFiles returns null, the !! throws and
         * the outer catch handles it.
         */
        private fun writeIcons(zos: ZipOutputStream) {
            try {
                val dir = PhotoHelper.getThumbsDir(context)
                val icons = dir.listFiles { directory, name -> isIconFile(directory, name) }!!

                for (f in icons) {
                    try {
                        FileInputStream(f).use { fis ->
                            zos.putNextEntry(ZipEntry(f.name))
                            fis.copyTo(zos)
                        }

                        zos.closeEntry()
                    } catch (ex: Exception) {
                        Logger.logError(ex)
                        return
                    }
                }
            } catch (ex: Exception) {
                Logger.logError(ex)
                return
            }
        }

        override fun doInBackground(vararg params: Void): File? {
            val targetFile = File(SharedFileHelper.getSharedDir(context), "layericons.zip")
            var zos: ZipOutputStream? = null

            try {
                // Entries are stored with the no-compression level.
                zos = ZipOutputStream(FileOutputStream(targetFile)).apply { setLevel(Deflater.NO_COMPRESSION) }

                writeIcons(zos)

                val ldb = LayerDatabase.getInstance(context)
                val layers = ldb.readLayers("", emptyArray())
                val sb = StringBuilder()
                // Writes one tab-separated line per layer, such as "3\tStreets\n".
                for (layer in layers) {
                    sb.append("${layer.id}\t${layer.label}\n")
                }

                zos.writeZipEntry("layers.txt", sb.toString())

            } catch (ex: Exception) {
                error = ex
                Logger.logError(ex)
                return null
            } finally {
                // The stream is closed even on failure, and a close error is only logged, so the
                // file can still be returned.
                closeStream(zos)
            }

            // Reached only when no exception was thrown above.
            return targetFile
        }

        private fun closeStream(zos: ZipOutputStream?) {
            try {
                zos?.close()
            } catch (e: IOException) {
                Logger.logError(e)
            }
        }

        private fun deliverResult(result: File?) {
            if (result != null) {
                SharedFileHelper.shareFile(context, result, null, "Layer Icons")
            } else {
                // Uses the localized fallback when the error has no message or when no error was
                // recorded.
                val msg = error?.message ?: context.getString(StringRes.fallbackError)

                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * AsyncTask calls this on the main thread, so the toast and the share action run there.
         */
        override fun onPostExecute(result: File?) {
            deliverResult(result)
        }
    }
}
