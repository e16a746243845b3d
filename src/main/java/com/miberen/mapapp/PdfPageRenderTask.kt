/*
 * Renders one PDF page element to a bitmap through BitmapTask, then calls the supplied callback
 * after the base class has handled the result.
 */
package com.miberen.mapapp

import android.graphics.Bitmap
import androidx.fragment.app.FragmentActivity
import pdf.layout.PageElement
import task.BitmapTask

class PdfPageRenderTask(fragAct: FragmentActivity, private val pdfPage: PageElement, private val finishedCallback: () -> Unit) :
        BitmapTask(fragAct) {

    override fun onBitmapLoaded(result: Bitmap?) {
        super.onBitmapLoaded(result)
        // Runs even when the result bitmap is null.
        finishedCallback()
    }

    override fun loadBitmap(): Bitmap? {
        return pdfPage.toBitmap()
    }
}
