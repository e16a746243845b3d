/*
 * Downloads one map tile over HTTP(S) into a file under fRoot and reports the outcome through the
 * callback. run opens the connection with 10-second timeouts, installs the shared SSL socket
 * factory when the tile's layer asks for it, and then has downloadTile stream the body to disk.
 * cachedSize is reset to 0 in run and then set by downloadTile from the directory-creation result,
 * so it can be reported with the byte count. The SSL context is built on first use in the
 * companion object and shared by every task.
 */
package com.miberen.mapapp

import app.geo.DefaultSslContext
import app.geo.FileUtils
import app.geo.Logger
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLConnection
import javax.net.ssl.HttpsURLConnection

open class TileDownloadTask(
    val tile: MapTile,
    protected val fRoot: File,
    protected val callback: TileDownloadCallback,
) : Runnable {

    protected var isDebug = false
        private set
    protected var cachedSize = 0
        private set

    interface TileDownloadCallback {
        fun onTileFailed(tile: MapTile)
        fun onTileDownloaded(tile: MapTile, downloadedSize: Int, cachedSize: Int)
    }

    /**
     * Returns 0 without touching the disk when the tile has no relative path; otherwise it creates
     * the parent directories, copies the whole response body into the tile's file and returns the
     * copied byte count as an Int.
     */
    private fun downloadTile(tile: MapTile, conn: URLConnection): Int {
        val destFilePath = tile.relativePath ?: return 0
        // Stored in the field so that run can pass it to onTileDownloaded after this method
        // returns.
        cachedSize = FileUtils.createDirectories(fRoot, destFilePath, true)
        val destTile = tile.resolveFile(fRoot)
        var downloadedSize = 0L
        try {
            BufferedInputStream(
                conn.getInputStream())
                .use {
                    FileOutputStream(destTile!!)
                        .use { fos ->
                            downloadedSize = it.copyTo(fos)
                        }
                }
        } catch (e: Exception) {
            // On any read or write failure the partial file is removed, so a truncated tile is not
            // left in the cache; the exception is rethrown for run to report.
            destTile?.delete()
            throw e
        } finally {
            if (isDebug) {
                destTile!!.delete()
            }

        }
        return downloadedSize.toInt()
    }

    /**
     * A failure while building the SSL context is only logged, and the connection then keeps its
     * default socket factory.
     */
    private fun setSslContext(conn: HttpsURLConnection) {
        try {
            conn.sslSocketFactory = loadSslContext().socketFactory
        } catch (e: Exception) {
            Logger.logError(e)
        }
    }

    override fun run() {
        try {
            // cacheKey is used directly as the download URL; a malformed value throws here and
            // ends in the generic catch, which reports the tile as failed.
            val url = URL(tile.cacheKey)
            val conn = url.openConnection() as HttpURLConnection
            conn.readTimeout = 10000
            conn.connectTimeout = 10000

            if (tile.layer.useCustomSslContext() && conn is HttpsURLConnection) {
                setSslContext(conn)
            }

            // Reset before each download so that a tile with no relative path, where downloadTile
            // returns before setting it, does not report an earlier value.
            cachedSize = 0
            val downloadedSize = downloadTile(tile, conn)

            if (isDebug) {
                return
            }

            // Both a non-zero byte count and status 200 are required, so an empty 200 response is
            // reported as failed.
            if (downloadedSize > 0 && conn.responseCode == 200) {
                callback.onTileDownloaded(tile, downloadedSize, cachedSize)
            } else {
                callback.onTileFailed(tile)
            }
        } catch (se: SocketTimeoutException) {
            if (isDebug) {
                Logger.logError(se)
                return
            }

            callback.onTileFailed(tile)
            Logger.logError(se)
        } catch (e: Exception) {
            if (isDebug) {
                Logger.logError(e)
                return
            }

            callback.onTileFailed(tile)
            Logger.logError(e)
        }
    }


    companion object {
        /**
         * Kotlin's default lazy is synchronized, so the context is created at most once even when
         * tasks run on several threads; if create throws, the next access tries again.
         */
        private val sslContextLazy = lazy {
            DefaultSslContext.create()
        }

        private fun loadSslContext() = sslContextLazy.value
    }
}
