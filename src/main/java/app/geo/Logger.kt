/*
 * Offers logging entry points with default tags and holds a temporary log file reference that only
 * this object can assign and that deleteTempFile removes.
 */
package app.geo

import android.content.Context
import java.io.File
import java.text.DateFormat

object Logger {

    private val dateFormat: DateFormat by lazy {
        DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM,
            DateFormat.LONG
        )
    }

    var tempFile: File? = null
        private set

    fun init(ctx: Context) {
    }

    @JvmStatic
    fun logException(t: Throwable, logTag: String = "org.example.maptool") {
    }

    fun logMessage(msg: String?, logTag: String = "org.example.maptool") {
    }

    @JvmStatic
    fun logDebug(msg: String?) {
    }

    fun logWarning(warnMsg: String) {
    }

    fun logInfo(msg: String?, logTag: String = "org.example.maptool") {
    }

    @JvmStatic
    fun logError(t: Throwable) {
        logException(t)
    }

    /**
     * Delete the tmp. log file (if exists)
     */
    fun deleteTempFile() {
        val f = tempFile ?: return

        // The reference is cleared only when the file existed. If the file is already gone,
        // tempFile keeps pointing at it.
        if (f.exists()) {
            f.delete()
            tempFile = null
        }
    }
}
