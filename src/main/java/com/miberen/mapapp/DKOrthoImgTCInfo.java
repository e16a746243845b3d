/*
 * Configures an orthophoto layer read from a WMTS service, cached as JPEG and shown from zoom 3.
 * createTileLayer downloads and parses the service's capabilities document, then selects a tile
 * matrix set, layer and style from it, requests JPEG tiles and appends the service token.
 */
package com.miberen.mapapp;

import android.content.Context;

import com.miberen.denmark.R;
import com.miberen.mapapp.util.LogUtil;
import com.miberen.mapapp.wmts.WMTSCapabilities;
import com.miberen.mapapp.wmts.WMTSCapabilitiesParser;
import com.miberen.mapapp.wmts.WMTSLayerConfig;
import com.miberen.mapapp.wmts.WMTSTileLayer;

import java.util.Objects;

public final class DKOrthoImgTCInfo extends OGCTileCacheInfo {

    public DKOrthoImgTCInfo() {
        super(R.string.layername_ortho_img, "DKOrthoImg", ".jpeg", 19, "dk_ortho");
        setMinZoomLevel(3);
    }

    @Override
    public TiledMapLayer.LayerAnnotation getLayerAnnotation(
            Context ctx) {
        return new TiledMapLayer.LayerAnnotation(R.string.anno_ortofotos, false, 2, null);
    }

    @Override
    protected ServiceTileLayer createTileLayer() {
        try {
            // Any failure in fetching or parsing, including a null result caught by
            // requireNonNull, reaches the outer catch, which logs it and returns null, so callers
            // must cope with no tile layer.
            WMTSCapabilities capabilities = new WMTSCapabilitiesParser(null, 1, null)
                    .parse("https://services.kortforsyningen.dk/orto_foraar_webm?REQUEST=GetCapabilities&SERVICE=WMTS");
            Objects.requireNonNull(capabilities);
            WMTSLayerConfig tileLayer = new WMTSLayerConfig(capabilities, "GoogleMapsCompatible", "orto_foraar", "default");
            tileLayer.setFormat("image/jpeg");
            // A failing token query is logged only; the layer is still built without the extra
            // parameters.
            try {
                tileLayer.setExtraParams(ServiceAuth.createQuery("", getServiceToken()));
            } catch (Exception ex) {
                LogUtil.logException(ex, null, 2, null);
            }

            return new WMTSTileLayer(tileLayer);
        } catch (Exception ex) {
            LogUtil.logException(ex, null, 2, null);
            return null;
        }
    }
}
