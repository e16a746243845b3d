package app.geo

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.ZipFile

/**
 * Simple Utility to unzip a zip-file.
 */
@Suppress("unused")
object ZipExtractor {

    /**
     * Copies all data from the input stream to the output file.
     */
    private fun copyStream(`in`: InputStream, out: File) {
        try {
            // Write failures are only logged, so unzip goes on and may leave a partial file.
            BufferedOutputStream(FileOutputStream(out)).use { os -> `in`.copyTo(os) }
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    /**
     * Returns whether [file] resolves to [basePath] or a location below it.
     */
    private fun isWithin(basePath: String, file: File): Boolean {
        // The canonical path resolves ".." and links before comparing.
        val path = file.canonicalPath
        // The separator check keeps a sibling like "/data/out2" from matching "/data/out".
        return path == basePath || path.startsWith(basePath + File.separator)
    }

    /**
     * Unzips the file [zipFilePath] into the folder [destDir].
     * Entries that would resolve to a location outside of [destDir] are skipped.
     */
    fun unzip(zipFilePath: File, destDir: File) {
        // Resolved once so every entry is compared against the same canonical base.
        val basePath = destDir.canonicalPath
        ZipFile(zipFilePath).use { zipFile ->
            zipFile.entries().asSequence().forEach { entry ->
                zipFile.getInputStream(entry).use { input ->
                    if (!entry.isDirectory) {
                        val file = File(destDir, entry.name)
                        if (isWithin(basePath, file)) {
                            copyStream(input, file)
                        }
                    } else {
                        val dir = File(destDir, entry.name)
                        if (isWithin(basePath, dir)) {
                            // Only a single level is created; a missing parent directory makes
                            // this fail quietly.
                            dir.mkdir()
                        }
                    }
                }
            }
        }
    }
}
