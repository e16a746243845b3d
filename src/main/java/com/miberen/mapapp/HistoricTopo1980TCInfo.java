/*
 * Configures a historic topographic map layer fetched from a WMS 1.1.1 service and shown from zoom
 * 3, with its own annotation. createTileLayer requests layer "0" as JPEG and adds the service
 * token as extra query parameters.
 */
package com.miberen.mapapp;

import android.content.Context;

import com.miberen.denmark.R;
import com.miberen.mapapp.util.LogUtil;
import com.miberen.mapapp.wms.WMSLayerConfig;
import com.miberen.mapapp.wms.WMSTileLayer;
import com.miberen.mapapp.wms.WMSVersion;

public final class HistoricTopo1980TCInfo extends OGCTileCacheInfo {

    public HistoricTopo1980TCInfo() {
        super(R.string.layername_topo4cm_1980_2001, "DkHist1980", ".png", 15, "");
        setMinZoomLevel(3);
    }

    @Override
    public TiledMapLayer.LayerAnnotation getLayerAnnotation(Context ctx) {
        return new TiledMapLayer.LayerAnnotation(R.string.anno_historic_1980, false, 2, null);
    }

    @Override
    protected ServiceTileLayer createTileLayer() {
        WMSLayerConfig wms = new WMSLayerConfig(WMSVersion.V1_1_1, "https://services.kortforsyningen.dk/topo4cm_1980_2001?", 3857, "0",
                "image/jpeg", null, 32, null);

        // Errors while building the token query are logged only, and the layer is returned without
        // that query.
        try {
            wms.setExtraQuery(ServiceAuth.createQuery("", getServiceToken()));
        } catch (Exception e) {
            LogUtil.logException(e, null, 2, null);
        }

        return new WMSTileLayer(wms);
    }

}
