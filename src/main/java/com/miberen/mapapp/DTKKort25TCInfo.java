/*
 * Configures a topographic map layer requested as PNG tiles from a WMS 1.1.1 service and shown
 * from zoom 6, with its own annotation text. createTileLayer builds the WMS request settings and
 * attaches the service token as extra query parameters.
 */
package com.miberen.mapapp;

import android.content.Context;

import com.miberen.denmark.R;
import com.miberen.mapapp.util.LogUtil;
import com.miberen.mapapp.wms.WMSLayerConfig;
import com.miberen.mapapp.wms.WMSTileLayer;
import com.miberen.mapapp.wms.WMSVersion;

public final class DTKKort25TCInfo extends OGCTileCacheInfo {

    public DTKKort25TCInfo() {
        super(R.string.layername_dtk_kort25, "", ".png", 17, "");
        setMinZoomLevel(6);
    }

    @Override
    public TiledMapLayer.LayerAnnotation getLayerAnnotation(Context ctx) {
        return new TiledMapLayer.LayerAnnotation(R.string.anno_dtk_kort25, false, 2, null);
    }

    @Override
    protected ServiceTileLayer createTileLayer() {
        WMSLayerConfig wms = new WMSLayerConfig(WMSVersion.V1_1_1, "https://services.kortforsyningen.dk/topo25", 3857,
                "topo25_klassisk", "image/png", null, 32, null);
        wms.setStyles(null);
        // If the token query cannot be built, the error is logged and the layer is returned
        // without an extra query.
        try {
            wms.setExtraQuery(ServiceAuth.createQuery("", getServiceToken()));
        } catch (Exception ex) {
            LogUtil.logException(ex, null, 2, null);
        }

        return new WMSTileLayer(wms);
    }
}
