/*
 * Configures a historic topographic layer that uses a geographic grid instead of web mercator. The
 * constructor installs a geographic tile calculator and tiling scheme, getTileSource returns that
 * scheme, and createTileLayer requests WMS tiles in the matching SRS limited to getBounds().
 * getTileUrl delegates URL building to the base class and logs each result at debug level.
 */
package com.miberen.mapapp;

import android.content.Context;

import com.miberen.denmark.R;
import com.miberen.mapapp.tilecalc.GeographicTileCalculator;
import com.miberen.mapapp.tiling.TilingScheme;
import com.miberen.mapapp.util.LogUtil;
import com.miberen.mapapp.wms.WMSLayerConfig;
import com.miberen.mapapp.wms.WMSTileLayer;
import com.miberen.mapapp.wms.WMSVersion;

public final class HistoricTopo25PreussenTCInfo extends OGCTileCacheInfo {

    /**
     * Set once in the constructor and returned by getTileSource in place of the base class's
     * scheme.
     */
    private TilingScheme tileSource;

    public HistoricTopo25PreussenTCInfo() {
        super(R.string.layername_topo25_preussen_maalebordsblade, "DkHistPreussen", ".png", 15, "");
        setMinZoomLevel(3);
        // Paired with the geographic tiling scheme on the next line so tile numbers and the grid
        // they index use the same coordinates.
        setTileCalculator(new GeographicTileCalculator());
        tileSource = TilingScheme.Companion.createGeographic();
    }

    /**
     * Logs every tile URL built by the base class.
     *
     * @param x The tile's x number
     * @param y The tile's y number.
     * @param z Zoom level
     * @return URL String of the tile.
     */
    @Override
    public String getTileUrl(long x, long y, int z) {
        final String url = super.getTileUrl(x, y, z);
        LogUtil.logDebug(LogUtil.INSTANCE, "tileURL: " + url, null, 2, null);
        return url;
    }

    @Override
    public TilingScheme getTileSource() {
        return tileSource;
    }

    @Override
    public TiledMapLayer.LayerAnnotation getLayerAnnotation(Context ctx) {
        return new TiledMapLayer.LayerAnnotation(R.string.anno_historic_preussen, false, 2, null);
    }

    @Override
    protected ServiceTileLayer createTileLayer() {
        WMSLayerConfig wms = new WMSLayerConfig(WMSVersion.V1_1_1, "https://services.kortforsyningen.dk/topo25_preussen_maalebordsblade?", 4326, "0",
                "image/jpeg", null, 32, null);

        // Unlike the other layers here, requests are limited to the bounds reported by getBounds.
        wms.setBounds(getBounds());

        String str = null;
        try {
            // The query is built without getServiceToken; if it throws, str stays null and
            // setExtraQuery receives null.
            str = ServiceAuth.createQuery("", "");
        } catch (Exception e) {
            LogUtil.logException(e, null, 2, null);
        }
        wms.setExtraQuery(str);

        return new WMSTileLayer(wms);
    }
}
