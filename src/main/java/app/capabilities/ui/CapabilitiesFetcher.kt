/*
 * Downloads a WMS capabilities document over HTTP and turns it into a WmsCapabilities object by
 * streaming it through a SAX handler. fetchCapabilities optionally adds the Service and Request
 * parameters, opens the connection, decodes the stream with a charset chosen for the URL, and
 * feeds it to a namespace-aware parser built by createParser. The handler keeps boolean flags for
 * the sections it is inside and a shared text buffer. startElement creates objects and starts text
 * capture, and endElement sends the trimmed text to the service, the capability or the current
 * layer, depending on those flags. Layer nesting is tracked by a depth counter plus parent links.
 */
package app.capabilities.ui

import app.geo.AppFiles
import app.geo.KmlTagWriter
import app.geo.Logger
import app.geo.WmsUrls
import geo2.BoundingBox
import geo2.GeoEnvelope
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import javax.xml.parsers.ParserConfigurationException
import javax.xml.parsers.SAXParser
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler

/**
 * Holds no fields of its own; each fetch builds a fresh handler and parser, so calls do not share
 * parse state.
 */
class CapabilitiesFetcher {
    /** Handler for WMS Capabilities documents. */
    private class CapabilitiesHandler : DefaultHandler() {
        /** Current string buffer of characters read. */
        private val text = StringBuilder()

        /** Whether character data is collected for the current element. */
        private var capturing = false
        /**
         * True between the Service start and end tags; Name, Title, Abstract, Keyword, Fees,
         * AccessConstraints, contact mail and OnlineResource are routed to the service info
         * instead of a layer while it is set.
         */
        private var inService = false
        private var inName = false
        private var inTitle = false
        private var inAbstract = false
        private var inKeywordList = false
        private var inKeyword = false
        /**
         * Together with inGetMap, inGet and inPost decide whether an OnlineResource href becomes
         * the GetMap GET or POST address.
         */
        private var inGet = false
        private var inPost = false
        private var inOnlineResource = false
        private var inContactEmail = false
        private var inFees = false
        private var inAccessConstraints = false
        private var inCapability = false
        private var inRequest = false
        private var inGetMap = false
        private var inFormat = false
        /**
         * While set, a layer's Name and Title are written into the layer's metadataUrl instead of
         * the layer itself.
         */
        private var inStyle = false
        private var inSrs = false
        private var inWmtException = false
        private var inServiceException = false
        /**
         * Only while this is set are the four bound elements parsed into the fields below.
         */
        private var inGeoBox = false
        private val capabilities: WmsCapabilities = WmsCapabilities()

        /** Root layer. */
        private var rootLayer: WmsCapabilities.Capability.Layer? = null

        /** Current layer. */
        private var currentLayer: WmsCapabilities.Capability.Layer? = null

        /** Layer nesting depth */
        private var layerDepth = 0

        /**
         * These persist across boxes and layers, so a geographic box that omits a bound reuses the
         * previous box's value, or 0.0 if there was none.
         */
        private var westBound = 0.0
        private var southBound = 0.0
        private var eastBound = 0.0
        private var northBound = 0.0
        private val currentText: String
            get() = text.toString().trim()

        /**
         * @see org.xml.sax.helpers.DefaultHandler.characters
         */
        override fun characters(ch: CharArray, start: Int, length: Int) {
            // SAX may deliver one element's text in several chunks, so chunks are appended rather
            // than assigned.
            if (capturing) text.appendRange(ch, start, start + length)
        }

        /**
         * @see org.xml.sax.helpers.DefaultHandler.startElement
         */
        override fun startElement(uri: String, localName: String, qName: String, attrs: Attributes) {
            when (localName) {
                "LatLonBoundingBox" -> if (layerDepth > 0) {
                    val minx = attrs.getValue("minx").toDouble()
                    val maxx = attrs.getValue("maxx").toDouble()
                    val miny = attrs.getValue("miny").toDouble()
                    val maxy = attrs.getValue("maxy").toDouble()
                    // The arguments go in the order maxy, maxx, miny, minx, so minx=-10, maxx=5,
                    // miny=40, maxy=60 gives BoundingBox(60.0, 5.0, 40.0, -10.0).
                    currentLayer?.extent = BoundingBox(maxy, maxx, miny, minx)
                }

                "EX_GeographicBoundingBox" -> inGeoBox = true
                "westBoundLongitude", "eastBoundLongitude", "southBoundLatitude", "northBoundLatitude" ->
                    capturing = true

                "Abstract" -> {
                    capturing = true
                    inAbstract = true
                }

                "AccessConstraints" -> {
                    capturing = true
                    inAccessConstraints = true
                }

                "Capability" -> {
                    // A new Capability replaces any earlier one. It must exist before the first
                    // Layer, since the root layer and GetMap data attach to it through null-safe
                    // calls that otherwise do nothing.
                    capabilities.capabilities = WmsCapabilities.Capability()
                    inCapability = true
                }

                "ServiceException" -> inServiceException = true
                "WMTException" -> inWmtException = true
                "CRS", "SRS" -> {
                    capturing = true
                    inSrs = true
                }

                "Fees" -> {
                    capturing = true
                    inFees = true
                }

                "Format" -> {
                    capturing = true
                    inFormat = true
                }

                "KeywordList" -> {
                    if (inService) {
                        // Only a KeywordList inside Service clears the list, so with several such
                        // lists only the keywords of the last one are kept.
                        capabilities.service?.keywords?.clear()
                    }
                    inKeywordList = true
                }

                "Keyword" -> {
                    capturing = true
                    inKeyword = true
                }

                "Layer" -> {
                    if (layerDepth == 0) {
                        // Root layer
                        rootLayer = WmsCapabilities.Capability.Layer()
                        currentLayer = rootLayer
                        capabilities.capabilities?.rootLayer = currentLayer
                    } else {
                        // Child layer
                        val child = WmsCapabilities.Capability.Layer().apply { parent = currentLayer }

                        // Every child is parented to the enclosing layer but added to the root's
                        // list, so grandchildren stay listed as siblings of their parents.
                        capabilities.capabilities?.rootLayer?.layers?.add(child)

                        currentLayer = child
                    }
                    // For a root layer holding one child, depth goes 0 to 1 at the root and 1 to 2
                    // at the child; the matching end tags bring it back down to 0.
                    layerDepth++
                }

                "Name" -> {
                    capturing = true
                    inName = true
                }

                "OnlineResource" -> {
                    // The attribute is looked up by its qualified name, prefix included.
                    val href = attrs.getValue("xlink:href")

                    // The first matching branch wins, so a service-level resource is never taken
                    // as a GetMap address; an OnlineResource matching no branch is ignored.
                    when {
                        inService             -> capabilities.service?.onlineResource = href
                        inGetMap && inGet     -> capabilities.capabilities?.mapGetHref = href
                        inGetMap && inPost    -> capabilities.capabilities?.mapPostHref = href
                    }
                    inOnlineResource = true
                }

                "MaxScaleDenominator", "MinScaleDenominator" -> capturing = true
                "ContactElectronicMailAddress" -> {
                    capturing = true
                    inContactEmail = true
                }

                "ScaleHint" -> {
                    if (layerDepth > 0) {
                        val min = attrs.getValue("min")
                        val max = attrs.getValue("max")
                        // Both attributes are required. If min is "0.5" and max is "abc",
                        // ScaleHintMin is stored, then the max parse throws and is logged, and the
                        // ScaleHint flag is never set.
                        if (min != null && max != null) {
                            try {
                                currentLayer?.apply {
                                    putDouble("ScaleHintMin", min.trim().toDouble())
                                    putDouble("ScaleHintMax", max.trim().toDouble())
                                    putBoolean("ScaleHint", true)
                                }
                            } catch (e: NumberFormatException) {
                                Logger.logException(e)
                            }
                        }
                    }
                    inWmtException = true
                }

                "Style" -> {
                    inStyle = true
                    // Each Style replaces the layer's metadataUrl, so only the Name and Title of
                    // the layer's last Style survive.
                    currentLayer?.apply { metadataUrl = WmsCapabilities.Capability.MetadataUrl() }
                }

                "Title" -> {
                    capturing = true
                    inTitle = true
                }

                "BoundingBox" -> {
                    if (layerDepth > 0) {
                        val srsAtIndex = attrs.getIndex("SRS")
                        // The SRS attribute is preferred; the CRS attribute is used only when SRS
                        // is absent.
                        val srs = if (srsAtIndex != -1) attrs.getValue("SRS") else attrs.getValue("CRS")
                        val crs = WmsUrls.parseCrsCode(srs)
                        val minx = attrs.getValue("minx").toDouble()
                        val maxx = attrs.getValue("maxx").toDouble()
                        val miny = attrs.getValue("miny").toDouble()
                        val maxy = attrs.getValue("maxy").toDouble()

                        // Corners are passed in the order minx, maxy, maxx, miny. A later
                        // BoundingBox in the same layer overwrites an earlier one.
                        currentLayer?.boundingBox = GeoEnvelope(minx, maxy, maxx, miny, crs)
                    }
                }

                "Get" -> inGet = true
                "Post" -> inPost = true
                "GetMap" -> inGetMap = true
                "Request" -> inRequest = true
                "Service" -> {
                    capabilities.service = WmsCapabilities.ServiceInfo()
                    inService = true
                }

                "WMS_Capabilities", "WMT_MS_Capabilities" ->
                    capabilities.version = attrs.getValue("version")
            }

            // Clearing the buffer at the start of a captured element keeps text from earlier
            // elements out of it. Any start tag seen while capturing is still true also clears it.
            if (capturing) text.setLength(0)
        }

        /**
         * @see org.xml.sax.helpers.DefaultHandler.endElement
         */
        override fun endElement(uri: String, localName: String, qName: String) {
            // Each branch reads currentText before capturing is reset at the end of this method.
            when (localName) {
                "Service" -> inService = false
                "Get" -> inGet = false
                "Post" -> inPost = false
                "GetMap" -> inGetMap = false
                "Request" -> inRequest = false
                "OnlineResource" -> inOnlineResource = false
                "ContactElectronicMailAddress" -> {
                    if (inService) capabilities.service?.contactMail = currentText
                    inContactEmail = false
                }
                "KeywordList" -> inKeywordList = false
                "Keyword" -> {
                    // A Keyword outside both Service and any Layer is dropped.
                    if (inService) capabilities.service?.keywords?.add(currentText)
                    else if (layerDepth > 0) currentLayer?.keywords?.add(currentText)
                    inKeyword = false
                }

                "Format" -> {
                    // Only formats listed under GetMap are collected; other request types' formats
                    // are ignored.
                    if (inGetMap) capabilities.capabilities?.mapFormats?.add(currentText)
                    inFormat = false
                }

                "Style" -> inStyle = false
                "Layer" -> {
                    // After the root layer closes, currentLayer becomes the root's parent, which
                    // is never set, so text after that point is not assigned to any layer.
                    layerDepth--
                    currentLayer = currentLayer?.parent
                }
                "Title" -> {
                    // Inside a Style a layer's Title fills metadataUrl.format; outside it fills
                    // the layer title.
                    if (inService) capabilities.service?.title = currentText
                    else if (layerDepth > 0) {
                        if (inStyle) currentLayer?.metadataUrl?.format = currentText
                        else currentLayer?.title = currentText
                    }
                    inTitle = false
                }

                "Abstract" -> {
                    if (inService) capabilities.service?.abstractText = currentText
                    else if (layerDepth > 0) currentLayer?.abstractText = currentText
                    inAbstract = false
                }

                "Name" -> {
                    if (inService) capabilities.service?.name = currentText
                    else if (layerDepth > 0) {
                        // Inside a Style a layer's Name fills metadataUrl.href; outside it fills
                        // the layer name.
                        if (inStyle) currentLayer?.metadataUrl?.href = currentText
                        else currentLayer?.name = currentText
                    }
                    inName = false
                }

                "ServiceException" -> {
                    // Text of either exception element is stored as the exception text. A later
                    // one overwrites an earlier one.
                    capabilities.exceptionText = currentText
                    inServiceException = false
                }

                "WMTException" -> {
                    capabilities.exceptionText = currentText
                    inWmtException = false
                }

                "SRS", "CRS" -> {
                    // Each SRS or CRS element adds one entry, and repeated codes are added again.
                    if (layerDepth > 0) currentLayer?.crsList?.add(currentText)
                    inSrs = false
                }

                "MaxScaleDenominator" -> currentLayer?.putDoubleFromString("MaxScaleDenominator", currentText)
                "MinScaleDenominator" -> currentLayer?.putDoubleFromString("MinScaleDenominator", currentText)

                "EX_GeographicBoundingBox" -> {
                    // Uses the same north, east, south, west order as the LatLonBoundingBox case,
                    // and also replaces the layer's bounding box with an envelope derived from it.
                    val bounds = BoundingBox(northBound, eastBound, southBound, westBound)
                    currentLayer?.extent = bounds
                    currentLayer?.boundingBox = GeoEnvelope().fromBoundingBox(bounds)
                    inGeoBox = false
                }

                "northBoundLatitude" -> if (inGeoBox) northBound = currentText.toDouble()
                "southBoundLatitude" -> if (inGeoBox) southBound = currentText.toDouble()
                "eastBoundLongitude" -> if (inGeoBox) eastBound = currentText.toDouble()
                "westBoundLongitude" -> if (inGeoBox) westBound = currentText.toDouble()
                "Fees" -> {
                    if (inService) capabilities.service?.fees = currentText
                    inFees = false
                }

                "AccessConstraints" -> {
                    if (inService) capabilities.service?.accessConstraints = currentText
                    inAccessConstraints = false
                }

                "Capability" -> inCapability = false
            }

            // Capture stops at every end tag, so text that follows a nested child's end tag inside
            // a captured element is not collected.
            capturing = false
        }

        /**
         * @return the capabilities collected so far
         */
        fun getCapabilities(): WmsCapabilities {
            // Returns the same instance the handler has been filling, so it is complete only after
            // parse returns.
            return capabilities
        }
    }

    /** Append a service request definition. */
    private fun appendElement(request: StringBuilder, element: String) {
        // AppFiles.appendQueryMarker is called before each parameter so that the two parameters
        // are joined correctly to whatever the URI already holds.
        AppFiles.appendQueryMarker(request)
        request.append(element)
    }

    /**
     * Callers see these as checked exceptions; fetchCapabilities handles only
     * ParserConfigurationException.
     */
    @Throws(ParserConfigurationException::class, SAXException::class)
    private fun createParser(): SAXParser {
        val fac = SAXParserFactory.newInstance()
        // Namespace awareness is needed because the handler matches on localName, which a parser
        // that is not namespace aware may leave empty.
        fac.isNamespaceAware = true
        fac.isValidating = false
        // Keep remote documents from pulling in external entities
        try {
            // If the parser rejects either feature, the exception is swallowed and the parser is
            // still created.
            fac.setFeature("http://xml.org/sax/features/external-general-entities", false)
            fac.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        } catch (e: Exception) {
            // Feature not supported by this parser
        }
        return fac.newSAXParser()
    }

    /** Fetch service capabilities from a WMS service. */
    fun fetchCapabilities(uriString: String, decorateGetUri: Boolean = true): WmsCapabilities? {
        var uriString = uriString
        try {
            if (decorateGetUri) {
                val request = StringBuilder(uriString)
                // A URI that has no Service parameter gets both Service=WMS and
                // Request=GetCapabilities. If Service is already present, nothing is added, not
                // even Request.
                if (!AppFiles.hasParam(uriString, "Service")) {
                    appendElement(request, ("Service=WMS"))
                    appendElement(request, ("Request=GetCapabilities"))
                }

                uriString = request.toString()
            }

            val handler = CapabilitiesHandler()
            val url = URL(uriString)
            // The stream is decoded with the charset that KmlTagWriter.charsetFor picks for this
            // URL, not with a charset taken from the response.
            val encoding = KmlTagWriter.charsetFor(url)
            // The cast assumes the URL opens an HTTP or HTTPS connection; any other scheme fails
            // here with a ClassCastException.
            val conn = url.openConnection() as HttpURLConnection
            val reader = InputStreamReader(conn.inputStream, encoding)
            // Parsing is synchronous. SAXException, I/O errors and NumberFormatException thrown
            // from the handler are not caught here and reach the caller.
            createParser().parse(InputSource(reader), handler)

            // baseUrl receives the final URL string, including any parameters added above.
            return handler.getCapabilities().apply { baseUrl = uriString }
        } catch (e: ParserConfigurationException) {
            Logger.logException(e)
        }
        // Null is returned only after a ParserConfigurationException has been logged.
        return null
    } // fetchCapabilities(String, boolean)
}
