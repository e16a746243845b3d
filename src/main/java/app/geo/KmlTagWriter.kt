/*
 * Every builder returns a fragment of XML as a string, and the caller joins the fragments in
 * document order; detectEncoding is the only method that reads anything. Most members are aliases
 * that forward to a few builders (openTag, openTagInline, openTagAttrs, closeTag, element,
 * escape), so a change to a builder changes all its aliases. Only attribute values and textElement
 * content are escaped; names and element values are not.
 */
package app.geo

import java.net.URL

/** Builds the XML tag text (open/close tags, elements, escaped values) that the GPX and KML writers put into their files. */
object KmlTagWriter {

    /**
     * Returns the object itself, so Java callers can write KmlTagWriter.getInstance().
     */
    @JvmStatic
    val instance: KmlTagWriter
        get() = this

    /**
     * Captures the encoding= value in single or double quotes, with blanks allowed around the
     * equals sign. The value may hold letters, digits, dots, underscores and hyphens.
     */
    private val encodingPattern = Regex("encoding\\s*=\\s*[\"']([A-Za-z0-9._-]+)[\"']")

    /** `<name>` followed by a line break. */
    fun openTag(name: String): String = "<$name>\n"

    /**
     * This is an alias of openTag, as are the other one-line forwards below; they differ only in
     * name.
     */
    fun startTag(name: String): String = openTag(name)

    /** `<name>` with no line break, for text that follows on the same line. */
    fun openTagInline(name: String): String = "<$name>"

    fun openTextTag(name: String): String = openTagInline(name)

    fun openInline(name: String): String = openTagInline(name)

    /** `<name key="value">` followed by a line break. */
    fun openTagAttr(name: String, key: String, value: String): String =
        openTagAttrs(name, arrayOf(key), arrayOf(value))

    fun openTagWithAttr(name: String, key: String, value: String): String = openTagAttr(name, key, value)

    fun startTagWithAttr(name: String, key: String, value: String): String = openTagAttr(name, key, value)

    /** `<name k1="v1" k2="v2" …>` followed by a line break; keys and values are paired by index. */
    fun openTagAttrs(name: String, keys: Array<String>, values: Array<String>): String {
        val sb = StringBuilder("<").append(name)
        // values must have at least as many entries as keys, and extra values are ignored. For
        // example, name Style, key id and value track give <Style id="track"> followed by a
        // newline.
        for (i in keys.indices) {
            sb.append(' ').append(keys[i]).append("=\"").append(escape(values[i])).append('"')
        }
        return sb.append(">\n").toString()
    }

    fun openTagWithAttributes(name: String, keys: Array<String>, values: Array<String>): String =
        openTagAttrs(name, keys, values)

    fun openTagWithNamespaces(name: String, keys: Array<String>, values: Array<String>): String =
        openTagAttrs(name, keys, values)

    /** `</name>` followed by a line break. */
    fun closeTag(name: String): String = "</$name>\n"

    fun endTag(name: String): String = closeTag(name)

    /** `<name>value</name>` followed by a line break; the value is written as given. */
    fun element(name: String, value: String?): String = "<$name>${value ?: ""}</$name>\n"

    fun tagWithValue(name: String, value: String?): String = element(name, value)

    /** `<name>text</name>` with the text escaped. */
    fun textElement(name: String, text: String?): String = element(name, escape(text))

    /** Escapes the XML special characters of [text]; null gives an empty string. */
    fun escape(text: String?): String {
        // Because null becomes an empty string, textElement with null writes an empty element.
        if (text == null) return ""
        val sb = StringBuilder(text.length)
        for (c in text) {
            // For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. All other characters are
            // copied unchanged.
            when (c) {
                '&' -> sb.append("&amp;")
                '<' -> sb.append("&lt;")
                '>' -> sb.append("&gt;")
                '"' -> sb.append("&quot;")
                '\'' -> sb.append("&apos;")
                else -> sb.append(c)
            }
        }
        return sb.toString()
    }

    fun escapeXml(text: String?): String = escape(text)

    /** Reads the XML declaration at the start of the document at [url] and returns its encoding (UTF-8 if none is declared). */
    fun detectEncoding(url: URL): String {
        val head = url.openStream().use { input ->
            val buf = ByteArray(256)
            var len = 0
            // A single read may return fewer bytes than asked for, so reading repeats until the
            // 256-byte buffer is full or the stream ends.
            while (len < buf.size) {
                val n = input.read(buf, len, buf.size - len)
                if (n < 0) break
                len += n
            }
            // ISO-8859-1 maps each byte to one character, so decoding never fails whatever the
            // real encoding is, and the ASCII declaration stays readable.
            String(buf, 0, len, Charsets.ISO_8859_1)
        }
        val declEnd = head.indexOf("?>")
        // The declaration must start at the first byte and end within the bytes read; otherwise
        // UTF-8 is returned. For example, <?xml version="1.0" encoding="windows-1252"?> yields
        // windows-1252.
        if (head.startsWith("<?xml") && declEnd > 0) {
            encodingPattern.find(head.substring(0, declEnd))?.let { return it.groupValues[1] }
        }
        return "UTF-8"
    }

    fun charsetFor(url: URL): String = detectEncoding(url)
}
