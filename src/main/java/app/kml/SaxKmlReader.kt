/*
 * Parses a KML stream with a SAX parser created for each call, passing its events to whatever
 * handler the subclass returns from createHandler.
 */
package app.kml

import android.content.Context
import app.geo.Logger
import java.io.IOException
import java.io.InputStream
import javax.xml.parsers.ParserConfigurationException
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler

abstract class SaxKmlReader : KmlReader() {

    @Throws(IOException::class, SAXException::class)
    override fun readStream(ctx: Context, collector: ActivityCollector, inStream: InputStream?, settings: ImportSettings?) {
        try {
            val saxFactory = SAXParserFactory.newInstance()
            // external entities are not needed to read KML
            try {
                saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
                saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            } catch (e: Exception) {
                // the parser does not support these features, it keeps its defaults
            }
            val saxParser = saxFactory.newSAXParser()

            val handler = createHandler(collector, settings)
            // A null inStream makes parse throw IllegalArgumentException, and SAX and IO errors
            // reach the caller.
            saxParser.parse(inStream, handler)

        } catch (e: ParserConfigurationException) {
            // A parser configuration failure is only logged, so the caller returns normally with
            // nothing collected.
            Logger.logException(e)
        }
    }

    abstract fun createHandler(collector: ActivityCollector, settings: ImportSettings?): DefaultHandler
}
