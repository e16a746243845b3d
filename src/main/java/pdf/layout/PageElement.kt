/*
 * Root element of one PDF page, tying a started PdfDocument page to its size in PDF points.
 */
package pdf.layout

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import android.view.ViewGroup

class PageElement(private val m_pdfDocumentPage: PdfDocument.Page, private val m_pageFormat: PageSize) : GroupElement() {
    enum class PageSize(private val width: Int, private val height: Int) {
        A4Portrait(595, 842),
        A4Landscape(842, 595);

		fun getWidth() = width
		fun getHeight() = height
	}

    fun getPage() = m_pdfDocumentPage
	fun getPageFormat() = m_pageFormat
	
	/**
	 * A page has no padding of its own, and its bounds are assigned by the caller because, having
	 * no parent, layout leaves them unchanged.
	 */
	init {
		setWidthSpec(ViewGroup.LayoutParams.MATCH_PARENT)
		setHeightSpec(ViewGroup.LayoutParams.MATCH_PARENT)

		setPaddingStart(0)
		setPaddingEnd(0)
		setPaddingTop(0)
		setPaddingBottom(0)
		
		setMargin(3)
	}
	
	
	/**
	 * Renders the same element tree into an ARGB bitmap of the page's size.
	 */
	fun toBitmap(): Bitmap {
		val bitmap = Bitmap.createBitmap(m_pageFormat.getWidth(), m_pageFormat.getHeight(), Bitmap.Config.ARGB_8888)
		val canvas = Canvas(bitmap)
		
		draw(canvas)
		
		return bitmap
	}
}
