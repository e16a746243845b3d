/*
 * Reads a WMTS capabilities XML document, either streamed straight from a URL or first downloaded
 * into a cache file, and turns it into a Capabilities object. Both public read methods get a SAX
 * parser from a factory that is asked to refuse external entities, then hand it a fresh
 * CapabilitiesHandler carrying the ReaderConfig. The handler records which enclosing elements are
 * open in boolean flags and "current" objects, and buffers text only for elements whose content it
 * uses. On each end tag it writes that text into the current layer, tile matrix set, tile matrix
 * or operation. Finished layers and tile matrix sets are appended to the handler's capabilities,
 * which the caller gets once parse returns.
 */
package app.wmts

import app.geo.AppFiles
import app.geo.KmlTagWriter
import app.geo.Logger
import app.geo.TileMatrixHelper
import geo2.BoundingBox
import geo2.GeoEnvelope
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import javax.xml.parsers.ParserConfigurationException
import javax.xml.parsers.SAXParserFactory

/**
 * With no argument the reader uses CalcEPSG3857ZoomLevels and a level offset of 0, so tile matrix
 * zoom levels come from TileMatrixHelper.getZoomLevel rather than from the matrix identifiers.
 */
class WmtsCapabilitiesReader @JvmOverloads constructor(
    readerConfig: ReaderConfig = ReaderConfig(
        ReaderConfig.ZoomLevelDetermination.CalcEPSG3857ZoomLevels
    )
) {

    private val config = readerConfig
    /**
     * Built only on first use; only the cached read path calls fetchCapabilitiesFile, so
     * readCapabilities alone never constructs AppFiles.
     */
    private val client by lazy { AppFiles() }

    /**
     * levelOffset is added only in FromMatrixID mode: identifier "3" with offset 2 gives zoom
     * level 5, and CalcEPSG3857ZoomLevels ignores the offset.
     */
    class ReaderConfig @JvmOverloads constructor(
        val zoomLevelDetermination: ZoomLevelDetermination,
        val levelOffset: Int = 0
    ) {
        enum class ZoomLevelDetermination {
            FromMatrixID,
            CalcEPSG3857ZoomLevels
        }
    }

    /**
     * Creates a parser factory that does not load external entities.
     */
    private fun newParserFactory(): SAXParserFactory {
        // A new factory is built for each read, so feature settings never carry over between
        // calls.
        val spf = SAXParserFactory.newInstance()
        try {
            // Both features are set inside one try, so if the first setFeature throws, the second
            // is not attempted and the factory is returned as it is.
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false)
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        } catch (e: Exception) {
            // the parser does not know these features, keep its defaults
        }
        return spf
    }

    /**
     * @param uriString the capabilities xml source
     * @param cacheDir the cache dir to store the capabilities.xml
     */
    private fun fetchCapabilitiesFile(uriString: String, cacheDir: File): File? {
        // The result of mkdir is not checked, and it creates only the last directory level.
        if (!cacheDir.exists()) {
            cacheDir.mkdir()
        }
        var cachedFile: File? = null
        try {
            // Every call targets the same name, capabilities.xml, inside cacheDir.
            cachedFile = File(cacheDir, "capabilities.xml")
            // The returned connection is only disconnected here, because the caller reads the
            // downloaded file rather than the connection's stream.
            val con = client.download(uriString, cachedFile)
            con?.disconnect()
        } catch (ex: IOException) {
            // Only an IOException is turned into a null return, which makes the caller skip
            // parsing; other exceptions propagate.
            cachedFile = null
            Logger.logException(ex)
        }
        // A non-null result does not promise that the file exists, which is why
        // readCachedCapabilities also checks exists().
        return cachedFile
    }


    /**
     * Read the capabilities.xml from an external source
     * @param uriString the xml service location
     * @return the populated capabilities
     * @see fetchCapabilitiesFile
     */
    @Throws(IOException::class, SAXException::class)
    @JvmName("readCapabilities")
    fun readCapabilities(uriString: String): Capabilities? {
        val spf = newParserFactory()
        try {
            val saxParser = spf.newSAXParser()
            val handler = CapabilitiesHandler(config)
            val url = URL(uriString)
            // Charset name used when detectEncoding throws; any exception from detection is
            // swallowed and this fallback is kept.
            var encoding = "utf8"
            try {
                encoding = KmlTagWriter.detectEncoding(url)
            } catch (e: Exception) {
                // keep the default encoding
            }
            // The connection is cast to HttpURLConnection, so only URLs whose connection is of
            // that type can be read; any other kind fails the cast with ClassCastException, which
            // is not caught here.
            val conn = url.openConnection()
            val bis = (conn as HttpURLConnection).inputStream
            val isr = InputStreamReader(bis, encoding)
            val isrInpSrc = InputSource(isr)
            // parse blocks until the end of the document while the handler fills its capabilities
            // in callbacks; SAXException and IOException from parsing reach the caller as
            // declared.
            saxParser.parse(isrInpSrc, handler)
            return handler.capabilities
        } catch (e: ParserConfigurationException) {
            Logger.logException(e)
            return null
        }
    }

    /**
     * @param uriString the capabilities xml source
     * @param cacheDir the cache dir to store the capabilities.xml
     */
    @Throws(IOException::class, SAXException::class)
    @JvmName("readCachedCapabilities")
    fun readCachedCapabilities(uriString: String, cacheDir: File): Capabilities? {
        val spf = newParserFactory()
        // Stays null when the download fails or the file is missing, so null means nothing was
        // parsed.
        var result: Capabilities? = null
        try {
            val saxParser = spf.newSAXParser()
            val handler = CapabilitiesHandler(config)
            // The download is attempted on every call before parsing, even when a cached file from
            // an earlier call is present.
            val cachedFile = fetchCapabilitiesFile(uriString, cacheDir)
            if (cachedFile != null) {
                if (cachedFile.exists()) {
                    // FileReader decodes with the platform default charset, unlike
                    // readCapabilities, which tries to detect the encoding first.
                    val fr = FileReader(cachedFile)
                    saxParser.parse(InputSource(fr), handler)
                    result = handler.capabilities
                }
            }
            return result
        } catch (e: ParserConfigurationException) {
            Logger.logException(e)
            return result
        }
    }

    /**
     * Holds parse state for a single document, so a new handler is needed per parse. Start tags
     * set flags and create objects, and end tags route the buffered text by the flags that are
     * still set. For example, an ows:Identifier inside a TileMatrix inside a TileMatrixSet names
     * the tile matrix, while one directly inside a TileMatrixSet names the set.
     */
    private class CapabilitiesHandler(readerConfig: ReaderConfig) : DefaultHandler() {

        private val config = readerConfig
        private var inBoundingBox = false
        private var inWgs84BoundingBox = false
        private var inLayer = false
        private var inStyle = false
        private var inTileMatrixSet = false
        private var inTileMatrixSetLink = false
        private var inTileMatrix = false
        private var inOperationsMetadata = false
        private var inOperation = false
        private var inAllowedValues = false
        private var inGetTileOperation = false
        /**
         * Set by start tags whose text is needed and cleared at every end tag; while set,
         * characters appends to textBuffer.
         */
        private var collectingText = false
        private val textBuffer = StringBuilder()
        /**
         * The GetTile encoding and Get URL seen last; they are paired into getTileUrls when an
         * ows:Value or ows:Get ends.
         */
        private var currentEncoding: Capabilities.Encoding? = null
        private var currentGetUrl: String? = null
        private var currentTileMatrix: Capabilities.TileMatrix? = null
        private var currentTileMatrixSet: Capabilities.TileMatrixSet? = null
        private var currentLayer: Capabilities.Layer? = null
        /**
         * Filled during parsing and read by the caller after parse returns.
         */
        val capabilities = Capabilities()

        /**
         * Splits on a single space and takes the first two parts, so "-180.0 -85.05" gives
         * (-180.0, -85.05). Fewer than two parts or non-numeric text, including a leading space
         * that makes the first part empty, yields null, and the corner is then skipped.
         */
        private fun parseCorner(bboxLower: String): Pair<Double, Double>? {
            return try {
                val ordinates = bboxLower.split(" ")
                Pair(ordinates[0].toDouble(), ordinates[1].toDouble())
            } catch (e: Exception) {
                null
            }
        }

        /**
         * In FromMatrixID mode a null identifier throws IllegalStateException and a non-numeric
         * one throws NumberFormatException from toInt. Either one propagates out of endElement and
         * aborts the parse.
         */
        private fun zoomLevelOf(tileMatrix: Capabilities.TileMatrix): Int {
            val zoom = when (config.zoomLevelDetermination) {
                ReaderConfig.ZoomLevelDetermination.FromMatrixID -> {
                    val owsId = tileMatrix.identifier
                        ?: throw IllegalStateException("owsId not parseable as zoom !!")
                    owsId.toInt() + config.levelOffset
                }

                ReaderConfig.ZoomLevelDetermination.CalcEPSG3857ZoomLevels -> {
                    TileMatrixHelper.getZoomLevel(
                        tileMatrix.scaleDenominator,
                        tileMatrix.matrixWidth
                    )
                }
            }
            return zoom
        }

        override fun startElement(
            uri: String,
            localName: String,
            qName: String,
            attributes: Attributes?
        ) {
            // Matches on qName, the prefixed name, so the "ows:" cases match only when the
            // document uses exactly that prefix; localName is not consulted.
            when (qName) {
                "Layer" -> {
                    inLayer = true
                    // The previous layer was already added to capabilities at its end tag, so
                    // replacing the reference here loses nothing.
                    currentLayer = Capabilities.Layer()
                }

                "Style" -> {
                    if (inLayer) {
                        // Each Style replaces the layer's operation, so only the last style's
                        // operation remains on the layer.
                        currentLayer?.operation = Capabilities.Operation()
                    }
                    inStyle = true
                }

                "ows:Title" -> {
                    collectingText = true
                }

                "ows:Identifier" -> {
                    collectingText = true
                }

                "ows:BoundingBox" -> {
                    if (inTileMatrixSet) {
                        // The envelope is created here and its corners are filled when
                        // ows:LowerCorner and ows:UpperCorner end inside this box.
                        currentTileMatrixSet?.crs = GeoEnvelope()
                    }
                    inBoundingBox = true
                }

                "LegendURL" -> {
                    if (inLayer && inStyle) {
                        val op = currentLayer?.operation
                        op?.let {
                            val constraint = Capabilities.Constraint()
                            // The format and href go into a Constraint on the current style's
                            // operation; a later LegendURL in the same style replaces it.
                            constraint.name = attributes?.getValue("format")
                            constraint.value = attributes?.getValue("xlink:href")
                            it.constraint = constraint
                        }
                    }
                }

                "ows:WGS84BoundingBox" -> {
                    if (inLayer) {
                        // The box starts empty and its corners are set later by setWestSouth and
                        // setEastNorth.
                        currentLayer?.wgs84BoundingBox = BoundingBox()
                    }
                    inWgs84BoundingBox = true
                }

                "ows:LowerCorner" -> {
                    collectingText = true
                }

                "ows:UpperCorner" -> {
                    collectingText = true
                }

                "ResourceURL" -> {
                    val resourceUrl = Capabilities.ResourceUrl()
                    // Attributes are asserted non-null here. Each ResourceURL replaces the layer's
                    // previous one, so only the last one is kept.
                    resourceUrl.format = attributes!!.getValue("format")
                    resourceUrl.type = attributes.getValue("resourceType")
                    resourceUrl.template = attributes.getValue("template")
                    currentLayer?.resourceUrl = resourceUrl
                }

                "TileMatrixSetLink" -> {
                    inTileMatrixSetLink = true
                }

                "ows:OperationsMetadata" -> {
                    inOperationsMetadata = true
                }

                "TileMatrix" -> {
                    if (inTileMatrixSet) {
                        currentTileMatrix = Capabilities.TileMatrix()
                    }
                    inTileMatrix = true
                }

                "TileMatrixSet" -> {
                    // A TileMatrixSet outside a link defines a set, while one inside
                    // TileMatrixSetLink only carries a set identifier as text.
                    if (!inTileMatrixSetLink) {
                        currentTileMatrixSet = Capabilities.TileMatrixSet()
                    } else {
                        collectingText = true
                    }
                    // Set in both cases, so endElement also checks inTileMatrixSetLink to tell a
                    // definition from a reference.
                    inTileMatrixSet = true
                }

                "ScaleDenominator" -> {
                    collectingText = true
                }

                "TopLeftCorner" -> {
                    collectingText = true
                }

                "TileWidth" -> {
                    collectingText = true
                }

                "ows:SupportedCRS" -> {
                    collectingText = true
                }

                "TileHeight" -> {
                    collectingText = true
                }

                "MatrixWidth" -> {
                    collectingText = true
                }

                "MatrixHeight" -> {
                    collectingText = true
                }

                "ows:AllowedValues" -> {
                    inAllowedValues = true
                }

                "ows:Value" -> {
                    collectingText = true
                }

                "ows:Operation" -> {
                    if (attributes != null) {
                        val attrValue = attributes.getValue("name")
                        // Only an operation named GetTile turns on encoding collection for the
                        // ows:Value elements nested in it.
                        if (attrValue != null && "GetTile" == attrValue) {
                            inGetTileOperation = true
                        }
                    }
                    inOperation = true
                }

                "ows:Get" -> {
                    // Kept until the next ows:Get and paired with the encoding when an ows:Value
                    // or this ows:Get ends.
                    currentGetUrl = attributes?.getValue("xlink:href")
                }
                else -> {}
            }
            if (collectingText) {
                // Clearing at the start means the buffer holds only text read after this tag, not
                // text left from earlier siblings.
                textBuffer.clear()
            }
        }

        /**
         * Called after parser has found characters between element-Nodes
         *
         * @param buffer buffer holding element-start value
         * @param start start index value
         * @param length element value length
         */
        override fun characters(buffer: CharArray, start: Int, length: Int) {
            if (collectingText) {
                // The parser may deliver one element's text in several chunks, so they are
                // appended rather than assigned.
                textBuffer.appendRange(buffer, start, start + length)
            }
        }

        override fun endElement(uri: String, localName: String, qName: String) {
            when (qName) {
                "Layer" -> {
                    // Relies on a Layer start tag having set currentLayer; an end tag without one
                    // throws NullPointerException.
                    capabilities.layers.add(currentLayer!!)
                    inLayer = false
                }

                "Style" -> {
                    inStyle = false
                }

                "ows:Title" -> {
                    //FIXME: only the layer title?
                    if (inLayer && !inStyle) {
                        currentLayer?.title = textBuffer.toString()
                    }
                }

                "ows:Identifier" -> {
                    // Separate ifs let one identifier feed more than one target when several flags
                    // are set at once.
                    if (inTileMatrix && inTileMatrixSet) {
                        currentTileMatrix?.identifier = textBuffer.toString()
                    }
                    if (inTileMatrixSet && !inTileMatrix) {
                        currentTileMatrixSet?.identifier = textBuffer.toString()
                    }
                    if (inLayer) {
                        // Inside a Style, the identifier names the style's operation rather than
                        // the layer.
                        if (!inStyle) {
                            currentLayer?.identifier = textBuffer.toString()
                        } else {
                            currentLayer?.operation?.operationName = textBuffer.toString()
                        }
                    }
                }

                "ows:BoundingBox" -> {
                    inBoundingBox = false
                }

                "ows:WGS84BoundingBox" -> {
                    inWgs84BoundingBox = false
                }

                "ows:LowerCorner" -> {
                    // TODO no multi-bb support
                    if (inLayer && inWgs84BoundingBox) {
                        val bboxLower = textBuffer.toString()
                        val ords = parseCorner(bboxLower)
                        if (ords != null) currentLayer?.wgs84BoundingBox?.setWestSouth(ords.first, ords.second)
                    } else if (inTileMatrixSet && inBoundingBox) {
                        val bboxLower = textBuffer.toString()
                        val ords = parseCorner(bboxLower)
                        if (ords != null) {
                            currentTileMatrixSet?.crs?.let {
                                it.west = ords.first
                                it.south = ords.second
                            }
                        }
                    }
                }

                "ows:UpperCorner" -> {
                    // Same routing as the lower corner, with the first ordinate stored as east and
                    // the second as north.
                    if (inLayer && inWgs84BoundingBox) {
                        val bboxUpper = textBuffer.toString()
                        val ords = parseCorner(bboxUpper)
                        if (ords != null) currentLayer?.wgs84BoundingBox?.setEastNorth(ords.first, ords.second)
                    } else if (inTileMatrixSet && inBoundingBox) {
                        val bboxUpper = textBuffer.toString()
                        val ords = parseCorner(bboxUpper)
                        if (ords != null) {
                            currentTileMatrixSet?.crs?.let {
                                it.east = ords.first
                                it.north = ords.second
                            }
                        }
                    }
                }

                "ows:SupportedCRS" -> {
                    if (inTileMatrixSet) {
                        // The set's title holds the SupportedCRS text, which is later parsed for
                        // the EPSG code.
                        currentTileMatrixSet?.title = textBuffer.toString()
                    }
                }

                "TileMatrixSetLink" -> {
                    inTileMatrixSetLink = false
                }

                "TileMatrixSet" -> {
                    // A definition's TileMatrix children have all ended by now, so the zoom range
                    // is computed over its complete list before the set is stored.
                    if (inTileMatrixSet && !inTileMatrixSetLink) {
                        currentTileMatrixSet?.let {
                            val zoomRange = TileMatrixHelper.getZoomRange(it)
                            it.minZoom = zoomRange[0]
                            it.maxZoom = zoomRange[1]
                            capabilities.tileMatrixSets.add(it)
                        }
                    }
                    if (inLayer && inTileMatrixSetLink) {
                        // Inside a layer's link the collected text is the referenced set
                        // identifier.
                        currentLayer?.tileMatrixSetIds?.add(textBuffer.toString())
                    }
                    // Runs after the set was added to capabilities, but on the same object, so the
                    // srid is visible there; it is set only when a bounding box created an
                    // envelope.
                    currentTileMatrixSet?.crs?.let { _ -> currentTileMatrixSet?.title?.let {
                        currentTileMatrixSet?.crs?.srid = TileMatrixHelper.parseEpsgCode(it)
                    } }
                    inTileMatrixSet = false
                }

                "TileMatrix" -> {
                    currentTileMatrix?.let { _ ->
                        currentTileMatrix?.zoomLevel = zoomLevelOf(currentTileMatrix!!)
                        currentTileMatrixSet?.tileMatrices?.add(currentTileMatrix!!)
                    }
                    inTileMatrix = false
                }

                "ows:Operation" -> {
                    inOperation = false
                    inGetTileOperation = false
                    // A later operation's Get URL is then stored under no GetTile encoding.
                    currentEncoding = null
                }

                "ows:OperationsMetadata" -> {
                    inOperationsMetadata = false
                }

                "ows:Get" -> {
                    // Stores the URL only if an encoding from a GetTile ows:Value is already
                    // known.
                    currentEncoding?.let { _ ->
                        currentGetUrl?.let {
                            capabilities.getTileUrls[currentEncoding!!] = currentGetUrl!!
                        }}
                }

                "TileWidth" -> {
                    currentTileMatrix?.let {
                        // toInt does not trim, so text with surrounding whitespace throws
                        // NumberFormatException and aborts the parse.
                        it.matrixWidth = textBuffer.toString().toInt()
                    }
                }

                "TileHeight" -> {
                    currentTileMatrix?.let {
                        it.matrixHeight = textBuffer.toString().toInt()
                    }
                }

                "MatrixWidth" -> {
                    currentTileMatrix?.let {
                        it.tileHeight = textBuffer.toString().toInt()
                    }
                }

                "MatrixHeight" -> {
                    currentTileMatrix?.let {
                        it.tileWidth = textBuffer.toString().toInt()
                    }
                }

                "ScaleDenominator" -> {
                    val scaleDenominator = textBuffer.toString().toDouble()
                    currentTileMatrix?.let {
                        it.scaleDenominator = scaleDenominator
                    }
                }

                "ows:Value" -> {
                    if (inGetTileOperation) {
                        // Compared in lowercase, so "KVP" maps to KVP and "RESTful" to REST; any
                        // other value leaves currentEncoding unchanged.
                        val value = textBuffer.toString().lowercase()
                        val enc = when (value) {
                            "kvp" -> Capabilities.Encoding.KVP
                            "rest", "restful" -> Capabilities.Encoding.REST
                            else -> null
                        }
                        if (enc != null) {
                            currentEncoding = enc
                            capabilities.encodings.add(enc)
                        }
                    }
                    currentEncoding?.let {
                        currentGetUrl?.let {
                            capabilities.getTileUrls[currentEncoding!!] = currentGetUrl!!
                        }
                    }
                }

                "TopLeftCorner" -> {
                    // Splits on single spaces and drops trailing empty parts; "-20037508.34
                    // 20037508.34" fills index 0 and index 1 with those values, and fewer than two
                    // parts are ignored.
                    val ordinates = textBuffer.toString().split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (ordinates.size >= 2) {
                        currentTileMatrix?.let {
                            it.topLeftCorner[0] = ordinates[0].toDouble()
                            it.topLeftCorner[1] = ordinates[1].toDouble()
                        }
                    }
                }

                "ows:AllowedValues" -> {
                    inAllowedValues = false
                }
            }
            // Reset at every end tag, including untracked ones, so text that follows a nested
            // child's end tag is not collected.
            collectingText = false
        }
    }

    companion object {

    }
}
