/*
 * Serves a render theme XML file from the app's assets to mapsforge. The asset is opened once in
 * the constructor, so an IOException surfaces there, and every call to getRenderThemeAsStream
 * returns that same stream.
 */
package app.maprender

import android.content.Context
import java.io.IOException
import java.io.InputStream
import org.mapsforge.map.rendertheme.XmlRenderTheme
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback
import org.mapsforge.map.rendertheme.XmlThemeResourceProvider

class AssetStream @Throws(IOException::class) constructor(context: Context, private val relativePath: String, private val fileName: String) : XmlRenderTheme {
    private val stream: InputStream

    init {
        stream = context.assets.open(fileName)
    }

    override fun getRenderThemeAsStream(): InputStream = stream
    override fun getRelativePathPrefix(): String = relativePath
    /**
     * No menu callback or resource provider is kept, and the two setters below discard what they
     * receive.
     */
    override fun getMenuCallback(): XmlRenderThemeMenuCallback? = null
    override fun getResourceProvider(): XmlThemeResourceProvider? = null
    override fun setMenuCallback(menuCallback: XmlRenderThemeMenuCallback?) {}
    override fun setResourceProvider(resourceProvider: XmlThemeResourceProvider?) {}

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AssetStream) return false
        // The names are compared by identity
        return fileName === other.fileName && relativePath === other.relativePath
    }

    override fun hashCode(): Int {
        // Combines both names with the usual 31 multiplier: result = 31 * (31 + hash(fileName)) +
        // hash(relativePath).
        var result = 31 + fileName.hashCode()
        result = 31 * result + relativePath.hashCode()
        return result
    }
}
