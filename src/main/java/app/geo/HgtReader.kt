package app.geo

import geo2.GeoPoint
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.text.NumberFormat
import kotlin.math.abs
import kotlin.math.floor

/**
 * Extraxt single elevation values from SRTM hgt files.
 */
class HgtReader {

    private var currentName: String? = null
    private var currentFile: RandomAccessFile? = null

    private fun latToSteps(deg: Double): Double {
        // This is the fraction within the one-degree tile times 1200 steps, so 0.5° gives 600.
        return (deg - Math.floor(deg)) * 1200
    }

    // Same computation as the method above.
    private fun lonToSteps(deg: Double): Double {
        return (deg - floor(deg)) * 1200
    }

    private fun openFile(sName: String, hgtDir: File): RandomAccessFile {
        // Only one file is open at a time, and it is reused while the name matches.
        if (currentName != null && currentName == sName) return currentFile!!

        if (null != currentFile) {
            currentFile!!.close()
            currentFile = null
            currentName = null
        }

        val hgtFile = File(hgtDir, sName)
        // The previously open file is already closed when this throws.
        if (!hgtFile.exists()) throw IOException("File " + hgtFile.absolutePath + " does not exist!")

        currentName = sName
        currentFile = RandomAccessFile(hgtFile, "r")
        return currentFile!!
    }

    /**
     * Read a single sample.
     *
     * @param file the RandomAccessFile to read from.
     * @param xSteps the steps in x direction
     * @param ySteps the steps in y direction
     * @return the value at position (ySteps, xSteps) as int
     * @throws IOException
     */
    private fun readSample(file: RandomAccessFile, xSteps: Int, ySteps: Int): Int {

        //this is "steps per row", to be multiplied by the row
        val steps = 2 * 1201
        //Offset for HGT: the rows are stored in inverted y order
        val offset = ((1200 - ySteps) * steps + xSteps * 2).toLong()

        // Each row holds 1201 two-byte samples. Row 0 is stored first, so ySteps 0 maps to offset
        // 1200 × 2402 = 2882400. readShort reads big-endian.
        file.seek(offset)
        return file.readShort().toInt()
    }

    fun close() {
        if (currentFile != null) {
            try {
                // The state below is reset even if closing fails.
                currentFile!!.close()
            } catch (e: IOException) {
                Logger.logException(e)
            }

            currentFile = null
            currentName = null
        }
    }

    /**
     * Build the file name depending on the values for latitude and longitude and an additional
     * [fileNameAdd].
     *
     * @param lat The latitude value
     * @param lon The longitude value
     * @param fileNameAdd The optional value to be appended to the generated file name.
     *
     * @return the file name
     */
    fun buildFileName(lat: Double, lon: Double, fileNameAdd: String?): String {
        // floor comes before abs, so -0.5 gives 1.
        val latInt = abs(floor(lat).toInt())
        val lonInt = abs(floor(lon).toInt())

        val nf = NumberFormat.getInstance()
        val sb = StringBuilder()
        // Exactly 0 gives "S" here, and "W" for the longitude below.
        sb.append(if (lat > 0) "N" else "S")

        // Two latitude digits and three longitude digits: 47.3, 8.5 becomes "N47E008".
        nf.minimumIntegerDigits = 2
        sb.append(nf.format(latInt.toLong()))
        sb.append(if (lon > 0) "E" else "W")

        nf.minimumIntegerDigits = 3
        sb.append(nf.format(lonInt.toLong()))

        if (fileNameAdd != null) {
            sb.append(fileNameAdd)
        }

        return sb.toString()
    }

    fun interpolateElevation(hgtDir: File, lat: Double, lon: Double): Double {
        val fName = buildFileName(lat, lon, ".hgt")
        val file = openFile(fName, hgtDir)

        val latSteps = latToSteps(lat)
        val lonSteps = lonToSteps(lon)

        // Load DEM data and bilinear interpolation between four values
        val ix = floor(lonSteps).toInt()
        val iy = floor(latSteps).toInt()

        // The integer parts are below 1200, so index + 1 reaches at most the 1201st sample of the
        // row or column.
        val v00 = readSample(file, ix, iy).toDouble()
        val v10 = readSample(file, ix + 1, iy).toDouble()
        val v01 = readSample(file, ix, iy + 1).toDouble()
        val v11 = readSample(file, ix + 1, iy + 1).toDouble()

        // dx is the weight of the lower index, so the fraction 0.25 gives 0.75 × v00 + 0.25 × v10.
        val dx = ix + 1 - lonSteps
        val dy = iy + 1 - latSteps

        val z1 = v00 * dx + v10 * (1 - dx)
        val z2 = v01 * dx + v11 * (1 - dx)

        return z1 * dy + z2 * (1 - dy)
    }

    /**
     * Look up the elevation of the location in the hgt files within the given folder.
     *
     * @param hgtDir The file pointing to the hgt folder.
     * @param gp     The location to lookup the elevation.
     * @return The elevation value.
     */
    fun getElevation(hgtDir: File, gp: GeoPoint): Double {
        return interpolateElevation(hgtDir, gp.latitude, gp.longitude)
    }

    companion object
}
