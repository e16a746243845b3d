/*
 * Draws a collection of polygons, multipolygons, paths, markers and points, plus a color legend
 * built from the model's properties. It also resolves taps and highlight selection over the same
 * model. onDraw computes the visible bounding box once into scratch and passes it, with one shared
 * Path, to each object's drawOverlay. Groups are drawn in a fixed order, so later groups paint
 * over earlier ones, and the legend comes last. Per-type visibility flags gate drawing only;
 * hitTest and the selection methods walk the model regardless of them.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import app.drawing.objects.GeoDataCollection
import app.drawing.objects.GeoObjectHelper
import app.drawing.objects.GeometryType.LabelProvider as GeoTypeNames
import app.drawing.objects.Overlay
import strings.StringRes
import com.miberen.mapapp.CommonUtils
import com.miberen.mapapp.TiledMapView
import geo2.BoundingBox
import res.DimenRes
import java.util.Locale
import kotlin.math.max

class GeoObjectOverlay(ctx: Context) : MapOverlay2() {

    private val fillPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
    }


    private val backgroundPaint = Paint().apply {
        isAntiAlias = true
        color = Color.parseColor("#66ffffff")
        style = Paint.Style.FILL
    }

    private val strokePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        color = Color.parseColor("#cc333333")
        strokeWidth = ctx.resources.getDimension(DimenRes.strokeWidth)
    }

    private val textPaint = Paint().apply {
        isAntiAlias = true
        color = Color.parseColor("#ff111111")
        textSize = ctx.resources.getDimension(DimenRes.textSize)
        textAlign = Paint.Align.LEFT
    }

    /**
     * Visible map bounds, refilled and normalized on every onDraw before any object uses them.
     */
    private val scratch = BoundingBox()
    private val path = Path()

    private val textBounds = Rect()

    var model: GeoDataCollection = GeoDataCollection()

    /**
     * Private and never reassigned here, so the legend is drawn whenever the model has properties.
     */
    private var legendVisible = true

    var pointsVisible = true
    var markersVisible = true
    var pathsVisible = true
    var polygonsVisible = true
    var multiPolygonsVisible = true

    private val legendPadding: Float
    private val legendTextSize: Float

    init {
        val res = ctx.resources
        legendPadding = res.getDimension(DimenRes.padding)
        legendTextSize = res.getDimension(DimenRes.textSize)
    }

    /**
     * Example: view height 1000, padding 10, textSize 20, three properties: rowHeight is 30, so
     * the first baseline is at 1000-10-90 = 900.
     */
    private fun drawLegend(canvas: Canvas, mapView: TiledMapView) {
        val map = model.properties

        if (map.isNullOrEmpty()) return

        // The map view is cast to View to read its pixel height.
        val h = (mapView as View).height
        val cnt = map.size

        val rowHeight = textPaint.textSize * 1.5f
        val top = h - legendPadding - (rowHeight * cnt)

        // Keys are snapshotted to strings so rows follow one fixed order and lookups use those
        // strings.
        val keys = map.keys.map { it.toString() }.toTypedArray()

        // Width is measured on the raw keys, not on the formatted labels that are drawn.
        var maxWidth = 0
        keys.forEach { key ->
            textPaint.getTextBounds(key, 0, key.length, textBounds)
            maxWidth = max(maxWidth, textBounds.width())
        }


        // The box spans the widest key, a swatch and three paddings, and sits two paddings above
        // the first baseline.
        val bgRect = RectF()
        val width = maxWidth + legendPadding * 3f + legendTextSize
        bgRect.set(0f, 0f, width, cnt * rowHeight + legendPadding * 2)
        bgRect.offset(legendPadding, top - 2f * legendPadding)
        canvas.drawRect(bgRect, backgroundPaint)

        var y = top
        val r = RectF()

        for (i in 0 until cnt) {
            val key = keys[i]
            // Each property value must be a Number holding an ARGB color; any other type throws
            // ClassCastException here.
            val value = map[key] as Number
            val label = CommonUtils.formatLabel(key)
            // Swatch is a square legendTextSize wide at x = 2 * padding, raised by 0.3 of the text
            // size to sit beside the text.
            r.set(0f, -legendTextSize / 2f, legendTextSize, legendTextSize / 2f)
            r.offset(legendPadding * 2, y)
            r.offset(0f, -textPaint.textSize * 0.3f)
            fillPaint.color = value.toInt()
            canvas.drawRect(r, fillPaint)
            canvas.drawRect(r, strokePaint)
            // Text starts one padding to the right of the swatch.
            canvas.drawText(label, legendPadding * 3f + legendTextSize, y, textPaint)
            y += rowHeight
        }
    }

    /**
     * Every object in these four groups is updated, so only those with a matching id stay
     * highlighted; markers are not touched.
     */
    fun selectById(id: Long) {
        if (model.isEmpty) return

        model.points.forEach { pm ->
            pm.setHighlighted(pm.id == id)
        }
        model.paths.forEach { pl ->
            pl.setHighlighted(pl.id == id)
        }
        model.polygons.forEach { pm ->
            pm.setHighlighted(pm.id == id)
        }
        model.multiPolygons.forEach { mp ->
            mp.setHighlighted(mp.id == id)
        }
    }


    override fun getDescription(ctx: Context): String {
        return ctx.getString(StringRes.geoObjectOverlay)
    }

    override fun onDraw(canvas: Canvas, mapView: TiledMapView, drawTarget: DrawTarget, matrix: Matrix?) {
        if (model.isEmpty) return

        // Bounds are computed once per frame and shared by every drawOverlay call below.
        mapView.computeVisibleBoundingBox(scratch)
        scratch.normalize()

        // Polygons first, so paths, markers and points draw on top of filled areas.
        if (polygonsVisible) {
            model.polygons.forEach { pm ->
                pm.drawOverlay(canvas, mapView, scratch, path)
            }
        }

        if (multiPolygonsVisible) {
            model.multiPolygons.forEach { mp ->
                mp.drawOverlay(canvas, mapView, scratch, path)
            }
        }

        if (pathsVisible) {
            model.paths.forEach { pl ->
                pl.drawOverlay(canvas, mapView, scratch, path)
            }
        }

        if (markersVisible) {
            model.markers.forEach { pm ->
                pm.drawOverlay(canvas, mapView, scratch, null)
            }
        }

        if (pointsVisible) {
            model.points.forEach { pm ->
                pm.drawOverlay(canvas, mapView, scratch, null)
            }
        }

        if (legendVisible) {
            drawLegend(canvas, mapView)
        }
    }

    /**
     * Clears highlighting on the same four groups as selectById; markers are not touched.
     */
    fun clearSelection() {
        if (model.isEmpty) return

        model.points.forEach { pm ->
            pm.setHighlighted(false)
        }
        model.paths.forEach { pl ->
            pl.setHighlighted(false)
        }
        model.polygons.forEach { mp ->
            mp.setHighlighted(false)
        }
        model.multiPolygons.forEach { mp ->
            mp.setHighlighted(false)
        }
    }

    /**
     * Get a [Location2] for the given map view coordinates.
     */
    fun hitTest(x: Float, y: Float): Location2? {
        // Groups are tested in the order points, polygons, multipolygons, paths, and the first
        // visible, clickable hit wins, so a point over a polygon is chosen; markers are not
        // tested.
        if (model.isEmpty) return null

        model.points.forEach { l ->
            if (l.isVisible && l.isClickable && l.hitTest(x, y)) {
                // The result is anchored at the object's center, not at the tapped coordinates.
                return SelectedItem(l).apply {
                    setLocation(l.center)
                }
            }
        }

        model.polygons.forEach { l ->
            if (l.isVisible && l.isClickable && l.hitTest(x, y)) {
                return SelectedItem(l).apply {
                    setLocation(l.center)
                }
            }
        }

        model.multiPolygons.forEach { l ->
            if (l.isVisible && l.isClickable && l.hitTest(x, y)) {
                return SelectedItem(l).apply {
                    setLocation(l.center)
                }
            }
        }

        model.paths.forEach { l ->
            if (l.isVisible && l.isClickable && l.hitTest(x, y)) {
                return SelectedItem(l).apply {
                    setLocation(l.center)
                }
            }
        }

        return null
    }

    /**
     * Resets the model.
     */
    fun resetModel() {
        // Locks on the current model object while clearing it.
        synchronized(model) { model.clear() }
    }

    /**
     * Wraps a hit object with its id and its geometry type.
     */
    class SelectedItem(gdObject: Overlay) : Location2(gdObject.id, GeoObjectHelper.getType(gdObject)) {

        /**
         * Uses the title, or else the value of an attribute whose key, trimmed and lowercased, is
         * name.
         */
        private val name = gdObject.title ?: gdObject.attributes?.keys?.let { keys ->
            var result: String? = null
            keys.forEach { k ->
                if (k.trim().lowercase(Locale.ROOT) == "name") {
                    result = gdObject.attributes!![k]
                    return@forEach
                }
            }
            result
        }
        private val label: String? = gdObject.description ?: gdObject.description

        /**
         * Falls back to the localized name of the geometry type.
         */
        override fun getDisplayName(ctx: Context): String {
            return name ?: GeoTypeNames.getLabel(ctx, type)
        }
    }


}
