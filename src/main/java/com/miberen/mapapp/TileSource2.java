package com.miberen.mapapp;

public interface TileSource2 {

    public String getName();

    public String getUrlTemplate();

    /**
     * Get the tile size for the given zoom level.
     */
    public int getTileSizeFor(int zoomLevel);

    public String getCopyright();

    /**
     * @return the min supported zoom level.
     */
    public int getMinZoom();

    /**
     * The maximum zoom may depend on the zoom passed in rather than being a single fixed value.
     */
    public int getMaxZoomFor(int zoom);

    /**
     * Tile coordinates are longs, allowing the large x and y values reached at high zoom levels.
     */
    public String buildTileUrl(long x, long y, int zoomLevel);
}
