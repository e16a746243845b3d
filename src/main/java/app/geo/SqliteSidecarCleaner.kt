/*
 * Deletes the "-shm" and "-wal" companion files next to a SQLite database file and logs each
 * delete result. A missing file is skipped, and the takeIf results are discarded, so failures show
 * only in the log.
 */
package app.geo

import java.io.File

object SqliteSidecarCleaner {
    fun deleteSidecars(dbFile: File) {
        // The companion files are resolved in dbFile's directory; "a.db" gives "a.db-shm".
        File(dbFile.parentFile, "${dbFile.name}-shm")
            .takeIf { file ->
                if (file.exists()) {
                    val success = file.delete()
                    Logger.logMessage("${file.absolutePath} deleted: $success")
                    true
                }
                else {
                    false
                }
            }

        File(dbFile.parentFile, "${dbFile.name}-wal")
            .takeIf {file ->
                if (file.exists()) {
                    val success = file.delete()
                    Logger.logMessage("${file.absolutePath} deleted: $success")
                    true
                }
                else {
                    false
                }
            }
    }
}
