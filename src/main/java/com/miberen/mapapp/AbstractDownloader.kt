/*
 * Base for downloaders that holds a result listener subclasses can read but not reassign, and
 * names temporary download files.
 */
package com.miberen.mapapp

import java.io.File

/**
 * Base for downloader.
 */
abstract class AbstractDownloader : DownloadListener {
    protected var listener: ActivityResultHandler.ResultListener? = null
        private set

    protected fun tempFileFor(outFile: File): File {
        return File(outFile.parentFile, "${outFile.name}.dwn")
    }
}
