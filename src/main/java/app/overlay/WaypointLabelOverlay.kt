package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.text.Layout
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.DimenResIds
import com.miberen.mapapp.LabelPainter
import com.miberen.mapapp.LocationFormatter
import com.miberen.mapapp.MapView
import com.miberen.mapapp.IconFactory
import com.miberen.mapapp.ui.Callout
import com.miberen.mapapp.ui.HorizontalAlign
import com.miberen.mapapp.ui.TextLabel2
import com.miberen.mapapp.ui.VerticalAlign
import app.geo.DistanceCalculator
import app.geo.LocationFactory
import app.geo.Measurement
import app.geo.StringUtils
import app.geo.UnitFormatter
import app.bulkdownload.WaypointStore
import geo2.BoundingBox
import geo2.FloatPoint
import geo2.NamedLocation
import geo2.StoredItem
import java.lang.ref.WeakReference
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import res.ColorRes
import res.DimenRes
import res.StringRes

/**
 * Draws waypoints with their icons and labels onto the map and shows a callout bubble
 * (or a highlighted icon) for the focused waypoint.
 */
class WaypointLabelOverlay(context: Context, textSize: Float) : MapOverlay2() {

    private var restoreJob: Job? = null

    /**
     * How the focused waypoint is drawn.
     */
    enum class DrawStyle {
        Bubble,
        Focused,
    }

    /**
     * The extra details shown in the label of the focused waypoint.
     */
    class LabelConfig {
        var alt = true

        var coords = false
        var bearing = false
        var distance = false


        override fun equals(other: Any?): Boolean {
            if (other !is LabelConfig) {
                return false
            }

            // hashCode combines the same four flags, so equal configs give equal hashes.
            return alt == other.alt && coords == other.coords && bearing == other.bearing && distance == other.distance
        }

        override fun hashCode(): Int {
            var result = coords.hashCode()
            result = 31 * result + alt.hashCode()
            result = 31 * result + bearing.hashCode()
            result = 31 * result + distance.hashCode()
            return result
        }

        override fun toString(): String {
            return "alt: $alt, coords: $coords, bearing: $bearing, distance: $distance"
        }
    }

    private class Anchor {
        var placement = VerticalAlign.BOTTOM
        var offsetX = 0f
        var offsetY = 0f
    }

    private var mapView: MapView? = null

    private var restoring = false

    private var focusedWaypoint: NamedLocation? = null
    private var focusedEntry: WaypointEntry? = null

    private var touchHit = false
    private var touchBlocked = false // if set to true, handleTouch() always returns false

    private val appContext = context.applicationContext

    private val iconCache = IconFactory(context)

    private val formatter = Measurement()

    private val bubbleMargin = context.resources.getDimension(DimenRes.calloutPadding)

    val waypointCount: Int
        get() = waypoints.size
    private val waypoints = ArrayList<NamedLocation>()
    private val entries = ArrayList<WaypointEntry>()
    private var measureLabels = true

    private val tmpPoint = FloatPoint(0f, 0f)
    private val visibleBounds = BoundingBox()
    private val drawnEntries = HashSet<WaypointEntry>()

    /**
     * Waypoints(by ID) matching the ones within this list will not be drawn
     */
    private var hiddenIds = mutableListOf<Long>()
    /**
     * The waypoint must be in the list and its ID must not be hidden.
     */
    fun isWaypointShown(wp: NamedLocation?) = wp != null && waypoints.contains(wp) && !hiddenIds.contains(wp.id)

    private var style = DrawStyle.Bubble

    /**
     * The [Paint] used for the callout bubble
     */
    private val bubblePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        color = ContextCompat.getColor(context, ColorRes.calloutStroke)
        strokeWidth = context.resources.getDimension(DimenRes.calloutStrokeWidth)
    }

    /**
     * The callout bubble shown for the focused waypoint
     */
    private val bubbleView: TextLabel2 by lazy {
        TextLabel2(appContext, null, textSize, ContextCompat.getColor(context, ColorRes.calloutText), ContextCompat.getColor(context, ColorRes.calloutBackground), Layout.Alignment.ALIGN_CENTER, HorizontalAlign.CENTER, VerticalAlign.BOTTOM, bubbleMargin).apply {
            setBackgroundStyle(Callout.CalloutStyle.RectWithArrow)
            setOutlinePaint(bubblePaint)
            // the padding is given to the constructor
            setArrowLength(bubbleMargin)
            setCornerRadius(bubbleMargin / 2f)
            // the arrow comes with the RectWithArrow style
        }
    }

    private val textPaintHolder: Paint by lazy {
        Paint().apply {
            isAntiAlias = true
            this.textSize = context.resources.getDimension(DimenRes.labelTextSize)
        }
    }

    private val textMargin = context.resources.getDimension(DimenResIds.labelTextInset)

    /**
     * The painter used to draw the text
     */
    private val textStyle: LabelPainter = LabelPainter(context).apply {
        setTextColor(Color.parseColor("#ff333333"))
        setStrokeColor(Color.parseColor("#cceeeeee"))
        setTextSize(textSize - textMargin)
        setMaxChars(42)
    }

    private val distanceCalc by lazy { DistanceCalculator() }

    private var labelsVisible = true

    private val tmpRectF = RectF()

    private var labelConfig = LabelConfig()

    private val coordFormatter: LocationFormatter by lazy {
        CoordFormatFactory.fromPreferences(appContext)
    }

    private val tmpAnchor = Anchor()

    /**
     * Scale the icon on draw
     */
    private var iconScale = 1f

    private val bubblePadding = context.resources.getDimensionPixelSize(DimenRes.bubblePadding)

    private val minTouchWidth = context.resources.getDimension(DimenRes.minTouchWidth)

    /**
     * If set to true, [handleTouch] ignores all touch events.
     */
    fun setTouchBlocked(blocked: Boolean) {
        touchBlocked = blocked
    }

    /**
     * Find the [WaypointEntry] holding a waypoint with the same ID as the given [NamedLocation]
     */
    private fun findEntry(waypoint: NamedLocation): WaypointEntry? = synchronized(entries) { entries.firstOrNull { it.waypoint.id == waypoint.id } }

    fun setWaypointVisible(wp: NamedLocation?, visible: Boolean) {
        if (wp == null) return

        synchronized(hiddenIds) {
            if (!visible) {
                hiddenIds.add(wp.id)
            } else {
                hiddenIds.remove(wp.id)
            }
        }
    }

    @Synchronized
    fun setWaypoints(waypoints: List<NamedLocation>) {
        this.waypoints.clear()
        this.waypoints.addAll(waypoints)

        synchronized(entries) {
            entries.clear()

            for (wp in waypoints) {
                // The icon cache is expected to always return an icon for a rank; a null result here
                // throws.
                entries.add(WaypointEntry(wp, iconCache.getOrCreateIcon(wp.rank)!!))
            }
        }
    }

    /**
     * An unmodifiable view of the waypoints of this overlay.
     */
    fun getWaypoints(): List<NamedLocation> = Collections.unmodifiableList(waypoints)

    /**
     * Update the given [NamedLocation]
     */
    fun updateWaypoint(waypoint: NamedLocation) {
        if (waypoints.isEmpty()) return

        synchronized(this) {
            val idx = waypoints.indexOfFirst { it.id == waypoint.id }

            if (idx != -1) {
                waypoints[idx] = waypoint

                findEntry(waypoint)?.let { e ->
                    iconCache.getOrCreateIcon(waypoint.rank)?.let { icon ->
                        e.update(waypoint, icon)
                    }
                }
            }
        }

        focusedWaypoint?.let { focused ->
            if (focused.id == waypoint.id) {
                // The focus is cleared because the stored focused object and its bubble text would
                // otherwise still show the old data.
                clearFocus()
            }
        }
    }

    fun getLabelConfig(): LabelConfig = labelConfig

    fun setLabelConfig(config: LabelConfig) {
        // LabelConfig compares all four flags, so setting an equal config does not rebuild the
        // bubble text.
        if (config == labelConfig) return

        labelConfig = config
        // if there is a focused waypoint currently selected...
        focusedWaypoint?.let { focused ->
            // ...apply the settings right away
            bubbleView.setText(buildLabelText(focused))
            // The entry is looked up again by ID, because the waypoint list may have been replaced
            // since the focus was set.
            focusedEntry = findEntry(focused)
        }
    }

    /**
     * Return the text shown in the callout bubble of the focused waypoint
     */
    private fun buildLabelText(waypoint: NamedLocation): String {
        // An ellipsis replaces a blank name, so the bubble always has a first line.
        val labelText = StringBuilder(if (waypoint.label.isNotBlank()) waypoint.label else "…")

        val descr = waypoint.label2

        if (!descr.isNullOrBlank()) {
            labelText.append("\n")
            labelText.append(descr)
        }

        if (labelConfig.alt && waypoint.isAltitudeSet) {
            labelText.append("\n").append(appContext.getString(StringRes.altitude)).append(": ")
                    .append(UnitFormatter.formatMeters(waypoint.altitude.toDouble(), formatter).formatWithValue(appContext))
        }

        if (labelConfig.distance || labelConfig.bearing) {
            // Distance and bearing are left out entirely when there is no current location.
            LocationFactory.currentLocation(appContext)?.let { currLoc ->
                if (labelConfig.distance) {
                    labelText.append("\n").append(appContext.getString(com.miberen.mapapp.StringRes.distance)).append(": ")
                    val meters = this.distanceCalc.distanceMeters(waypoint.location, currLoc)
                    labelText.append(UnitFormatter.formatDistanceDefault(meters, formatter).formatWithValue(appContext))
                }
                if (labelConfig.bearing) {
                    labelText.append("\n").append(appContext.getString(com.miberen.mapapp.StringRes.bearing)).append(": ")
                    val b = this.distanceCalc.bearingDegrees(currLoc, waypoint.location)
                    labelText.append(UnitFormatter.formatAngle(b.toFloat(), formatter).formatWithValue(appContext, Measurement.FormatStyle.NORMAL))
                }
            }
        }

        if (labelConfig.coords) {
            labelText.append("\n").append(coordFormatter.formatLocation(waypoint.location, " "))
        }

        return labelText.toString()
    }

    fun setStyle(style: DrawStyle) {
        this.style = style
    }

    /**
     * Add a single Waypoint.
     */
    @Synchronized
    fun addWaypoint(waypoint: NamedLocation) {
        addWaypoints(listOf(waypoint))
    }

    /**
     * Add a list of [NamedLocation]s.
     * Duplicates as equal by [NamedLocation.isSameLocation] will not be added.
     */
    @Synchronized
    fun addWaypoints(waypoints: List<NamedLocation>) {
        for (wp in waypoints) {
            // Duplicates are also checked against waypoints added earlier in the same call,
            // because each one is appended before the next is checked.
            if (this.waypoints.any { it.isSameLocation(wp) }) {
                continue
            }

            this.waypoints.add(wp)
            synchronized(entries) {
                this.entries.add(WaypointEntry(wp, iconCache.getOrCreateIcon(wp.rank)!!))
            }
        }
    }

    /**
     * Remove all [NamedLocation]s from this overlay.
     */
    @Synchronized
    fun clear() {
        waypoints.clear()
        synchronized(entries) {
            entries.clear()
        }
    }

    fun removeWaypointById(id: Long) {
        removeWaypoints(listOf(id))
    }

    /**
     * Remove [NamedLocation]s matching the given IDs from this overlay.
     */
    fun removeWaypoints(toRemove: List<Long>) {
        if (waypoints.isEmpty()) {
            return
        }

        if (toRemove.isEmpty()) {
            return
        }

        synchronized(this) {
            // remove from Waypoints list
            val remWp = waypoints.filter { wp -> wp.id != -1L && toRemove.contains(wp.id) }
            if (remWp.isNotEmpty()) {
                this.waypoints.removeAll(remWp)
            }

            // remove from cache
            synchronized(entries) {
                val remFromCache = entries.filter { e -> e.waypoint.id != -1L && toRemove.contains(e.waypoint.id) }
                if (remFromCache.isNotEmpty()) {
                    entries.removeAll(remFromCache.toSet())
                }
            }
        }

        focusedWaypoint?.let { focused ->
            if (focused.id != -1L && toRemove.contains(focused.id)) {
                clearFocus()
            }
        }
    }

    /**
     * Reset a set focused waypoint to null
     */
    fun clearFocus() {
        if (focusedWaypoint != null) {
            setFocusedWaypoint(null)
        }
    }

    /**
     * Focus (select) the waypoint.
     */
    fun setFocusedWaypoint(waypoint: NamedLocation?) {
        if (waypoint == null) {
            focusedEntry = null
        } else {
            if (style == DrawStyle.Bubble) {
                // The bubble text is only built in Bubble style; after a later style change the
                // bubble may show text from an earlier focus.
                bubbleView.setText(buildLabelText(waypoint))
            }

            focusedEntry = findEntry(waypoint)
        }

        focusedWaypoint = waypoint
    }

    fun getFocusWaypoint(): NamedLocation? {
        return focusedWaypoint
    }

    override fun onRelease() {
        restoreJob?.run {
            cancel()
            restoreJob = null

            // Setting restoring makes a restore job that is still running skip applying its
            // result, even if cancellation does not reach it in time.
            restoring = true
        }
    }

    fun setLabelsVisible(visible: Boolean) {
        labelsVisible = visible
    }

    fun setIconScale(scale: Float) {
        iconScale = scale
    }

    /**
     * Set the text size of the labels and of the callout bubble.
     */
    fun setTextSize(textSize: Float) {
        textStyle.setTextSize(textSize - textMargin)
        bubbleView.setTextSize(textSize)
    }

    /**
     * Draw the waypoint's marker icon at the given position, highlighted if [selected] is set.
     */
    private fun drawIcon(canvas: Canvas, waypoint: NamedLocation, position: FloatPoint, selected: Boolean) =
            iconCache.drawById(canvas, waypoint.rank, position.x, position.y, iconScale, selected)

    /**
     * Draw the entry's label below its icon, unless it overlaps an already drawn label
     */
    private fun drawLabelText(canvas: Canvas, entry: WaypointEntry, position: FloatPoint, @Suppress("UNUSED_PARAMETER") selected: Boolean) {
        entry.text?.let { txt ->
            val x = position.x
            // The baseline sits below the icon's lower part and its ring, plus 1.1 times the text
            // size. For example, an offset of 30 with a text size of 20 puts it 52 px below the
            // anchor point.
            val y = position.y + entry.textOffset + (textStyle.getTextSize() * 1.1f)

            val draw = if (measureLabels) {
                textStyle.measureText(txt, entry.bounds)
                // The label is measured first and then moved so that its bottom centre sits at (x,
                // y), the text baseline. For example, a 60x20 label at (100, 200) gets the bounds
                // 70..130 by 180..200.
                entry.bounds.offsetTo(x.toInt(), y.toInt())
                entry.bounds.offset(-(entry.bounds.width() / 2), -(entry.bounds.height()))
                // The label is hidden when it would overlap a label already drawn in this pass;
                // the icon itself is still drawn.
                !overlapsDrawn(entry)
            } else {
                true
            }

            if (draw) {
                canvas.save()
                canvas.translate(x, y)
                textStyle.drawText(canvas, txt, 0f, 0f)
                canvas.restore()
                entry.drawn = true
            }
        }
    }

    /**
     * Check if the label of the given entry overlaps a label that is already drawn.
     *
     * @return True if the label bounds intersect the bounds of a drawn label.
     */
    private fun overlapsDrawn(entry: WaypointEntry): Boolean {
        if (drawnEntries.isEmpty()) return false

        for (e in drawnEntries) {
            if (e.drawn && e.bounds.intersects(entry.bounds.left, entry.bounds.top, entry.bounds.right, entry.bounds.bottom)) {
                return true
            }
        }
        return false
    }

    /**
     * Find a [NamedLocation] that contains the given X/Y position.
     *
     * @return Null if not matching [NamedLocation] was found.
     */
    fun findWaypointAt(x: Float, y: Float): NamedLocation? {
        for (e in entries) {
            if (e.shown && containsPoint(e.mapIcon, e.position, x, y)) return e.waypoint
        }
        return null
    }

    /**
     * Check if the given X/Y is inside a hit test rectangle.
     */
    private fun containsPoint(icon: IconFactory.MarkerIcon, position: FloatPoint, x: Float, y: Float): Boolean {
        val left = position.x
        val top = position.y

        tmpRectF.set(left, top, left + icon.width, top + icon.height)
        // The rectangle is shifted by the icon's anchor factors, so it covers the drawn icon
        // rather than extending down and to the right of the anchor point.
        tmpRectF.offset(-(icon.width * icon.anchorXFactor), -(icon.height * icon.anchorYFactor))
        // Narrow icons are widened on both sides to at least minTouchWidth, so that small markers
        // are still easy to tap. The height is left unchanged.
        if (tmpRectF.width() < minTouchWidth) {
            val diff = (minTouchWidth - tmpRectF.width()) / 2f
            tmpRectF.inset(-diff, 0f)
        }

        return tmpRectF.contains(x, y)
    }

    fun handleTouch(ev: MotionEvent): Boolean {
        if (touchBlocked) return false

        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                if (waypoints.isEmpty()) return false

                touchHit = false
                synchronized(entries) {
                    for (e in entries) {
                        // Only entries drawn in the last pass have a valid screen position;
                        // entries that were off screen or hidden have shown set to false and are
                        // skipped.
                        if (e.shown && containsPoint(e.mapIcon, e.position, ev.x, ev.y)) {
                            touchHit = true
                            setFocusedWaypoint(e.waypoint)
                            return true
                        }
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // Once ACTION_DOWN has hit a waypoint, the move events are consumed so the map
                // does not pan while the waypoint is being selected.
                return touchHit
            }
            MotionEvent.ACTION_UP -> {
                if (touchHit) {
                    touchHit = false
                    return true
                }
            }
        }

        return false
    }

    /**
     * Copy the given point into the [WaypointEntry] class cache field.
     */
    private fun updateEntryPosition(entry: WaypointEntry, mapPoint: FloatPoint) {
        entry.position.setFrom(mapPoint)
    }

    override fun onDraw(canvas: Canvas, mapView: MapView, drawTarget: MapOverlay2.DrawTarget, mapRotationMatrix: Matrix?) {
        this.mapView = mapView

        if (waypoints.isEmpty()) return

        /*
            When showing(draw and click) overlapping waypoints, the focused one should be place on top.

            That means:
            -> find focused waypoint index
            -> draw all non-focused.
            -> draw the focused waypoint last.
         */

        mapView.computeVisibleBoundingBox(visibleBounds)
        visibleBounds.normalize()
        drawnEntries.clear()

        val focused = focusedWaypoint
        synchronized(entries) {
            // drawn is reset for every entry, including skipped ones, so that stale flags from the
            // previous frame cannot block labels in overlapsDrawn.
            for (entry in entries) {
                entry.drawn = false
                val locId = entry.waypoint.id

                if (hiddenIds.contains(locId)) continue

                // The focused waypoint is skipped here and drawn after the loop, so that it
                // appears on top and is found first when tapped.
                if (focused != null && locId == focused.id) continue

                drawEntry(canvas, mapView, entry, visibleBounds, labelsVisible)
            }
        }

        if (focused == null || hiddenIds.contains(focused.id)) return
        // focusedEntry can be null when the focused waypoint is not in the current entries, for
        // example after it was removed; in that case nothing is drawn for it.
        val _focusedEntry = focusedEntry ?: return

        when (style) {
            DrawStyle.Bubble -> {
                // The focused entry is drawn even outside the visible bounds, so that its screen
                // position and the bubble anchor stay up to date.
                drawEntry(canvas, mapView, _focusedEntry, visibleBounds, drawText = false, checkBounds = false)

                computeAnchor(mapView, focused, _focusedEntry.position, tmpAnchor)

                bubbleView.setVAlign(tmpAnchor.placement)

                bubbleView.draw(canvas, tmpAnchor.offsetX, tmpAnchor.offsetY)
            }
            DrawStyle.Focused -> drawEntry(canvas, mapView, _focusedEntry, visibleBounds, drawText = false, checkBounds = false, selected = true)
        }
    }

    private fun computeAnchor(mapView: MapView, waypoint: NamedLocation, position: FloatPoint, anchor: Anchor): Anchor {
        val mapIcon = iconCache.getOrCreateIcon(waypoint.rank)!!

        // When the icon lies in the lowest quarter of the view, the bubble is placed above it so
        // it is not cut off at the bottom edge.
        val cutoffY = (mapView as View).height * 0.75
        val placement = if (position.y > cutoffY) VerticalAlign.TOP else VerticalAlign.BOTTOM
        val offsetY = when(placement) {
            // For TOP the offset moves up from the anchor to the icon's top edge; for BOTTOM it
            // moves down past the icon's lower part and its ring.
            VerticalAlign.TOP -> -mapIcon.anchorYFactor * mapIcon.height
            VerticalAlign.BOTTOM -> mapIcon.height * (1f - mapIcon.anchorYFactor) + mapIcon.ringRadius
            else -> 0f
        }

        anchor.placement = placement
        anchor.offsetX = position.x
        anchor.offsetY = position.y + offsetY
        return anchor
    }

    private fun drawEntry(
        canvas: Canvas,
        mapView: MapView,
        entry: WaypointEntry,
        bounds: BoundingBox,
        drawText: Boolean = true,
        checkBounds: Boolean = true,
        selected: Boolean = false
    ) {
        // A waypoint outside the bounds keeps its old position but is marked as not shown, so hit
        // tests ignore that position.
        val shown = entry.waypoint.point.let { gp ->
            if (checkBounds && !bounds.contains(gp)) return@let false

            mapView.toScreenPoint(gp, tmpPoint)
            updateEntryPosition(entry, tmpPoint)
            drawIcon(canvas, entry.waypoint, tmpPoint, selected)

            if (drawText) {
                drawLabelText(canvas, entry, tmpPoint, selected)
            }

            // Only entries recorded here take part in the overlap test for the labels drawn after
            // them.
            drawnEntries.add(entry)

            true
        }

        entry.shown = shown
    }

    @Synchronized
    override fun saveState(outState: Bundle, key: String) {
        if (waypoints.isEmpty()) return

        // Only the IDs are saved; the waypoints are reloaded from WaypointStore on restore.
        outState.putLongArray(key, toLongArray(waypoints))
        focusedWaypoint?.let { focused ->
            outState.putParcelable(keyFor(key, "focused"), focused)
        }

        if (hiddenIds.isNotEmpty()) {
            outState.putLongArray(keyFor(key, "hidden"), hiddenIds.toLongArray())
        }
    }

    override fun restoreState(ctx: Context, savedInstanceState: Bundle, key: String) {
        restoring = true

        startRestore(appContext, savedInstanceState, key, this)
    }


    /**
     * Holder class for the [NamedLocation]
     *
     * Keeps the screen position, the label text and the label bounds used while drawing.
     */
    private class WaypointEntry(wp: NamedLocation, mapIcon: IconFactory.MarkerIcon) {
        /**
         * The position on the map canvas
         */
        val position: FloatPoint by lazy { FloatPoint(0f, 0f) }

        /**
         * The bounding box for the text label
         */
        val bounds: Rect by lazy { Rect() }

        var text: String? = null
            private set

        var shown = false
        var textOffset = 0f
            private set

        /**
         * A flag to handle the overlapping of text.
         *
         * If true the drawn text will not be overlapped by the current text.
         */
        var drawn = false

        var waypoint = wp
            private set

        var mapIcon = mapIcon
            private set

        init {
            updateLabel()
        }

        private fun updateLabel() {
            // Names are shortened to 16 characters for the map label, while the bubble shows the
            // full name. A blank name gives no label at all.
            text = if (waypoint.label.isNotBlank()) StringUtils.truncate(waypoint.label, 16) else null
            // The same offset as BOTTOM in computeAnchor, measured from the anchor point to below
            // the icon's ring.
            textOffset = mapIcon.ringRadius + mapIcon.height * (1 - mapIcon.anchorYFactor)
        }

        /**
         * Update this entry
         */
        fun update(wp: NamedLocation, icon: IconFactory.MarkerIcon) {
            waypoint = wp
            mapIcon = icon

            updateLabel()
        }
    }

    private fun toLongArray(range: List<NamedLocation>): LongArray? {
        return StoredItem.toIdArray(range)
    }

    private fun startRestore(context: Context, bundle: Bundle, key: String, overlay: WaypointLabelOverlay) {
        // restoreState sets restoring to true just before this call; it is reset here so that only
        // a later onRelease makes the running job stop.
        restoring = false
        // The job is kept per instance, and a later restore on the same overlay replaces the
        // reference without cancelling an earlier one.
        restoreJob = CoroutineScope(Dispatchers.Main).launch {
            val waypoints = mutableListOf<NamedLocation>()
            val storage = WaypointStore.get(context)
            val overlayRef = WeakReference(overlay)

            withContext(Dispatchers.IO) {
                val ids = bundle.getLongArray(key)
                if (ids == null || ids.isEmpty()) {
                    return@withContext
                }

                // get waypoints stored as IDs in saved state bundle
                val restoredItems = storage.loadWaypoints(ids)

                if (restoredItems == null || restoredItems.isEmpty()) {
                    return@withContext
                }

                val o = overlayRef.get()
                // Checked again after loading, because onRelease may have set restoring while the
                // database read was running on the IO dispatcher.
                if (o == null || restoring) {
                    return@withContext
                }

                // Restore a list of hidden IDs
                bundle.getLongArray(o.keyFor(key, "hidden"))?.let { hiddenIdsFromState ->
                    if (hiddenIdsFromState.isNotEmpty()) {
                        o.hiddenIds = hiddenIdsFromState.toMutableList()
                    }
                }

                waypoints += restoredItems
            }

            // Rechecked on the main thread, since a release can happen between the IO block
            // returning and this point.
            if (waypoints.isEmpty() || restoring) {
                return@launch
            }

            overlayRef.get()?.let { o ->
                if (restoring) {
                    return@launch
                }

                o.setWaypoints(waypoints)

                // The focused waypoint is applied only after setWaypoints, because
                // setFocusedWaypoint looks up its entry among the current entries and would find
                // none before.
                bundle.getParcelable<NamedLocation>(o.keyFor(key, "focused"))?.let { focused ->
                    o.setFocusedWaypoint(focused)
                }

                o.mapView?.release()
            }
        }
    }

 }
