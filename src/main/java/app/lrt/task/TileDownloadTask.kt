/*
 * Deletes the cached tile files of a bulk download by enumerating every tile of its bounding box
 * and zoom range and removing each file that exists. Quiet mode publishes nothing and skips the
 * tile count.
 */
package app.lrt.task

import android.app.Activity
import android.content.Context
import app.bulkdownload.BulkDownloadStore.BulkDownload
import app.geo.TileEnumerator
import com.miberen.mapapp.StringRes
import java.io.File

class TileDownloadTask(
  activity: Activity,
  private val blkInfo: BulkDownload,
  private val quiet: Boolean
) : LongRunningTask(activity) {

  private val appContext: Context = activity.applicationContext
  private var deleted = 0L
  private var lastPercent = 0

  override fun run() {
    // Without a bbox the task returns at once, without marking itself running or finishing.
    val bbox = blkInfo.bbox ?: return
    isRunning = true
    val te = TileEnumerator()
    // Quiet runs use 1 as the total so that tiles are not counted; the value is then never divided
    // by.
    val total = if (quiet) 1L else te.countTiles(bbox, blkInfo.fromZoom, blkInfo.toZoom, blkInfo.tileSize)
    if (!quiet) taskService.setMaxProgress(this, 100L)
    te.enumerate(bbox, blkInfo.fromZoom, blkInfo.toZoom, object : TileEnumerator.TileVisitor {
      override fun visit(x: Long, y: Long, z: Int) {
        // The path is cachePath, a slash if one is missing, z/x/y, then fileExt and the optional
        // suffix; for example, cache dir /c with z 5, x 3, y 7 gives /c/5/3/7 followed by fileExt.
        val path = StringBuilder(blkInfo.cachePath!!)
        if (!blkInfo.cachePath!!.endsWith("/")) {
          path.append("/")
        }
        path.append("$z/$x/$y")
        path.append(blkInfo.fileExt)
        blkInfo.fileSuffix?.let {
          path.append(it)
        }

        val f = File(path.toString())
        if (f.exists()) {
          f.delete()
          deleted++
          if (!quiet) {
            // Progress is a percentage against a max of 100 and is published only when the integer
            // value changes, so 3 of 200 gives 1.
            val percent = (deleted * 100 / total).toInt()
            if (percent != lastPercent) {
              val progressMsg = appContext.getString(StringRes.deletingItem, "$deleted / $total")
              taskService.publishProgress(this@TileDownloadTask, percent.toLong(), progressMsg)
              lastPercent = percent
            }
          }
        }
      }

      override fun isCancelled(): Boolean {
        return this@TileDownloadTask.isCancelled
      }

      override fun onZoomBounds(z: Int, minX: Long, maxX: Long, minY: Long, maxY: Long) {}

      override fun finish() {
        if (!quiet) taskService.finishWithResource(this@TileDownloadTask, StringRes.taskFinished, true)
        isRunning = false
      }
    })
  }

  override fun describe(ctx: Context): String {
    return ctx.getString(StringRes.deletingItem, "…")
  }
}
