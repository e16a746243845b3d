/*
 * Writes an elevation profile to a semicolon-separated UTF-8 file in the given directory, with a
 * header and then one distance;altitude row per point, and returns that file.
 */
package com.miberen.mapapp

import geo2.ElevationProfile
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter

/**
 * Export an elevation profile as CSV.
 */
object ElevationCsvExport {

    fun exportCsv(elevationDataSet: ElevationProfile, outDir: File, fName: String): File {
        val outFile = File(outDir, fName)
        // The use block closes the writer chain, which flushes buffered rows before the file is
        // returned.
        PrintWriter(BufferedWriter(OutputStreamWriter(FileOutputStream(outFile), Charsets.UTF_8), 8192)).use { writer ->
            // header
            writer.write("Distance;Altitude\n")

            // data rows, skipped when the profile has no points
            elevationDataSet.points?.let { points ->
                for (elevPoint in points) {
                    writer.println("${elevPoint.distance};${elevPoint.elevation}")
                }
            }
        }
        return outFile

    }
}
