/*
 * Abstract base for map overlays: each carries an id, an optional title, description and string
 * attributes, and flags for visibility, highlighting, clickability and enabled state. Setting
 * title or description reports the overlay id and property name to the owning collection set
 * through setOwner; with no owner, nothing is reported. Subclasses supply the type name, geometry
 * JSON, center and drawing, and toPropertiesJson builds the properties part.
 */
package app.drawing.objects

import android.content.Context
import android.graphics.Canvas
import com.miberen.mapapp.TiledMapView
import geo2.BoundingBox
import geo2.GeoPoint
import org.json.JSONObject

/**
 * Base class for geo overlays.
 */
abstract class Overlay(val id: Long) {
    private var owner: GeoDataCollection? = null

    var title: String? = null
        set(value) {
            field = value
            // The field is written before the owner is notified, so the new value is already in
            // place when the owner is told.
            owner?.notifyPropertyChanged(id, "title")
        }

    var description: String? = null
        set(value) {
            field = value
            owner?.notifyPropertyChanged(id, "description")
        }

    abstract fun getTypeName(ctx: Context): String

    var attributes: HashMap<String, String>? = null

    fun toPropertiesJson(): JSONObject? {
        val propObj = JSONObject()

        // apply properties / attributes
        title?.let { title -> propObj.put("title", title) }
        description?.let { description -> propObj.put("description", description) }

        // Attributes are put after title and description, so an attribute keyed "title" or
        // "description" replaces those entries.
        attributes?.let { attr ->
            attr.iterator().forEach { propObj.put(it.key, it.value) }
        }

        // Returns null rather than an empty object when nothing was set.
        return if (propObj.length() > 0) propObj else null
    }

    abstract fun toGeometryJson(): JSONObject?

    abstract val center: GeoPoint

    var isVisible = false

    private var highlighted = false

    open fun isHighlighted(): Boolean {
        return highlighted
    }

    open fun setHighlighted(highlighted: Boolean) {
        this.highlighted = highlighted
    }

    var isClickable = true
    var isEnabled = true
        private set

    open fun hitTest(x: Float, y: Float): Boolean {
        return false
    }

    abstract fun drawOverlay(canvas: Canvas, mapView: TiledMapView, mapBbox: BoundingBox, reuse: Any?, style: GeoStyle? = null)

    fun setOwner(owner: GeoDataCollection?) {
        this.owner = owner
    }
}
