/*
 * Handles a finished PDF export in one of two modes chosen at construction. Print mode renders the
 * document through PdfPageRenderTask, which restores the walk UI afterwards via
 * ShowWalkButtonAction. View mode offers the file to other apps and restores the overlays and
 * collapse button at once.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Toast
import app.geo.SharedFileHelper
import pdf.layout.PdfPrinter
import java.io.File

internal class PdfExportCallback internal constructor(val printMode: Boolean, val trackWalkFragment: TrackWalkFragment, val context: Context) : FileCallbacks.FileCallback {
    override fun onFile(status: Boolean, pdfDoc: PdfPrinter, pdfFile: File) {
        if (printMode) {
            // Only the first page is rendered, and first() throws NoSuchElementException when the
            // document has no pages.
            PdfPageRenderTask(trackWalkFragment.requireActivity(), pdfDoc.pages.first(), ShowWalkButtonAction(trackWalkFragment)).execute()
        } else {
            val uri = SharedFileHelper.getShareUri(context, pdfFile)

            val share = Intent(Intent.ACTION_VIEW)
            // The read grant lets the chosen app open the content URI obtained from
            // SharedFileHelper.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            share.type = "application/pdf"
            share.data = uri
            share.putExtra(Intent.EXTRA_STREAM, uri)

            trackWalkFragment.startActivity(Intent.createChooser(share, trackWalkFragment.getString(R.string.open_with)))
            Toast.makeText(context, pdfFile.absolutePath, Toast.LENGTH_LONG).show()
            trackWalkFragment.mapFrag.showOverlayViews()
            trackWalkFragment.btCollapseExpandWalk.visibility = View.VISIBLE
        }
    }
}
