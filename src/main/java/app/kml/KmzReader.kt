/*
 * Reads a KMZ archive as a zip stream and SAX-parses the first entry whose name ends in "kml",
 * feeding the collector through a KmlReader2.KmlHandler. With copyToCache set, the archive is
 * first copied to tmp.kmz in the cache directory so that it can be read twice. The first read
 * parses the KML, and the second extracts the entries whose names the collector lists as assets.
 */
package app.kml

import android.content.Context
import android.net.Uri
import app.geo.FileUtils
import app.geo.Logger
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream
import org.xml.sax.SAXException

/**
 * Reads a KMZ file.
 */
class KmzReader(
    /**
     * If true, assets are extracted to the general cache directory.
     */
    private val copyToCache: Boolean = false
) : SaxKmlReader() {

    @Throws(IOException::class, SAXException::class)
    override fun readUri(
        ctx: Context,
        collector: ActivityCollector,
        uri: Uri,
        settings: ImportSettings?
    ) {
        val inStream = ctx.contentResolver.openInputStream(uri)
        readStream(ctx, collector, inStream, settings)
    }

    @Throws(IOException::class, SAXException::class)
    override fun readStream(
        ctx: Context,
        collector: ActivityCollector,
        inStream: InputStream?,
        settings: ImportSettings?
    ) {
        // A null stream, which openInputStream can return, fails here with
        // IllegalArgumentException.
        requireNotNull(inStream) { "inStream is null" }

        if (copyToCache) {
            extractAssets(ctx, collector, inStream, settings)
        } else {
            parseKmlEntries(ctx, collector, inStream, settings)
        }
    }

    override fun createHandler(
        collector: ActivityCollector,
        settings: ImportSettings?
    ): KmlReader2.KmlHandler = KmlReader2.KmlHandler(collector, settings)

    /**
     * Parses the first KML entry of the archive. Returns true if one was found.
     */
    @Throws(IOException::class, SAXException::class)
    private fun parseKmlEntries(ctx: Context, collector: ActivityCollector, inStream: InputStream, settings: ImportSettings?): Boolean {

        var foundKmlEntry = false

        ZipInputStream(inStream).use { stream ->
            while (true) {
                val entry = stream.nextEntry ?: break
                // The suffix test is case-sensitive and has no dot, so "doc.kml" matches but
                // "DOC.KML" is skipped.
                if (entry.isDirectory || !entry.name.endsWith("kml")) continue

                // The zip stream is positioned at this entry, so the parser reads only its bytes.
                // The break means any later KML entries are ignored.
                super.readStream(ctx, collector, stream, settings)
                foundKmlEntry = true
                break
            }
        }

        return foundKmlEntry
    }

    private fun extractAssets(ctx: Context, collector: ActivityCollector, inStream: InputStream, settings: ImportSettings?) {
        val cacheDir = ctx.cacheDir

        val tmpFile = File(cacheDir, "tmp.kmz")
        FileOutputStream(tmpFile).use { os ->
            inStream.copyTo(os)
        }

        // Assets are extracted only when a KML entry was parsed and the collector reported asset
        // names. Each FileInputStream is closed by the use block of the ZipInputStream wrapping
        // it.
        if (parseKmlEntries(ctx, collector, FileInputStream(tmpFile), settings) && collector.assetNames().isNotEmpty()) {
            ZipInputStream(FileInputStream(tmpFile)).use { stream ->
                while (true) {
                    val entry = stream.nextEntry ?: break
                    if (entry.isDirectory) continue

                    if (collector.assetNames().contains(entry.name)) {
                        Logger.logMessage("KMZReaderGeneric: asset found: ${entry.name}")
                        val file = File(cacheDir, entry.name)

                        // canonicalPath resolves "..". An entry "../x.png" therefore lands outside
                        // cacheDir and fails the prefix check, while "img/x.png" resolves to
                        // cacheDir/img/x.png and is written.
                        val filePP = file.canonicalPath
                        val cacheDirPP = cacheDir.canonicalPath

                        // only extract entries that stay inside the cache directory
                        if (filePP.startsWith(cacheDirPP + File.separator)) {
                            FileUtils.createDirectories(cacheDir, entry.name, false)
                            FileOutputStream(file).use { os ->
                                stream.copyTo(os)
                            }
                        }
                    }
                }
            }
        }

        // This is reached only when nothing above threw, and every call reuses the same temporary
        // file name.
        tmpFile.delete()
    }

}
