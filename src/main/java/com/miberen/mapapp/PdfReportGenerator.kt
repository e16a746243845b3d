/*
 * Lays out a one-page A4 PDF summarising a track and writes it to a file. buildReport builds a
 * tree of layout elements: a bold title, then a vertical main group split by weight into a map
 * section and a chart section. The map section holds the map view and a row with date, distance
 * and duration. The chart section holds the elevation view, an ascent and descent line, the speed
 * view and a speed line. generatePdf builds, saves and logs the document, and generateAsync runs
 * generatePdf on an AsyncTask worker thread and passes the printer and file to a callback.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Typeface
import android.os.AsyncTask
import android.view.View
import app.geo.DateFormatter
import app.geo.Logger
import app.geo.UnitFormatter
import geo2.ElevationProfile
import geo2.TrackInfo
import geo2.TrackStats
import pdf.layout.GroupElement
import pdf.layout.LayoutElement
import pdf.layout.PageElement
import pdf.layout.PdfPrinter
import pdf.layout.TextElement
import pdf.layout.ViewItem
import java.io.File

/**
 * Generates a PDF summary of a track.
 */
class PdfReportGenerator : FileCallbacks() {

    /**
     * Simple container class for the data input.
     *
     * @param trackInfo Basic info about a track.
     * @param statsInfo Stats about the track.
     * @param details Some details about the track.
     * @param mapView Map view showing the map extract.
     * @param elevView View showin the elevation diagram.
     * @param speedView View showing the speed chart.
     */
    class ReportInput(
        val trackInfo: TrackInfo,
        val statsInfo: TrackStats?,
        val details: ElevationProfile?,
        val mapView: View,
        val elevView: View,
        val speedView: View
    )

    /**
     * Elements are created and added top to bottom, and the order of the add calls fixes their
     * order within each group. Nothing is written to disk here.
     */
    private fun buildReport(ctx: Context, inputData: ReportInput): PdfPrinter {
        val df = DateFormatter(ctx)
        val trkInfo = inputData.trackInfo
        val pdfGen = PdfPrinter(ctx)
        val page = pdfGen.addPage(PageElement.PageSize.A4Portrait)

        // size specs: -1 matches the parent, -2 wraps the content
        var tv = TextElement(trkInfo.label).apply {
            widthSpec = -1
            heightSpec = -2
            horizontalAlign = LayoutElement.HorizontalAlign.Center
            paddingStart = 21
            paddingEnd = 0
            margin = 0
            textSize = 21f
            typeface = Typeface.DEFAULT_BOLD
        }

        page.add(tv)

        /**
         * The weights of the two children added below, 3.5 and 6.5, sum exactly to this
         * totalWeight of 10.0.
         */
        val mainGrp = GroupElement().apply {
            orientation = GroupElement.Orientation.Vertical
            margin = 32
            paddingStart = 0
            totalWeight = MAIN_TOT_WEIGHT
        }

        page.add(mainGrp)

        val mapGroup = GroupElement().apply {
            widthSpec = -1
            paddingStart = 0
            // The height spec is 0, neither match-parent nor wrap, and is paired with a weight.
            heightSpec = 0
            weight = MAP_WEIGHT
        }

        var mainElement: LayoutElement = ViewItem(inputData.mapView).apply {
            widthSpec = -1
            heightSpec = -2
            paddingStart = 0
            horizontalAlign = LayoutElement.HorizontalAlign.Center
        }
        mapGroup.add(mainElement)

        /**
         * Holds three cells, each with width spec 0 and no weight of its own, under a totalWeight
         * of 3.0.
         */
        val infoGroup = GroupElement().apply {
            widthSpec = -1
            heightSpec = -2
            totalWeight = 3.0
            orientation = GroupElement.Orientation.Horizontal
        }

        /**
         * The date and the time both come from trkInfo.time and are joined with a comma.
         */
        tv = TextElement(df.formatDate(trkInfo.time) + ", " + df.formatTime(trkInfo.time)).apply {
            widthSpec = 0
            horizontalAlign = LayoutElement.HorizontalAlign.Left
            textSize = INFO_FONT_SIZE
            typeface = sansFont
        }
        infoGroup.add(tv)

        val uf = UnitFormatter
        /**
         * A null second argument is passed to the distance, meter and speed formatters throughout.
         */
        tv = TextElement(uf.formatDistanceDefault(trkInfo.distance, null).formatValue(ctx)).apply {
            widthSpec = 0
            horizontalAlign = LayoutElement.HorizontalAlign.Center
            textSize = INFO_FONT_SIZE
            typeface = sansFont
        }
        infoGroup.add(tv)

        tv = TextElement(uf.formatSeconds(trkInfo.duration)).apply {
            widthSpec = 0
            horizontalAlign = LayoutElement.HorizontalAlign.Right
            textSize = INFO_FONT_SIZE
            typeface = sansFont
        }
        infoGroup.add(tv)

        /**
         * The info row is added after the map view, so it sits below the map inside the map group.
         */
        mapGroup.add(infoGroup)
        mainGrp.add(mapGroup)

        val elevGroup = GroupElement().apply {
            widthSpec = -1
            paddingTop = 32
            paddingBottom = 64
            heightSpec = 0
            weight = ELEV_WEIGHT
        }

        mainElement = ViewItem(inputData.elevView).apply {
            widthSpec = -1
            heightSpec = -2
            horizontalAlign = LayoutElement.HorizontalAlign.Center
        }

        elevGroup.add(mainElement)

        /**
         * This row is added even when details is null; it then stays empty.
         */
        val elevStatsGrp = GroupElement().apply {
            widthSpec = -1
            heightSpec = -2
            totalWeight = 2.0
            orientation = GroupElement.Orientation.Horizontal
        }

        /**
         * Ascent and descent share one centred cell whose weight of 2.0 equals the row's
         * totalWeight.
         */
        inputData.details?.also {
            val ascTxt = ctx.getString(R.string.ascent) + ": " + uf.formatMeters(it.ascent, null).formatValue(ctx)
            val dscTxt = ctx.getString(R.string.descent) + ": " + uf.formatMeters(it.descent, null).formatValue(ctx)

            tv = TextElement("$ascTxt   $dscTxt").apply {
                widthSpec = 0
                weight = 2.0
                horizontalAlign = LayoutElement.HorizontalAlign.Center
                textSize = INFO_FONT_SIZE
                typeface = sansFont
            }
            elevStatsGrp.add(tv)
        }

        elevGroup.add(elevStatsGrp)

        /**
         * The speed view goes into the same weighted group as the elevation view, below the
         * elevation stats row.
         */
        mainElement = ViewItem(inputData.speedView).apply {
            widthSpec = -1
            heightSpec = -2
            paddingStart = 32
            horizontalAlign = LayoutElement.HorizontalAlign.Center
        }
        elevGroup.add(mainElement)

        val speedStatsGrp = GroupElement().apply {
            widthSpec = -1
            heightSpec = -2
            totalWeight = 2.0
            orientation = GroupElement.Orientation.Horizontal
        }

        /**
         * Skipped when statsInfo is null, which leaves the speed row empty.
         */
        inputData.statsInfo?.also {
            val maxSpeedTxt = uf.formatSpeed(it.maxLon, null).formatValue(ctx)

            tv = TextElement("\u2205 $maxSpeedTxt").apply {
                widthSpec = 0
                weight = 2.0
                horizontalAlign = LayoutElement.HorizontalAlign.Center
                textSize = INFO_FONT_SIZE
                typeface = sansFont
            }
            speedStatsGrp.add(tv)
        }

        elevGroup.add(speedStatsGrp)

        mainGrp.add(elevGroup)
        return pdfGen
    }

    /**
     * Generate the report as a saved PDF file.
     *
     * @param ctx Context used to access resources.
     * @param inputData The data the report should contain.
     * @param pdfFile The target to write to.
     */
    fun generatePdf(ctx: Context, inputData: ReportInput, pdfFile: File): PdfPrinter {
        // Runs on the calling thread, including the save; generateAsync is the background variant.
        val pdf = buildReport(ctx, inputData)
        pdf.save(pdfFile)
        // Logs the printer's string form after saving.
        Logger.logInfo("pdfDoc: $pdf")
        return pdf
    }

    /**
     * Generates the report in the background and passes the result to [cb].
     */
    fun generateAsync(ctx: Context, inputData: ReportInput, pdfFile: File, cb: FileCallbacks.FileCallback) {

        // The result pairs the printer with the target file so that both reach the callback.
        val pdfTask = object : AsyncTask<Void, Void, Pair<PdfPrinter, File>>() {
            override fun doInBackground(vararg useless: Void): Pair<PdfPrinter, File> {
                return Pair(generatePdf(ctx, inputData, pdfFile), pdfFile)
            }

            // Runs on the main thread once doInBackground returns; the success flag passed is the
            // literal true.
            override fun onPostExecute(result: Pair<PdfPrinter, File>) {
                cb.onFile(true, result.first, result.second)
            }
        }

        // AsyncTask is deprecated, and execute has to be called from the main thread.
        @Suppress("DEPRECATION")
        pdfTask.execute()
    }

    /**
     * Weights and text settings shared by the elements built in buildReport.
     */
    companion object {
        private const val MAIN_TOT_WEIGHT = 10.0
        private const val MAP_WEIGHT = 3.5
        private const val ELEV_WEIGHT = 6.5
        private const val INFO_FONT_SIZE = 15f
        private val sansFont = Typeface.SANS_SERIF
    }
}
