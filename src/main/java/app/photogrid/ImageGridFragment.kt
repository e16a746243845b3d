/*
 * Shows the files of one directory in a multi-choice grid, with a path label above it. A tap opens
 * the file in the photo viewer. A long press starts a contextual action mode whose single action
 * opens the photo when exactly one file is checked. Menu ids 1 to 3 clear the directory or switch
 * between the pictures and thumbs directories. The adapter decodes images on AsyncTasks and keeps
 * bitmaps by file name and image info by path. View tags let a task see whether its row has been
 * recycled for another file.
 */
package app.photogrid

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.miberen.mapapp.DimenResIds
import com.miberen.mapapp.DrawableResIds
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.StringRes
import com.miberen.mapapp.ViewPhotoActivity

import app.geo.FileUtils
import app.geo.PhotoHelper
import app.geo.TileBitmapCache
import app.geo.UnitFormatter

import java.io.File
import java.lang.ref.WeakReference

class ImageGridFragment : Fragment() {

    /**
     * The directory whose listing reloadDirectory shows; menu items 2 and 3 replace it.
     */
    private var currentDir: File? = null
    private lateinit var tvPath: TextView
    private lateinit var gridView: GridView
    private var adapter: ImageFileAdapter? = null
    /**
     * True between onCreateActionMode and onDestroyActionMode; it decides whether a tap opens a
     * photo or only changes the selection.
     */
    private var selectionMode = false
    private var actionMode: ActionMode? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Needed so onOptionsItemSelected is called for this fragment's menu items.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(LayoutIds.fragmentImageGrid, container, false)
        val ctx = context!!
        currentDir = PhotoHelper.getPicturesDir(ctx)

        gridView = v.findViewById(android.R.id.list)
        gridView.emptyView = v.findViewById(ResourceIds.emptyView)
        // Multiple choice lets checks build up across long presses and taps, and lets
        // checkedItemPositions report them.
        gridView.choiceMode = AbsListView.CHOICE_MODE_MULTIPLE

        tvPath = v.findViewById(ResourceIds.tvPath)

        // Must come after gridView and tvPath are assigned, because reloadDirectory writes to
        // both.
        reloadDirectory(ctx)

        gridView.setOnItemClickListener { _, _, position, _ ->
            when (selectionMode) {
                false -> {
                    adapter?.getItem(position)?.let { viewPhoto(it) }
                }
                true -> {
                    // In selection mode the grid toggles the check itself, and unchecking the last
                    // item ends the action mode, which resets the selection.
                    if (gridView.checkedItemCount == 0) actionMode?.finish()
                }
            }
        }

        // The first long press starts the action mode; later ones invalidate it so
        // onPrepareActionMode re-checks the count. Returning true keeps the click listener from
        // also firing.
        gridView.setOnItemLongClickListener { _, _, position, _ ->
            gridView.setItemChecked(position, true)
            if (!selectionMode) {
                actionMode = activity?.startActionMode(ActionModeCallback())
            } else {
                actionMode?.invalidate()
            }

            true
        }

        return v
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Id 1 deletes the directory tree and recreates it empty, so listFiles returns an
            // empty array and the grid is cleared.
            1 -> currentDir?.apply {
                FileUtils.deleteRecursively(this)
                if (!exists()) mkdir()

                reloadDirectory(requireContext())
            }
            2 -> {
                currentDir = PhotoHelper.getPicturesDir(context!!)
                reloadDirectory(context!!)
            }
            3 -> {
                currentDir = PhotoHelper.getThumbsDir(context!!)
                // Thumbnail mode is off here, so each file is decoded directly and no GRIDTHUMB_
                // file is made from it.
                reloadDirectory(context!!, false)
            }
        }

        return super.onOptionsItemSelected(item)
    }

    private fun viewPhoto(photoFile: File) {
        val activity = requireActivity()
        // The viewer receives the file as a share URI string in the "photo_uri" extra.
        val shareUri = PhotoHelper.getShareUri(activity, photoFile)

        val intent = Intent(activity, ViewPhotoActivity::class.java).apply {
            putExtra("photo_uri", shareUri.toString())
        }
        startActivity(intent)
    }

    private inner class ActionModeCallback : ActionMode.Callback {
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            when (item.itemId) {
                10 -> {
                    val files = collectCheckedFiles()
                    // The item is consumed even when more than one file is checked; the action
                    // mode then stays open and nothing opens.
                    if (files.size == 1) {
                        files.firstOrNull()?.let {
                            viewPhoto(it)
                        }
                    }
                    return true
                }
            }

            return false
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            menu.add(Menu.NONE, 10, Menu.NONE, StringRes.viewPhoto)
            selectionMode = true
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            // Unchecks every position so the next action mode starts with an empty selection.
            for (cnt in 0 until gridView.count) {
                gridView.setItemChecked(cnt, false)
            }
            selectionMode = false
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            val item = menu.findItem(10)
            // Enabled only for exactly one checked file, which matches the size test in
            // onActionItemClicked.
            item.isEnabled = gridView.checkedItemCount == 1
            return true
        }
    }

    private fun collectCheckedFiles(): ArrayList<File> {
        val checkedFiles = ArrayList<File>()
        val checked = gridView.checkedItemPositions
        // The array can keep false entries for positions that were unchecked, so each value is
        // tested. For example, keys {2: true, 5: false} yield only the file at position 2.
        for (cnt in 0 until checked.size()) {
            if (checked.valueAt(cnt)) {
                val pos = checked.keyAt(cnt)
                val file = gridView.getItemAtPosition(pos) as File
                checkedFiles.add(file)
            }
        }
        return checkedFiles
    }

    /**
     * If listFiles returns null, the previous adapter and path text stay. Each reload builds a new
     * adapter, so its bitmap and info caches start empty.
     */
    private fun reloadDirectory(ctx: Context, thumbnailMode: Boolean = true) {
        currentDir?.listFiles()?.let {
            adapter = ImageFileAdapter(ctx, it, thumbnailMode)
            gridView.adapter = adapter
            tvPath.text = currentDir?.absolutePath ?: ""
        }
    }

    /**
     * Holds a row's child views in the row's tag, so a recycled row skips findViewById.
     */
    private class ViewHolder {
        lateinit var imageView: ImageView
        lateinit var tvImgDimension: TextView
        lateinit var tvFileSize: TextView
        lateinit var tvLabel: TextView
    }

    private class ImageFileAdapter(
        private val context: Context,
        objects: Array<File>,
        val thumbnailMode: Boolean
    ) :
        ArrayAdapter<File>(context, -1, objects) {

        private val inflater: LayoutInflater = LayoutInflater.from(context)
        private val bmpCache = TileBitmapCache(context)
        /**
         * Keyed by absolute path, while bmpCache is keyed by file name only.
         */
        private val dimensionCache = HashMap<String, PhotoHelper.ImageInfo>()
        /**
         * Pixels per dp, used to turn image pixel sizes into dp. With 3 px per dp, 3001 x 2000 px
         * prints as "1000dp x 666dp", because integer division truncates.
         */
        private val density = context.resources.getDimensionPixelSize(DimenResIds.oneDp)

        override fun hasStableIds(): Boolean {
            return true
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var holder: ViewHolder? = null
            val rowView: View
            if (convertView == null) {
                rowView = inflater.inflate(LayoutIds.imageGridItem, parent, false)

                holder = ViewHolder().apply {
                    imageView = rowView.findViewById(ResourceIds.imageView)
                    tvImgDimension = rowView.findViewById(ResourceIds.tvImgDimension)
                    tvFileSize = rowView.findViewById(ResourceIds.tvFileSize)
                    tvLabel = rowView.findViewById(ResourceIds.tvLabel)
                }

                rowView.tag = holder
            } else {
                rowView = convertView
                holder = rowView.tag as ViewHolder
            }

            holder?.let { h ->
                getItem(position)?.let { photoFile ->
                    h.tvLabel.text = photoFile.name

                    val photoName = photoFile.name
                    // A cache miss starts a decode task; a hit fills the row at once, including
                    // dimensions and size.
                    val bmp = bmpCache[photoName]
                    if (bmp == null) {
                        // The tag marks this view as waiting for this file. The task writes its
                        // result only while the tag still equals the name.
                        h.imageView.tag = photoName
                        LoadThumbnailTask(context, h.imageView, h.tvImgDimension, h.tvFileSize, bmpCache).execute(photoFile)
                    } else {
                        // Clearing the tag keeps an earlier task for this recycled view from
                        // replacing the cached bitmap.
                        h.imageView.tag = null
                        h.imageView.setImageBitmap(bmp)
                        loadImageInfo(photoFile)?.let { ii ->
                            h.tvImgDimension.text = formatDimensions(ii)
                            h.tvFileSize.text = UnitFormatter.formatByteSize(
                                context, ii.length
                            )
                        }
                    }
                }
            }

            return rowView
        }

        private fun formatDimensions(ii: PhotoHelper.ImageInfo): String {
            return "${(ii.width / density)}dp x ${(ii.height / density)}dp"
        }

        private fun loadImageInfo(photoFile: File): PhotoHelper.ImageInfo? {
            val key = photoFile.absolutePath
            return if (dimensionCache.containsKey(key)) {
                dimensionCache[key]
            } else {
                val ii = PhotoHelper.readImageInfo(photoFile)
                // Only non-null results are stored, so a file whose info can't be read is read
                // again on each bind.
                ii?.let { dimensionCache[key] = it }
                ii
            }
        }

        private inner class LoadThumbnailTask(
            private val ctx: Context,
            imageView: ImageView,
            tvImgDimension: TextView,
            tvFileSize: TextView,
            private val bmpCache: TileBitmapCache
        ) :
            AsyncTask<File, Void, Bitmap?>() {

            private lateinit var photoFile: File
            private var photoName: String? = null
            /**
             * Views are held weakly, so a pending task does not keep scrolled-away rows alive.
             */
            private val imageViewRef = WeakReference(imageView)
            private val dimensionViewRef = WeakReference(tvImgDimension)
            private val fileSizeViewRef = WeakReference(tvFileSize)

            private val thumbSize = ctx.resources.getDimensionPixelSize(DimenResIds.gridThumbSize)

            override fun onPreExecute() {
                imageViewRef.get()?.setImageResource(PLACEHOLDER_RES)
            }

            private fun decodeThumbnail(photoFile: File): Bitmap? {
                // Recorded on the background thread for showResult, which uses them for the tag
                // check and the cache key.
                this.photoFile = photoFile
                this.photoName = photoFile.name

                val path: String
                // In thumbnail mode an existing GRIDTHUMB_ file is decoded; otherwise the original
                // file is decoded at full size.
                if (thumbnailMode) {
                    val thumbFile =
                        PhotoHelper.getThumbFile(ctx, "GRIDTHUMB_", this.photoFile.name)

                    // no cached thumbnail yet: create it and use the scaled bitmap directly
                    if (!thumbFile.exists()) {
                        return PhotoHelper.scaleImageTo(
                            this.photoFile,
                            thumbFile,
                            thumbSize,
                            thumbSize,
                            true
                        )
                    }
                    path = thumbFile.absolutePath
                } else {
                    path = this.photoFile.absolutePath
                }

                // BitmapFactory returns null when the file can't be decoded, which sends
                // showResult to the placeholder branch.
                return BitmapFactory.decodeFile(path)
            }

            private fun showResult(result: Bitmap?) {
                var bmp: Bitmap? = result
                // A cancelled task is treated like a failed decode.
                if (isCancelled) bmp = null

                val ctx = context ?: return
                val imageView = imageViewRef.get()
                val tvImgDimension = dimensionViewRef.get()
                val tvFileSize = fileSizeViewRef.get()

                // A differing tag means the row now shows another file, so this result is dropped.
                if (imageView != null && photoName == imageView.tag) {
                    if (bmp != null) {
                        imageView.setImageBitmap(bmp)

                        loadImageInfo(photoFile)?.let { ii ->
                            tvImgDimension?.text = formatDimensions(ii)
                            tvFileSize?.text = UnitFormatter.formatByteSize(
                                ctx, ii.length
                            )
                        }

                        // The bitmap is cached under the file name, so later binds of this name
                        // skip the task.
                        imageView.tag = null

                        bmpCache.put(photoName!!, bmp)
                    } else {
                        // On failure the placeholder stays and only the file size is shown, read
                        // from the File itself; the dimension text is left unchanged.
                        imageView.setImageDrawable(ContextCompat.getDrawable(ctx, PLACEHOLDER_RES))
                        tvFileSize?.text = UnitFormatter.formatFileSize(
                            ctx, photoFile
                        )
                    }
                }
            }

            override fun doInBackground(vararg photoFiles: File): Bitmap? {
                return decodeThumbnail(photoFiles[0])
            }

            /**
             * Runs on the main thread, so all view updates in showResult happen there.
             */
            override fun onPostExecute(result: Bitmap?) {
                showResult(result)
            }

        }
    }

    companion object {
        /**
         * Shown while a thumbnail loads and again when decoding fails.
         */
        private val PLACEHOLDER_RES = DrawableResIds.photoPlaceholder
    }
}
