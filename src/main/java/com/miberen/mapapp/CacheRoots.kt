/*
 * Builds the list of storage folders a cache can live in, each with a label, its free space and
 * whether it matches the current path. listStorageLocations gathers the candidates, and
 * createStorageInfo wraps each one and reads its free bytes through StatFs. The list is then
 * sorted by free space, largest first. Before Android Q it also picks up existing writable
 * "miberen" folders at storage roots. On every version it adds the app-specific external files
 * folders.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs
import androidx.core.content.ContextCompat
import app.geo.FileUtils
import java.io.File
import java.util.Collections

/**
 * Utils related to cache roots.
 *
 */
object CacheRoots  {

    /** Contains info about a specific cache root.  */
    class CacheRootItem(val file: File,
                        val label: String,
                        val availableBytes: Long,
                        private val secondary: Boolean,
                        val `internal`: Boolean) {
        private var removable: Boolean = false
        private var selected: Boolean = false

        fun isSelected(): Boolean {
            return selected
        }

        /** An app-specific folder, which needs no storage permission. */
        fun isRemovable(): Boolean = removable

        fun setRemovable(removable: Boolean) {
            this.removable = removable
        }

        fun setSelected(selected: Boolean) {
            this.selected = selected
        }
    }

    /**
     * Orders items by available bytes, largest first, and a null item counts as 0 bytes. For a 5
     * GB item against a 2 GB item, 2.compareTo(5) is negative, so the 5 GB item comes first.
     */
    private class StorageSizeComparator : Comparator<CacheRootItem?> {
        fun compareByAvailableBytes(o1: CacheRootItem?, o2: CacheRootItem?) =
            (o2?.availableBytes ?: 0L).compareTo(o1?.availableBytes ?: 0L)


        override fun compare(o1: CacheRootItem?, o2: CacheRootItem?): Int {
            return compareByAvailableBytes(o1, o2)
        }
    }

    fun listStorageLocations(ctx: Context, currentPath: String?): ArrayList<CacheRootItem> {
        val packageName = ctx.packageName

        val ret = ArrayList<CacheRootItem>()

        // Holds one entry per external storage volume, with index 0 as the primary one. Entries
        // can be null when a volume is not available, so both loops check for null.
        val dirs = ContextCompat.getExternalFilesDirs(ctx, null)

        // Before Android Q, an "miberen" folder at a storage root is also offered. It is only used
        // if it already exists and is writable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val primaryExtStorage = Environment.getExternalStorageDirectory()

            if (primaryExtStorage.exists() && FileUtils.isWritable(primaryExtStorage)) {
                val ciFile = File(primaryExtStorage, "miberen")
                if (ciFile.exists() && FileUtils.isWritable(ciFile)) {
                    ret.add(createStorageInfo(ctx, ciFile, false, true, currentPath))
                }
            }

            // check secondary external / removable
            for (i in dirs.indices) {
                val extDir = dirs[i]

                if (extDir != null && extDir.exists()) {
                    val path = extDir.absolutePath
                    // Cuts the path at the package name to reach the volume root. For example
                    // "/storage/ABCD-1234/Android/data/<package>/files" gives
                    // "/storage/ABCD-1234/Android/data/", and the parent of its parent is
                    // "/storage/ABCD-1234".
                    val indexOfPackageNameInPath = path.indexOf(packageName)
                    if (indexOfPackageNameInPath != -1) {
                        val secStoragePath = path.substring(0, indexOfPackageNameInPath)
                        val secStorage = File(secStoragePath)

                        if (secStorage.exists()) {
                            secStorage.parentFile?.parentFile?.apply {
                                if (exists() && FileUtils.isWritable(this)) {
                                    val ciFile = File(this, "miberen")
                                    if (ciFile.exists() && FileUtils.isWritable(ciFile)) {
                                        // Volume index 0 gets the primary label and any later
                                        // index the secondary label.
                                        ret.add(createStorageInfo(ctx, ciFile, i != 0, false, currentPath))
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }

        // app specific directories on all external storages
        for (i in dirs.indices) {
            val extDir = dirs[i]

            if (extDir != null && extDir.exists() && FileUtils.isWritable(extDir)) {
                val info = createStorageInfo(ctx, extDir, i != 0, false, currentPath)
                // Only these app-specific folders get the removable flag.
                info.setRemovable(true)
                ret.add(info)
            }
        }

        // Collections.sort is stable, so items with equal free space keep the order in which they
        // were added.
        if (ret.isNotEmpty()) Collections.sort(ret, StorageSizeComparator())

        return ret
    }

    private fun createStorageInfo(
        ctx: Context,
        file: File,
        secondary: Boolean,
        `internal`: Boolean,
        currentPath: String?
    ): CacheRootItem {
        val availableSpace = getAvailableSpace(file)

        // `secondary` only picks the label here: true gives secondary storage, false gives primary
        // storage.
        val label = ctx.getString(if (secondary) StringRes.secondaryStorage else StringRes.primaryStorage)
        val item = CacheRootItem(file, label, availableSpace, secondary, `internal`)
        // An item is marked selected only when its absolute path matches exactly. A null
        // currentPath selects nothing.
        if (currentPath != null && currentPath == file.absolutePath) {
            item.setSelected(true)
        }
        return item
    }

    private fun getAvailableSpace(dir: File): Long {
        val statFs = StatFs(dir.absolutePath)
        return statFs.availableBytes
    }
}
