/*
 * Builds a multi-page PDF: each addPage call closes out the previous page by drawing its element
 * tree onto the page canvas, then opens a new page, and save closes the last one before writing
 * the file. PdfDocument allows only one open page at a time, so finishing must come before
 * startPage.
 */
package pdf.layout

import android.content.Context
import android.graphics.pdf.PdfDocument
import android.print.PrintAttributes
import android.print.pdf.PrintedPdfDocument
import java.io.File
import java.io.FileOutputStream

class PdfPrinter(ctx: Context) {
	val pages = ArrayList<PageElement>()
    private val document: PrintedPdfDocument
    private var currentPage: PageElement? = null
	
	init {
		val attributes = PrintAttributes.Builder()
			.setColorMode(PrintAttributes.COLOR_MODE_COLOR)
			.setMediaSize(PrintAttributes.MediaSize.ISO_A4)
			.setResolution(PrintAttributes.Resolution("res1", "print", 300, 300))
			.setMinMargins(PrintAttributes.Margins.NO_MARGINS)
			.build()
		
		document = PrintedPdfDocument(ctx, attributes)
	}
	
	
	private fun finishCurrentPage() {
		val page = currentPage
		
		if (page != null) {
			page.layout()
			val canvas = page.getPage().canvas
			page.draw(canvas)
			document.finishPage(page.getPage())
		}
	}
	
	fun addPage(pageFormat: PageElement.PageSize): PageElement {
		val w = pageFormat.getWidth()
		val h = pageFormat.getHeight()
		// Page numbers start at 1 because the new page is not yet in the list.
		val pageNo = pages.size + 1
		
		val pageInfo = PdfDocument.PageInfo.Builder(w, h, pageNo).create()
		
		finishCurrentPage()
		
		val page = document.startPage(pageInfo)
		
		val pageElement = PageElement(page, pageFormat)
		// The page element has no parent, so these bounds, with left and top at 0, are what its
		// children measure against.
		pageElement.setRight(pageFormat.getWidth())
		pageElement.setBottom(pageFormat.getHeight())
		pages.add(pageElement)
		
		currentPage = pageElement
		
		return pageElement
	}
	
	fun save(pdfFile: File) {
		finishCurrentPage()
		
		document.writeTo(FileOutputStream(pdfFile))
		document.close()
	}
	
	
	override fun toString(): String {
		val stringBuilder = StringBuilder()
		pages.forEach {
			stringBuilder.append(it.toString())
			stringBuilder.append("\n")
		}
		
		return stringBuilder.toString()
	}
}
