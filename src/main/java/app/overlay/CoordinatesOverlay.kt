/*
 * Shows the map centre's coordinates as a text label. Each draw resolves the centre into a reused
 * point, formats it with the formatter built once in the constructor, and sets that text before
 * TextLabelOverlay draws it, so the frame shows the current centre.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.LocationFormatter
import com.miberen.mapapp.TiledMapView
import geo2.GeoPoint

class CoordinatesOverlay(ctx: Context) : TextLabelOverlay(ctx) {

    private val tmpGeo = GeoPoint(0.0, 0.0)
    private val coordSystem: LocationFormatter = CoordFormatFactory.create(ctx, "pref_def_coords_latlon", "epsg:4326")

    override fun onDraw(canvas: Canvas, mapView: TiledMapView, drawTarget: DrawTarget, matrix: Matrix?) {
        mapView.resolveMapCenter(tmpGeo)
        setText(coordSystem.formatLatLon(tmpGeo.latitude, tmpGeo.longitude, " "))
        super.onDraw(canvas, mapView, drawTarget, matrix)
    }
}
