/*
 * Lets the user choose a folder of map tiles stored as zoom/x/y plus an image extension, and turns
 * it into a local tile layer. onFolderPicked starts ScanFolderTask, which works out the zoom
 * range, the tile extension and one sample tile off the main thread. It then fills the form and
 * enables the test button. showPreview and saveLayer both build a LocalTileCacheLayer from the
 * stored cacheInfo and the name field. The visitor writes foundTileFile on the fragment, and
 * doInBackground reads it after the walk to set the initial map center.
 */
package com.miberen.mapapp

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.bulkdownload.LayerDatabase
import app.geo.CancellableCallback
import app.geo.FileUtils
import com.miberen.mapapp.util.FileBrowseActivity
import tasks.ProgressTask
import java.io.File
import java.util.Arrays
import java.util.regex.Pattern
import kotlin.math.max
import kotlin.math.min

class AddLocalCacheLayerFragment : Fragment() {

    /**
     * Orders zoom folder names by their numbers so "9" comes before "10" (9 - 10 = -1). If either
     * name is not an integer, it falls back to plain string order.
     */
    private class NumericStringComparator : Comparator<String> {

        override fun compare(lhs: String, rhs: String): Int {
            return try {
                lhs.toInt() - rhs.toInt()
            } catch (e: NumberFormatException) {
                lhs.compareTo(rhs)
            }

        }
    }

    /**
     * Holds the scan result; valid only ends up true when zoom folders exist and a tile with a
     * known image extension was found.
     */
    class CacheInfo(val cacheFolder: File) {
        var valid = false
        var minZoom = 0
        var maxZoom = 0
        var extension: String? = null
        var suffix: String? = null
        var centerLon: Double = 0.toDouble()
        var centerLat: Double = 0.toDouble()
        var zoom: Int = 0
    }

    private lateinit var etPath: EditText
    private lateinit var etName: EditText
    private lateinit var etMinZoom: EditText
    private lateinit var etMaxZoom: EditText

    private lateinit var btBrowse: Button

    private lateinit var btTest: Button

    private lateinit var mapViewRoot: View
    private lateinit var mapPreviewFragment: TileMapPreviewFragment

    /**
     * Stays null until a scan succeeds; btTest is only enabled at that point, which lets
     * showPreview dereference it.
     */
    private var cacheInfo: CacheInfo? = null
    /**
     * Set by CacheFileVisitor during the background walk and read afterwards in the same
     * doInBackground call.
     */
    private var foundTileFile: File? = null

    private val tileIndexCalculator = TileMath()

    inner class ScanFolderTask(ctx: FragmentActivity) : ProgressTask<File, Void?, CacheInfo>(ctx, false, true) {

        override fun doInBackground(vararg params: File): CacheInfo {

            val cacheFolder = params[0]

            val info = CacheInfo(cacheFolder)

            // Matches whole names of one or two digits, so "5" and "12" count as zoom folders but
            // "123" or "z5" do not.
            val pattern = Pattern.compile("[0-9]{1,2}")
            val zoomLevels = cacheFolder.list { file, s -> matchesPattern(pattern, file, s) }

            // File.list returns null when the folder is not a directory or cannot be read; an
            // empty array also marks the scan invalid.
            info.valid = zoomLevels != null && zoomLevels.size > 0
            if (zoomLevels == null) return info

            var minZoom = Integer.MAX_VALUE
            var maxZoom = Integer.MIN_VALUE

            for (zoomStr in zoomLevels!!) {
                val zoom = Integer.parseInt(zoomStr)
                minZoom = min(zoom, minZoom)
                maxZoom = max(zoom, maxZoom)
            }

            // Clamps the range to 0..21, so folders 3, 19 and 25 give minZoom 3 and maxZoom 21.
            info.minZoom = max(0, minZoom)
            info.maxZoom = min(21, maxZoom)

            val visitor = CacheFileVisitor(info, this@AddLocalCacheLayerFragment)
            // Sorting makes the walk start at the lowest zoom; the loop stops at the first zoom
            // folder in which the visitor found a tile.
            Arrays.sort(zoomLevels, NumericStringComparator())
            var stopFolder: File? = null
            for (zoomLevel in zoomLevels) {
                val zoomLevelFolder = File(cacheFolder, zoomLevel)
                FileUtils.walkFiles(zoomLevelFolder, visitor)

                if (visitor.isCancelled) {
                    stopFolder = zoomLevelFolder
                    break
                }
            }

            // Zoom folders that hold no recognised tile at all still make the result invalid.
            if (stopFolder == null) {
                info.valid = false
                return info
            }


            // the found tile lies at .../zoom/x/y<extension>, which gives the initial map center
            if (foundTileFile != null) {
                val fileStr = foundTileFile!!.absolutePath

                // The last three path parts are zoom, x and the file name. For
                // ".../12/2200/1343.png" this gives z 12, x 2200 and y 1343, the y cut off before
                // ".png". A file "1343.png_" yields the same y, because extension excludes the
                // underscore.
                val dirs = fileStr.split(File.separator.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                if (dirs.size > 2) {
                    var fileName = dirs[dirs.size - 1]
                    val x = java.lang.Long.parseLong(dirs[dirs.size - 2])
                    var y = java.lang.Long.parseLong(fileName.substring(0, fileName.indexOf(info.extension!!)))
                    val z = Integer.parseInt(dirs[dirs.size - 3])

                    info.zoom = z
                    // 256 is the tile size in pixels, the same value passed to the layer config.
                    info.centerLon = tileIndexCalculator.tileXToLon(x, z, 256)
                    info.centerLat = tileIndexCalculator.tileYToLat(y, z, 256)
                }
            }

            return info
        }

        // Invalid or null results leave the previous form contents and button state unchanged.
        override fun onPostExecute(result: CacheInfo?) {
            super.onPostExecute(result)

            if (result != null && result.valid) {
                cacheInfo = result
                etPath.setText(result.cacheFolder.absolutePath)
                etName.setText(result.cacheFolder.name)
                etMinZoom.setText(result.minZoom.toString())
                etMaxZoom.setText(result.maxZoom.toString())
                btTest.isEnabled = true
            }
        }

        private fun matchesPattern(pattern: Pattern, file: File, s: String): Boolean {
            val matcher = pattern.matcher(s)
            return matcher.matches()
        }

        // Its found flag doubles as the cancellation state, which doInBackground checks after each
        // zoom folder.
        inner class CacheFileVisitor
        (private val info: CacheInfo, private val fragment: AddLocalCacheLayerFragment) : CancellableCallback.CancellableBase<File>() {

            private var found = false

            override fun isCancelled(): Boolean = found

            // The extension check is case-sensitive against IMAGE_EXTENSIONS, so "PNG" is not
            // accepted.
            override fun deliver(file: File) {
                val ext = FileUtils.getExtension(file.name)

                if (ext != null && ext.length > 0) {

                    var nExt = ext.trim()

                    // A trailing underscore such as "png_" records suffix "_" and leaves "png" to
                    // check, giving extension ".png". The suffix is recorded even when the
                    // remaining extension is not an image type.
                    if (nExt.endsWith("_")) {
                        info.suffix = "_"
                        nExt = nExt.substring(0, nExt.length - 1)
                    }

                    if (IMAGE_EXTENSIONS.contains(nExt)) {
                        info.extension = ".$nExt"
                        fragment.foundTileFile = file
                        found = true
                    }
                }
            }
        }
    }

    /**
     * Requires a valid cacheInfo and an empty-id config with tile size 256. It shows the map with
     * the center and zoom taken from the sample tile, then notifies the host activity, which must
     * be AddLocalCacheLayerFragmentActivity or the cast fails.
     */
    private fun showPreview() {
        val ctx = requireContext()

        val layer = LocalTileCacheLayer()
        layer.initialize(ctx, TiledMapLayer.LayerConfig(
                "",
                etName.text.toString().trim(),
                cacheInfo!!.cacheFolder.absolutePath, cacheInfo!!.extension, cacheInfo!!.minZoom, cacheInfo!!.maxZoom, 256, true, false), null)

        val mapCfg = TileMapPreviewFragment.MapInitConfig(layer, cacheInfo!!.centerLat, cacheInfo!!.centerLon, cacheInfo!!.zoom)
        mapPreviewFragment.applyInitConfig(ctx, mapCfg)

        mapViewRoot.visibility = View.VISIBLE
        (activity as AddLocalCacheLayerFragmentActivity).onPreviewShown()
    }

    /**
     * Started through the activity, so the picked folder comes back to the activity's
     * onActivityResult with request code 1, not to this fragment.
     */
    private fun onBrowseClick(v: View) {
        val i = Intent(activity, FileBrowseActivity::class.java)
        i.putExtra("de.miberen.tilemapview.util.HINTTEXT", getString(StringRes.pickFolderHint))
        i.action = "de.miberen.tilemapview.util.PICK_FOLDER"

        activity?.startActivityForResult(i, 1)
    }

    private fun onTestClick(v: View) {
        showPreview()
    }

    fun onFolderPicked(folder: Uri) {
        val path = folder.path
        val fCacheLayer = File(path)
        ScanFolderTask(requireActivity()).execute(fCacheLayer)
    }

    /**
     * Does nothing before a successful scan. The activity is only finished when the database
     * insert returns a non-null id; otherwise the form stays open with no message.
     */
    fun saveLayer() {
        if (cacheInfo == null) return

        val ctx = requireContext()

        val layer = LocalTileCacheLayer()
        layer.initialize(ctx, TiledMapLayer.LayerConfig("",
                etName.text.toString().trim(),
                cacheInfo!!.cacheFolder.absolutePath, cacheInfo!!.extension, cacheInfo!!.minZoom, cacheInfo!!.maxZoom, 256, true, false), null)

        val id = LayerDatabase.getInstance(ctx).insertLocalCacheLayer(ctx, layer, cacheInfo!!.cacheFolder)

        if (id != null) {
            Toast.makeText(activity, StringRes.layerCreated, Toast.LENGTH_SHORT).show()
            activity?.finish()
        }
    }

    /**
     * The test button starts disabled until a scan succeeds. The preview map is a child fragment
     * looked up from the inflated layout, and its container stays hidden until showPreview.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(LayoutIds.addLocalCacheLayerFragment, container, false)

        etPath = view.findViewById(ViewIds.etPath)
        etName = view.findViewById(ViewIds.etName)
        etMinZoom = view.findViewById(ViewIds.etMinZoom)
        etMaxZoom = view.findViewById(ViewIds.etMaxZoom)

        btBrowse = view.findViewById(ViewIds.btBrowse)
        btBrowse.setOnClickListener(this::onBrowseClick)

        btTest = view.findViewById(ViewIds.btTest)
        btTest.setOnClickListener(this::onTestClick)
        btTest.isEnabled = false

        mapViewRoot = view.findViewById(ViewIds.mapViewRoot)
        mapPreviewFragment = childFragmentManager.findFragmentById(ResourceIds.mapPreviewFragment) as TileMapPreviewFragment

        return view
    }

    companion object {

        private val IMAGE_EXTENSIONS = arrayOf("png", "jpg", "jpeg", "gif")
    }
}
