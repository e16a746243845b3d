/*
 * Recounts the tiles on disk for each given bulk download and writes the counts back to the store.
 * For each id it looks up the download and its layer, enumerates every tile of the bounding box
 * over the zoom range, and checks for the layer's file under the data root. A download with no
 * tile on disk is deleted from the store instead.
 */
package app.lrt.task

import android.app.Activity
import android.content.Context
import android.os.StatFs
import app.bulkdownload.BulkDownloadStore
import app.geo.Logger
import app.geo.TileEnumerator
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.StringRes
import java.io.File

class TileCountTask(activity: Activity, vararg downloadIds: Long) : LongRunningTask(activity) {

  private val downloadIds = downloadIds

  private val appContext = activity.applicationContext
  private val bulkdownloadManager: BulkDownloadStore = BulkDownloadStore.getInstance(appContext)

  override fun run() {
    // The block size is read once from the file system that holds the data root and is used for
    // every tile.
    val dataRootDir = AppHelper.getDataRootDir(appContext)
    val stats = StatFs(dataRootDir.absolutePath)
    val blockSize = stats.blockSize

    for (downloadId in downloadIds) {
      val blkInfo = bulkdownloadManager.getById(downloadId)
      if (blkInfo != null) {
        val layer = bulkdownloadManager.getLayer(appContext, blkInfo)
        if (layer != null) {

          val te = TileEnumerator()
          // bbox must be non-null here; a null bbox throws, ends the whole run and skips the
          // remaining ids.
          val total = te.countTiles(blkInfo.bbox!!, blkInfo.fromZoom, blkInfo.toZoom, blkInfo.tileSize)
          te.enumerate(blkInfo.bbox!!, blkInfo.fromZoom, blkInfo.toZoom, object : TileEnumerator.TileVisitor {
            private var filesExisting: Int = 0
            private var filesMissing: Int = 0
            private var bytesExisting = 0L

            override fun visit(x: Long, y: Long, z: Int) {
              val relativePath = layer.getTileFileName(x, y, z)
              val imgFile = File(dataRootDir, relativePath)
              if (imgFile.exists()) {
                filesExisting++
                // size on disk, rounded up to whole file system blocks
                val allocBlocks = (imgFile.length() / blockSize).toInt() + 1
                // Example: a 5000-byte file with 4096-byte blocks gives 1 + 1 = 2 blocks, which is
                // 8192 bytes.
                bytesExisting += allocBlocks * blockSize
              } else {
                filesMissing++
              }
            }

            override fun isCancelled(): Boolean {
              return this@TileCountTask.isCancelled
            }

            override fun onZoomBounds(z: Int, minX: Long, maxX: Long, minY: Long, maxY: Long) {}

            override fun finish() {
              // Runs once enumeration ends; the existing and missing counts and the allocated
              // bytes are passed to the store along with total.
              if (filesExisting > 0) bulkdownloadManager.updateProgress(
                appContext, blkInfo.id,
                "",
                layer, blkInfo.fromZoom, blkInfo.toZoom,
                total, 0L, filesExisting.toLong(), filesMissing.toLong(), bytesExisting
              )
              else bulkdownloadManager.deleteById(blkInfo.id)
            }
          })
        } else {
          Logger.logMessage("tcInfo is null!")
        }
      } else {
        Logger.logMessage("blkInfo is null!")
      }
    }
  }

  override fun describe(ctx: Context): String {
    return ctx.getString(StringRes.tileCount)
  }
}
