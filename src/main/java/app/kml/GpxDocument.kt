/*
 * Builds the opening of a GPX 1.0 or 1.1 document as a string and leaves the root gpx element
 * open. The caller appends its own elements and must then write the closing gpx tag.
 */
package app.kml

import app.geo.KmlTagWriter

class GpxDocument(creatorName: String?) {

    /**
     * A null creator falls back to this literal, so the creator attribute always has a value.
     */
    private val creator = creatorName ?: "EXAMPLEAPP"

    /**
     * Returns the GPX 1.0 header with the given document name.
     */
    fun toGpx10(name: String): String = buildString {
        // Index-aligned with values, so keep both arrays the same length and order when adding an
        // attribute.
        val keys = arrayOf("version", "xmlns", "creator", "xmlns:xsi", "xsi:schemaLocation")
        val values = arrayOf(
            "1.0",
            "http://www.topografix.com/GPX/1/0",
            creator,
            "http://www.w3.org/2001/XMLSchema-instance",
            "http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd"
        )
        append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\n")
        with(KmlTagWriter.instance) {
            append(openTagAttrs("gpx", keys, values))
            append(element("name", escape(name)))
        }
    }

    /**
     * Returns the GPX 1.1 header with a metadata block holding the document name and a link.
     */
    fun toGpx11(name: String): String = buildString {
        val keys = arrayOf("version", "xmlns", "creator", "xmlns:xsi", "xsi:schemaLocation")
        val values = arrayOf(
            "1.1",
            "http://www.topografix.com/GPX/1/1",
            creator,
            "http://www.w3.org/2001/XMLSchema-instance",
            "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd"
        )
        append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\n")
        with(KmlTagWriter.instance) {
            append(openTagAttrs("gpx", keys, values))
            // In 1.0 the name sits directly under gpx, but GPX 1.1 puts it in metadata, which is
            // fully closed here.
            append(openTag("metadata"))
            append(element("name", escape(name)))
            append(openTagAttr("link", "href", "http://www.exampleapp.example"))
            append(element("text", "EXAMPLEAPP"))
            append(closeTag("link"))
            append(closeTag("metadata"))
        }
    }

    companion object {}
}
