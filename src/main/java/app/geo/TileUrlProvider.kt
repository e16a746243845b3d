package app.geo

/**
 * Helper class to provide a URL that points to a tile below a local base path.
 */
abstract class TileUrlProvider(localBasePath: String, private val imgFileExt: String) :
    LongRangeFormatter {

    private val baseUrl: String

    init {
        // Appends a trailing slash only when absent, so format can join the zoom segment directly;
        // "tiles" and "tiles/" both yield "tiles/".
        baseUrl = if (!localBasePath.endsWith("/")) "$localBasePath/" else localBasePath
    }

    /**
     * @param x The tile's x position in tile coordinates.
     * @param y The tile's y position in tile coordinates.
     * @param zoom The zoom level of interest.
     * @return The path to a tile with the given properties.
     */
    override fun format(x: Long, y: Long, zoom: Int): String {
        // Builds base/zoom/x/y plus extension, e.g. "tiles/" with zoom 3, x 4, y 5 and ".png"
        // gives "tiles/3/4/5.png".
        return baseUrl + zoom + "/" + x + "/" + y + imgFileExt
    }

    /**
     * A null extension becomes an empty suffix, so paths end with the y value.
     */
    class DefaultExtTileUrlProvider(
        localBasePath: String,
        imgFileExt: String?
    ) :
        TileUrlProvider(localBasePath, if (imgFileExt != null) imgFileExt else "")

}
