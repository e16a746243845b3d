/*
 * Runs one tile download on behalf of a TileDownloader and reports the outcome to a ViewListener
 * through the executor: code 1 when downloadTile succeeds, 4 otherwise. Nothing is reported once
 * cancelled. downloadTile opens the entry's cacheKey as a URL, writes the response body to a
 * ".dwn" file next to the tile's cache file, and decodes it. A decodable bitmap is cached and the
 * file is renamed over the cache file; anything else is deleted. The finally block of run always
 * removes the task from the executor and clears the running flag.
 */
package com.miberen.mapapp

import android.graphics.BitmapFactory
import app.geo.Logger
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * A single tile download task to be used by the TileDownloader.
 */
class TileDownloadTask2(
    private val executor: TileDownloader,
    tile: TileCacheEntry,
    private val callback: ViewListener) : TileLoadJob(tile) {

    private var cacheFile: File? = null

    override fun run() {
        var success = false

        try {
            setRunning(true)

            success = tile.downloadTile()

            // Report the result unless cancelled
            if (!isCancelled()) {
                executor.notifyCallback(callback, if (success) 1 else 4, tile)
            }

        } catch (e: SocketTimeoutException) {
            // A timeout reports failure but leaves files untouched; other exceptions also delete
            // the cache file.
            Logger.logException(e)
            if (!isCancelled()) {
                executor.notifyCallback(callback, 4, tile)
            }
        } catch (e: Exception) {
            Logger.logException(e)
            /* delete cache file if download failed */
            cacheFile?.let { if (it.exists()) it.delete() }
            if (!isCancelled()) {
                executor.notifyCallback(callback, 4, tile)
            }
        } finally {
            executor.removeTask(tile)
            setRunning(false)
        }
    }

    private fun applySslSocketFactory(huc: HttpsURLConnection) {
        try {
            // If this fails, the error is logged and the connection keeps its existing socket
            // factory.
            huc.sslSocketFactory = executor.sslContext.socketFactory
        } catch (e: Exception) {
            Logger.logException(e)
        }

    }

    private fun TileCacheEntry.downloadTile(): Boolean {
        var success = false

        val connection = URL(this.cacheKey).openConnection() as HttpURLConnection
        connection.connectTimeout = 5000
        connection.readTimeout = 10000

        if (this.layer.useCustomSslContext() && connection is HttpsURLConnection) {
            applySslSocketFactory(connection)
        }

        // Reading responseCode opens the connection, so a timeout here reaches run's
        // SocketTimeoutException handler. The code is kept for a possible error tile.
        val retCode = connection.responseCode
        cacheFile = executor.getTileFile(this)

        // If the executor gives no cache file, nothing is downloaded and false is returned.
        cacheFile?.let { cf ->
            val downloadFile = File(cf.parentFile, cf.name + ".dwn")
            try {
                // For an error status such as 404, reading inputStream throws. That failure is
                // logged by the catch below and success stays false.
                connection.inputStream.use { `is` ->
                    FileOutputStream(downloadFile).use { os -> `is`.copyTo(os, DEFAULT_BUFFER_SIZE) }
                }
                /* decode tile */
                var deleteDownloadFile = true
                // decodeStream returns null for data it cannot decode, so only a real bitmap marks
                // the tile valid and keeps the temp file for the rename.
                FileInputStream(downloadFile).use { fis ->
                    BitmapFactory.decodeStream(fis)?.let {
                        /* new bitmap was created -> tile is valid */
                        executor.cacheBitmap(this, BitmapTile(it))
                        success = true
                        deleteDownloadFile = false
                    } ?: run {
                        Logger.logDebug("Deleted corrupted tile " + downloadFile.absolutePath)
                    }
                }

                /* No new bitmap created -> delete temp file */
                if (deleteDownloadFile) {
                    downloadFile.delete()
                }

                if (success) {
                    /* replace cache file if tile was downloaded and decoded successfully. */
                    downloadFile.renameTo(cf)
                }
            } catch (e: Exception) {
                Logger.logException(e)
            } finally {
                // Delete files if cancelled
                if (isCancelled()) {
                    /* delete cache file if exists */
                    if (cf.exists()) {
                        cf.delete()
                    }
                    /* delete (temp) download file if exists */
                    if (downloadFile.exists()) {
                        downloadFile.delete()
                    }
                }

                // Mark as unavailable if the layer does not retry
                if (!success && this.layer.retryMode == TiledMapLayer.RetryMode.NoRetry) {
                    val errorTile = BitmapTile(BitmapTile.TileStatus.Error_Retrieve)
                    errorTile.responseCode = retCode
                    executor.cacheBitmap(this, errorTile)
                }
            }
        }
        return success
    }

    companion object
}
