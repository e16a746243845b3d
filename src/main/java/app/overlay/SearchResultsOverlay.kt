/*
 * Keeps a list of search results, turns each into a numbered circle label plus an optional drawer
 * for its GeoJSON shapes, draws them on the map and selects one on tap. Changing the list through
 * setResults or removeResult clears the labels, so the next onDraw starts loadResults. loadResults
 * builds labels and drawers in the background and commits them only if the list has not changed
 * meanwhile. onDraw refreshes each result's hit rectangle from its projected point, and handleTap
 * tests touches against those rectangles. The list and the index of the selected result go through
 * the saved-state bundle.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.view.MotionEvent
import androidx.core.content.ContextCompat
import com.miberen.mapapp.DimenResIds
import com.miberen.mapapp.StringRes
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.ui.Callout
import com.miberen.mapapp.ui.HorizontalAlign
import com.miberen.mapapp.ui.TextLabel
import com.miberen.mapapp.ui.VerticalAlign
import app.drawing.objects.OverlayDrawer
import geo2.FloatPoint
import app.geo.io.GeoJsonReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import res.ColorRes
import res.DimenRes
import geo.search.SearchResult

/**
 * Displays a list of search results.
 *
 * @param ctx the context
 */
class SearchResultsOverlay(ctx: Context) : MapOverlay2() {

    private val appCtx = ctx.applicationContext
    private val resources = ctx.resources

    private val results = ArrayList<SearchResult>()
    private val items = mutableListOf<TextLabel>()
    private var resultsReady = false

    private val markerRadius = resources.getDimension(DimenRes.markerRadius)
    private val unsetColor = Color.WHITE
    private val highlightColor = ContextCompat.getColor(ctx, ColorRes.highlight)
    private val labelSize = resources.getDimension(DimenRes.circleRadius)
    private val fillPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL_AND_STROKE
        strokeWidth = resources.getDimension(DimenResIds.highlightPaintStrokeWidth)
        color = ContextCompat.getColor(ctx, ColorRes.selectionFill)
    }
    private val strokePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = resources.getDimension(DimenResIds.highlightPaintStrokeWidth)
        color = ContextCompat.getColor(ctx, ColorRes.selectionStroke)
    }
    private val highlightRadius = resources.getDimension(DimenResIds.highlightRadius)
    private val highlightInnerRadius = resources.getDimension(DimenResIds.highlightInnerRadius)
    private val screenPoint = FloatPoint()
    private val hitPadding = ctx.resources.getDimension(DimenRes.hitPadding)
    private val hitAreas = HashMap<SearchResult, HitArea>()
    private val overlays = HashMap<SearchResult, OverlayDrawer>()
    private var mapView: TiledMapView? = null
    private var loading = false
    private var pressed = false

    private var geoJsonReader: GeoJsonReader? = null
    /**
     * Creates the reader on first use and reuses it for every later parse.
     */
    private fun ensureGeoJsonReader(context: Context) =
        geoJsonReader ?: GeoJsonReader(context).also { geoJsonReader = it }

    var selected: SearchResult? = null


    private fun loadResults() {
        // The flag stops a second load from starting while one is running.
        if (loading) return
        loading = true

        CoroutineScope(Dispatchers.Main).launch {
            // The copy is taken under the same lock as setResults and removeResult, so the
            // background work never sees the list change mid-iteration.
            val snapshot = synchronized(this@SearchResultsOverlay) { ArrayList(results) }
            val newOverlays = HashMap<SearchResult, OverlayDrawer>()
            val list = withContext(Dispatchers.Default) {
                val newItems = mutableListOf<TextLabel>()
                snapshot.forEachIndexed { i, result ->
                    val name = result.label ?: "${i + 1}"
                    // Writes the fallback name back into the result, so the third unlabeled result
                    // is named "3" from then on.
                    result.label = name
                    newItems.add(TextLabel(appCtx, name, markerRadius, unsetColor, highlightColor, HorizontalAlign.CENTER, VerticalAlign.CENTER, labelSize).apply {
                        setBackgroundStyle(Callout.CalloutStyle.Circle)
                    })
                    val geoJSON = result.geoJson
                    if (geoJSON != null) {
                        val fc = ensureGeoJsonReader(appCtx).parseGeoJson(appCtx, geoJSON)
                        newOverlays[result] = OverlayDrawer().apply {
                            setCollection(fc)
                        }
                    }
                }
                newItems
            }

            synchronized(this@SearchResultsOverlay) {
                // ArrayList equality compares the elements in order, so a list that was edited
                // during the load is not committed; resultsReady stays false and the labels stay
                // empty.
                if (snapshot == results) {
                    hitAreas.clear()
                    results.forEach { result ->
                        hitAreas[result] = HitArea(result)
                    }
                    overlays.putAll(newOverlays)
                    items.clear()
                    items.addAll(list)
                    resultsReady = true
                }
            }
            // Cleared whether or not the load was committed, so a discarded load is tried again on
            // the next draw.
            loading = false
            mapView?.release()
        }
    }

    /**
     * Handles touch events for selected map items.
     * @param event the motion event.
     * @return `true` if the event is handled (result is selected), `false` else.
     */
    fun handleTap(event: MotionEvent): Boolean {
        return when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (results.isEmpty()) return false

                pressed = false
                // The first rectangle that contains the touch wins; it becomes the selection and
                // the touch is consumed.
                hitAreas.values.forEach { area ->
                    if (area.hitRect.contains(event.x, event.y)) {
                        pressed = true

                        // The previous selection's polygons are unhighlighted before the new one's
                        // are highlighted, so only the current selection stays highlighted.
                        if (selected != null && overlays.containsKey(selected)) {
                            overlays[selected]?.setPolygonsHighlighted(false)
                        }
                        selected = area.result

                        if (overlays.containsKey(selected)) {
                            overlays[selected]?.setPolygonsHighlighted(true)
                        }

                        return@handleTap true
                    }
                }
                false
            }

            // An UP is consumed only if the matching DOWN hit a result.
            MotionEvent.ACTION_UP -> {
                if (pressed) {
                    pressed = false
                    return true
                }
                false
            }

            MotionEvent.ACTION_MOVE -> pressed

            else -> false
        }
    }

    @Synchronized
    fun removeResult(result: SearchResult): Int {
        // Clears the selection if it is the removed result, and clears the labels so the next draw
        // rebuilds them; returns how many results remain.
        if (selected != null && result == selected) {
            selected = null
        }
        results.remove(result)
        items.clear()
        resultsReady = false
        return results.size
    }

    @Synchronized
    fun setResults(results: List<SearchResult>) {
        // Copies the given list, so later changes to the caller's list do not reach this overlay.
        this.results.clear()
        this.results.addAll(results)
        items.clear()
        resultsReady = false
    }

    override fun getDescription(ctx: Context): String = ctx.getString(StringRes.searchResults)

    override fun onDraw(canvas: Canvas, mapView: TiledMapView, drawTarget: DrawTarget, matrix: Matrix?) {
        // With no results nothing is drawn and the map view is not stored.
        if (results.isEmpty()) return
        
        this.mapView = mapView

        // Starts a load and skips this frame; drawing resumes on a frame after the load has been
        // committed.
        if (items.isEmpty()) {
            loadResults()
            return
        }

        if (!resultsReady) return

        for ((idx, textLabel) in items.withIndex()) {
            // Labels were built from a snapshot equal to the list at commit time, so label i
            // belongs to result i.
            val res = results[idx]
            overlays[res]?.draw(canvas, mapView, matrix)
            mapView.projectLatLon(res.latitude, res.longitude, screenPoint, true)
            if (selected != null && res == selected) {
                canvas.drawCircle(screenPoint.x, screenPoint.y, highlightRadius, fillPaint)
                canvas.drawCircle(screenPoint.x, screenPoint.y, highlightInnerRadius, strokePaint)
            }
            textLabel.draw(canvas, screenPoint.x, screenPoint.y)
            // The hit area is a square of side twice hitPadding around the point; with hitPadding
            // 24 at (100, 200) it spans (76, 176) to (124, 224), following the current projection.
            hitAreas[res]?.let { area ->
                area.hitRect.set(screenPoint.x, screenPoint.y, screenPoint.x, screenPoint.y)
                area.hitRect.inset(-hitPadding, -hitPadding)
            }
        }
    }

    override fun restoreState(ctx: Context, savedInstanceState: Bundle, key: String) {
        val resultsKey = keyFor(key, "searchresults")
        savedInstanceState.takeIf {
            it.containsKey(resultsKey)
        }?.run {
            val res = getParcelableArrayList<SearchResult>(resultsKey)
            if (!res.isNullOrEmpty()) {
                setResults(res.toList())
                val posKey = keyFor(key, "hpos")
                // The index refers to the list that setResults has just filled; -1 means no
                // selection.
                takeIf { it.containsKey(posKey) }?.run { getInt(posKey) }?.let { rawIdx ->
                    if (rawIdx != -1) {
                        selected = results[rawIdx]
                    }
                }
            }
        }
    }

    @Synchronized
    override fun saveState(outState: Bundle, key: String) {
        // An empty list saves nothing, so restoring leaves the overlay as it is.
        if (results.isEmpty()) return

        outState.putParcelableArrayList(keyFor(key, "searchresults"), results)
        // The selection is saved as its position in the list, and only if it is still in the list.
        selected?.let { item ->
            val idx = results.indexOf(item)
            if (idx != -1) {
                outState.putInt(keyFor(key, "hpos"), idx)
            }
        }
    }

    /**
     * The rectangle is empty until the result is first drawn, and an empty RectF contains no
     * point, so a tap before then hits nothing.
     */
    private class HitArea(val result: SearchResult, val hitRect: RectF = RectF())

    companion object
}
