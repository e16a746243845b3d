package app.lrt.task

import android.app.Activity
import app.bulkdownload.BulkDownloadStore
import app.bulkdownload.BulkDownloadStore.BulkDownload
import com.miberen.mapapp.StringRes
import java.io.File

/**
 * Delete a tile bulkdownload item and delete all underlying cache directories that belong to that download.
 *
 */
class DeleteBulkdownloadTask(
  activity: Activity,
  private val blkInfo: BulkDownload,
  downloadIds: LongArray?
) : CompositeTask(
  activity, "com.miberen.mapapp.lrt.DeleteBulkdownloadTask",
  activity.getString(StringRes.deleteBulkdownload),
  TileDownloadTask(activity, blkInfo, true),
  DeleteEmptyDirsTask(activity, File(blkInfo.cachePath), true)
) {

  /**
   * Runs after the base constructor, so the count task is queued after tile deletion and empty-dir
   * cleanup.
   */
  init {
    if (downloadIds != null && downloadIds.isNotEmpty()) {
      addTask(TileCountTask(activity, *downloadIds))
    }
  }

  private val downloadManager = BulkDownloadStore.getInstance(activity)

  /**
   * The stored entry is removed only after every subtask has run; a cancelled deletion keeps it, so
   * the tiles and folders left behind can still be deleted through it.
   */
  override fun run() {
    super.run()
    if (!isCancelled) downloadManager.deleteById(blkInfo.id)
  }

  companion object
}
