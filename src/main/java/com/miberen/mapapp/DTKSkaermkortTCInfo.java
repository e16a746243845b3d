/*
 * Configures a screen-map layer requested as JPEG tiles from a WMS 1.1.1 service, cached with a
 * .jpeg extension and shown from zoom 4. createTileLayer builds the WMS settings, clears the
 * styles and adds the service token as extra query parameters.
 */
package com.miberen.mapapp;

import android.content.Context;

import com.miberen.denmark.R;
import com.miberen.mapapp.util.LogUtil;
import com.miberen.mapapp.wms.WMSLayerConfig;
import com.miberen.mapapp.wms.WMSTileLayer;
import com.miberen.mapapp.wms.WMSVersion;

public final class DTKSkaermkortTCInfo extends OGCTileCacheInfo {

    public DTKSkaermkortTCInfo() {
        super(R.string.layername_dtk_skaermkort, "", ".jpeg", 19, "dk_skaerm");
        setMinZoomLevel(4);
    }

    @Override
    public TiledMapLayer.LayerAnnotation getLayerAnnotation(Context ctx) {
        return new TiledMapLayer.LayerAnnotation(R.string.anno_skaerm, false, 2, null);
    }

    @Override
    protected ServiceTileLayer createTileLayer() {
        WMSLayerConfig wms = new WMSLayerConfig(WMSVersion.V1_1_1, "https://services.kortforsyningen.dk/topo_skaermkort", 3857,
                "", "image/jpeg", null, 32, null);
        wms.setStyles(null);
        // A failure here is only logged; the returned layer then lacks the token query.
        try {
            wms.setExtraQuery(ServiceAuth.createQuery("", getServiceToken()));
        } catch (Exception ex) {
            LogUtil.logException(ex, null, 2, null);
        }

        return new WMSTileLayer(wms);
    }
}
