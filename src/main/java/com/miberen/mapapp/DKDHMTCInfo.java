/*
 * Describes a transparent WMS overlay layer, drawn from zoom 6 on web-mercator tiles as PNG. The
 * same service URL and layer name feed both the overlay built by createOverlays and the WMS tile
 * layer built by createTileLayer, so changing either field changes both. The tile layer asks for
 * transparent images and carries the service token as extra query parameters.
 */
package com.miberen.mapapp;

import android.content.Context;

import com.miberen.denmark.R;
import com.miberen.mapapp.tiling.TilingScheme;
import com.miberen.mapapp.util.LogUtil;
import com.miberen.mapapp.wms.WMSLayerConfig;
import com.miberen.mapapp.wms.WMSOverlay;
import com.miberen.mapapp.wms.WMSTileLayer;
import com.miberen.mapapp.wms.WMSVersion;

public final class DKDHMTCInfo extends OGCTileCacheInfo {

    private TilingScheme tileSource;
    private final String serviceUrl;
    private final String layerName;

    public DKDHMTCInfo() {
        super(R.string.overlayname_dhm, "", ".png", 19, "");
        setMinZoomLevel(6);
        setOverlay(true);
        tileSource = TilingSchemes.webMercator();
        serviceUrl = "https://services.kortforsyningen.dk/dhm";
        layerName = "";
    }

    @Override
    public TilingScheme getTileSource() {
        return tileSource;
    }

    @Override
    public MapOverlay[] createOverlays(Context ctx) {
        return new WMSOverlay[]{
                new WMSOverlay(serviceUrl, layerName)
        };
    }

    @Override
    protected ServiceTileLayer createTileLayer() {
        // Each call builds a fresh configuration; nothing is cached between calls.
        WMSLayerConfig wms = new WMSLayerConfig(WMSVersion.V1_1_1, serviceUrl, 3857, layerName, "image/png", null, 32, null);
        wms.setStyles(null);
        wms.setTransparent(true);
        // If building the auth query throws, the error is only logged and the tile layer is still
        // returned without the extra query set.
        try {
            wms.setExtraQuery(ServiceAuth.createQuery("", getServiceToken()));
        } catch (Exception ex) {
            LogUtil.logException(ex, null, 2, null);
        }

        return new WMSTileLayer(wms);
    }
}
